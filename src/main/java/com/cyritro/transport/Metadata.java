package com.cyritro.transport;

/**
 * How one attribute's value reads, from the metadata map of a discovery reply: its name, unit code,
 * range, step and scale.
 */
public final class Metadata
{
	private final String name;
	private final long unit;
	private final double min;
	private final double max;
	private final double step;
	private final long scale;

	public Metadata(String name, long unit, double min, double max, double step, long scale)
	{
		this.name = name;
		this.unit = unit;
		this.min = min;
		this.max = max;
		this.step = step;
		this.scale = scale;
	}
}
