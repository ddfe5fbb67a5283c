/*
 * Groups a DeviceConnection with a timestamp and a set of Characteristics; the set reference is
 * stored and returned as passed in, so callers share it.
 */
package com.cyritro.transport;

import java.util.Set;

public class DeviceRecord
{

	private DeviceConnection device;
	private long timestamp;
	private Set<Characteristic> services;

	public DeviceRecord(DeviceConnection device, long timestamp, Set<Characteristic> services)
	{
		this.device = device;
		this.timestamp = timestamp;
		this.services = services;
	}

	public long getTimestamp()
	{
		return this.timestamp;
	}

	public Set<Characteristic> getServices()
	{
		return this.services;
	}
}
