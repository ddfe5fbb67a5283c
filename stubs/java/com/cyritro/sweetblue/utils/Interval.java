// Stand-in for the BLE library's (SweetBlue's) utils.Interval: a span of time in seconds.
package com.cyritro.sweetblue.utils;

public final class Interval
{
	public static final Interval DISABLED = new Interval(-1.0);
	public static final Interval FIVE_SECS = new Interval(5.0);
	public static final Interval TEN_SECS = new Interval(10.0);

	private final double secs;

	private Interval(double secs)
	{
		this.secs = secs;
	}

	public static Interval secs(double value)
	{
		return new Interval(value);
	}

	public static Interval millis(long value)
	{
		return new Interval(value / 1000.0);
	}
}
