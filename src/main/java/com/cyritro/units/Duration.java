/*
 * Immutable time span stored as both seconds and whole milliseconds, built from either unit, with
 * null-safe checks for a positive length.
 */
package com.cyritro.units;

public final class Duration
{
	public static final Duration		INVALID					= Duration.ofSeconds(-1.0);
	public static final Duration		ZERO					= Duration.ofSeconds(0.0);
	public static final Duration		ONE_SECOND				= Duration.ofSeconds(1.0);
	public static final Duration		FIVE_SECONDS			= Duration.ofSeconds(5.0);
	public static final Duration		TEN_SECONDS				= Duration.ofSeconds(10.0);
	public static final Duration		FOREVER					= Duration.ofSeconds(Double.POSITIVE_INFINITY);
	private final double				seconds;
	private final long					millis;
	
	private Duration(double seconds, long millis)
	{
		this.seconds = seconds;
		this.millis = millis;
	}
	
	public double getSeconds()
	{
		return seconds;
	}
	
	public long getMillis()
	{
		return millis;
	}
	
	public static Duration ofSeconds(double seconds)
	{
		// Milliseconds are truncated toward zero, so 1.0009 s gives 1000 ms; infinity casts to
		// Long.MAX_VALUE, which FOREVER therefore holds.
		return new Duration(seconds, (long)(seconds * 1000));
	}
	
	public static Duration ofMillis(long millis)
	{
		return new Duration((double)millis / 1000.0, millis);
	}
	
	public static boolean isValid(Duration timeout)
	{
		return !isExpired(timeout);
	}
	
	/**
	 * Null, zero and negative durations count as expired, so INVALID and ZERO are expired and
	 * FOREVER is valid.
	 */
	public static boolean isExpired(Duration timeout)
	{
		return timeout == null ? true : isNonPositive(timeout.seconds);
	}
	
	public static boolean isNonPositive(Double seconds)
	{
		return seconds == null || seconds <= 0.0;
	}

	@Override public String toString()
	{
		return Format.formatDouble(getSeconds()) + "secs/" + getMillis() + "millis";
	}
}
