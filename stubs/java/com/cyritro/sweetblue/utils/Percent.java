// Stand-in for the BLE library's (SweetBlue's) utils.Percent.
package com.cyritro.sweetblue.utils;

public final class Percent
{
	private final double value;

	public Percent(double value)
	{
		this.value = value;
	}

	public double toDouble()
	{
		return value;
	}
}
