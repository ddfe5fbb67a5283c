/*
 * Immutable percentage held as a double and rounded to a whole number for display.
 */
package com.cyritro.units;

public final class Percent
{
	public static final Percent	ZERO	= Percent.ofInt(0);
	public static final Percent	FULL	= Percent.ofInt(100);
	private final double		value;
	
	private Percent(double value)
	{
		this.value = value;
	}
	
	public int round()
	{
		// Math.round rounds halves up, so 49.5 gives 50 and -0.5 gives 0.
		return (int) Math.round(this.value);
	}
	
	public static Percent ofDouble(double value)
	{
		return new Percent(value);
	}
	
	public static Percent ofInt(int value)
	{
		return new Percent(value);
	}

	@Override public String toString()
	{
		return this.round() + "%";
	}
}
