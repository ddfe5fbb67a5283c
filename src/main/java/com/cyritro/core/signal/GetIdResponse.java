/*
 * Reads a single string body into name once the header reports success; a failed read prints the
 * exception and leaves name null.
 */
package com.cyritro.core.signal;

import org.msgpack.core.MessageUnpacker;

public final class GetIdResponse extends SimpleResponse
{

	private String name;

	GetIdResponse(byte[] data)
	{
		super(data);
	}

	@Override
	protected final void parseBody(MessageUnpacker unpacker)
	{
		try
		{
			this.name = unpacker.unpackString();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
