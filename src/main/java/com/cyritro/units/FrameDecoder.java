/*
 * Turns bytes read from a device connection into a typed Response.
 */
package com.cyritro.units;

import com.cyritro.transport.DeviceConnection;
import com.cyritro.core.signal.Response;

public interface FrameDecoder<T extends Response>
{
	T decode(DeviceConnection fromConnection, byte[] readData);
}
