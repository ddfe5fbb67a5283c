// Stand-in for the BLE library's (SweetBlue's) utils.Uuids.
package com.cyritro.sweetblue.utils;

import java.util.UUID;

public final class Uuids
{
	private Uuids() {}

	/** The 8 hex digits replace the first 8 characters of the base UUID string. */
	public static UUID fromInt(String hex8, String baseUuid)
	{
		return UUID.fromString(hex8 + baseUuid.substring(8));
	}
}
