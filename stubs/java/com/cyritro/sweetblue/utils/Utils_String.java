// Stand-in for the BLE library's (SweetBlue's) utils.Utils_String.
package com.cyritro.sweetblue.utils;

public final class Utils_String
{
	private Utils_String() {}

	public static String concatStrings(String... strings)
	{
		StringBuilder b = new StringBuilder();
		for (String s : strings) b.append(s);
		return b.toString();
	}
}
