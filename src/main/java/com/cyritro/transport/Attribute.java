/*
 * Immutable record of one keyed value with its offset, writable flag, UUID, length and format. The
 * typed getters convert the stored value and fall back to 0, 0.0 or an empty string when it is
 * null or of another type.
 */
package com.cyritro.transport;

import java.util.UUID;

public final class Attribute
{

	/**
	 * Sentinel with key and length -1 and a null UUID, value and format.
	 */
	public static final Attribute EMPTY = new Attribute(-1L, 0L, false, null, -1L, null, null);

	private final long key;
	private final long offset;
	private final boolean writable;
	private final UUID uuid;
	private final long length;
	private final Object value;
	private final Metadata format;

	public Attribute(long key, long offset, boolean writable, UUID uuid, long length, Object value, Metadata format)
	{
		this.key = key;
		this.offset = offset;
		this.writable = writable;
		this.uuid = uuid;
		this.length = length;
		this.value = value;
		this.format = format;
	}

	public final long getKey()
	{
		return key;
	}

	public final UUID getUuid()
	{
		return uuid;
	}

	public final int getIntValue()
	{
		// Converts through Number.intValue, so a Double 3.9 yields 3 and a Long beyond int range
		// wraps.
		return value != null && value instanceof Number ? ((Number)value).intValue() : 0;
	}

	public final String getStringValue()
	{
		return value != null && value instanceof String ? (String)value : "";
	}

	public final double getDoubleValue()
	{
		return value != null && value instanceof Number ? ((Number)value).doubleValue() : 0.0;
	}
}
