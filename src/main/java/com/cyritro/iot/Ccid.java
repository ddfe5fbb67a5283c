/*
 * Fixed 16-byte identifier, made from random bytes with a chosen first byte, from a given array or
 * from hex text; equality, hashing and toString all follow the byte contents.
 */
package com.cyritro.iot;

import com.cyritro.iot.util.ByteUtils;

import java.security.SecureRandom;
import java.util.Arrays;

public final class Ccid
{
	private final byte[] bytes;
	
	public Ccid(byte prefix)
	{
		this(IotCore.getInstance().getSecureRandom(), prefix);
	}
	
	/**
	 * Only bytes 1 to 15 stay random, because byte 0 is overwritten with the prefix.
	 */
	public Ccid(SecureRandom random, byte prefix)
	{
		bytes = new byte[16];
		
		random.nextBytes(bytes);
		
		bytes[0] = prefix;
	}
	
	public Ccid(byte[] bytes)
	{
		if( bytes.length != 16 )
		{
			throw new IllegalArgumentException("CCID id must be 16 bytes long!");
		}
		
		// The array is kept as given and getBytes returns it, so callers must not change it
		// afterwards.
		this.bytes = bytes;
	}
	
	public Ccid(String hex)
	{
		bytes = ByteUtils.fromHex(hex);
		
		if( bytes.length != 16 )
		{
			throw new IllegalArgumentException("CCID id must be 16 bytes long!");
		}
	}

	public final byte[] getBytes() { return bytes; }
	public final byte getPrefix() { return bytes[0]; }
	
	@Override
	public final boolean equals(Object obj)
	{
		if( obj instanceof Ccid == false )  return false;
		
		return Arrays.equals(bytes, ((Ccid)obj).bytes);
	}
	
	@Override
	public final int hashCode()
	{
		return Arrays.hashCode(bytes);
	}
	
	@Override
	public final String toString()
	{
		return ByteUtils.toHex(bytes);
	}
}
