/*
 * Identifies a device entry by a UUID plus a number, taken from an Attribute's key or a
 * Characteristic's handle. equals and hashCode use only those two, so keys that differ only in
 * name are equal.
 */
package com.cyritro.transport;

import java.util.UUID;

final class DeviceKey
{

	final UUID uuid;
	final long value;
	final String name;

	public DeviceKey(Attribute attribute)
	{
		this.uuid = attribute.getUuid();
		this.value = attribute.getKey();
		this.name = "";
	}

	public DeviceKey(Characteristic characteristic)
	{
		this.uuid = characteristic.getUuid();
		this.value = characteristic.getHandle();
		this.name = findName(characteristic);
	}

	/**
	 * Scans every descriptor and keeps the string value of the last one whose UUID equals
	 * BleUuids.shortUuid23, or an empty string if none matches.
	 */
	private String findName(Characteristic characteristic)
	{
		String temp = "";
		for (Attribute a : characteristic.getDescriptors())
		{
			temp = a.getUuid().equals(BleUuids.shortUuid23) ? a.getStringValue() : temp;
		}
		return temp;
	}

	@Override
	public final int hashCode()
	{
		return (int)(this.uuid.hashCode() + this.value * 71L);
	}

	@Override
	public final boolean equals(Object obj)
	{
		boolean result = false;
		if (obj instanceof DeviceKey)
		{
			DeviceKey key = (DeviceKey)obj;
			if (this.uuid.equals(key.uuid) && this.value == key.value)
			{
				result = true;
			}
		}
		return result;
	}
}
