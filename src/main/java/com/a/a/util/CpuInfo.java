package com.a.a.util;

/**
 * Facts about the device's processor that size the thread pools.
 */
public final class CpuInfo
{
	public static int getCoreCount()
	{
		return Runtime.getRuntime().availableProcessors();
	}
}
