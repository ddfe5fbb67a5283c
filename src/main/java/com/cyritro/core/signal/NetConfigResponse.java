/*
 * Parses a network configuration reply: an interface MAC formatted into name, then IPv4 address,
 * netmask and gateway sent as integers, then a list of address and timeout pairs, and finally the
 * hostname. Fields are filled in wire order, so a failure partway through leaves the later ones
 * null.
 */
package com.cyritro.core.signal;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.msgpack.core.MessageUnpacker;

import com.cyritro.transport.ByteUtils;
import com.cyritro.units.Format;

public final class NetConfigResponse extends SimpleResponse
{

	private String name;
	private InetAddress ipAddress;
	private InetAddress netmask;
	private InetAddress gateway;
	private String hostname;
	private Map<InetAddress, Long> addressTimeouts;

	public NetConfigResponse(byte[] data)
	{
		super(data);
	}

	@Override
	protected final void parseBody(MessageUnpacker unpacker)
	{
		// SimpleResponse's parseBody does nothing, so this call consumes no bytes.
		super.parseBody(unpacker);

		try
		{
			byte[] mac = new byte[checkedSize(unpacker.unpackBinaryHeader())];
			unpacker.readPayload(mac);
			this.name = Format.formatMac(mac);
			// Each address arrives as a long, is narrowed to its low 32 bits and turned into four
			// bytes for InetAddress.getByAddress.
			this.ipAddress = InetAddress.getByAddress(ByteUtils.intToBytes((int)(long)unpacker.unpackLong()));
			this.netmask = InetAddress.getByAddress(ByteUtils.intToBytes((int)(long)unpacker.unpackLong()));
			this.gateway = InetAddress.getByAddress(ByteUtils.intToBytes((int)(long)unpacker.unpackLong()));
			int routes = checkedSize(unpacker.unpackArrayHeader());
			this.addressTimeouts = new HashMap<>(routes);
			for(int i = 0; i < routes; i++)
			{
				// The per-entry array length is read but not checked; each entry is then read as a
				// binary address followed by its timeout.
				unpacker.unpackArrayHeader(); //Entry of IP address and its timeout
				byte[] array = new byte[checkedSize(unpacker.unpackBinaryHeader())];
				unpacker.readPayload(array);
				// getByAddress accepts only 4- or 16-byte arrays; any other length throws
				// UnknownHostException and ends parsing.
				InetAddress address = InetAddress.getByAddress(array);
				long lifetimes = unpacker.unpackLong();
				// A repeated address replaces its earlier timeout, so the map can hold fewer
				// entries than routes.
				addressTimeouts.put(address, lifetimes);
			}
			this.hostname = unpacker.unpackString();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Rejects negative sizes and sizes above the whole message length before they size an array or
	 * map.
	 */
	private int checkedSize(int size)
	{
		if(size < 0 || size > getData().length)
			throw new IllegalStateException("Size exceeds message length: " + size);
		return size;
	}

	public final String getName()
	{
		return name;
	}

	public final InetAddress getIpAddress()
	{
		return ipAddress;
	}

	public final Map<InetAddress, Long> getAddressTimeouts()
	{
		return addressTimeouts;
	}

	public final String getHostname()
	{
		return hostname;
	}
}
