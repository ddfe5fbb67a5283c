/*
 * Reads one string body into its own data field once the header reports success; getData still
 * returns the raw bytes, and a failed read leaves the string null.
 */
package com.cyritro.core.signal;

import org.msgpack.core.MessageUnpacker;

public final class StringResponse extends Response
{

	private String data;

	StringResponse(byte[] data)
	{
		super(data, true);
	}

	@Override
	protected final void parseBody(MessageUnpacker unpacker)
	{
		try
		{
			this.data = unpacker.unpackString();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
