package com.cyritro.core.signal;

import org.msgpack.core.MessageUnpacker;

public final class IntResponse extends SimpleResponse
{

	long value;

	public IntResponse(byte[] data)
	{
		super(data);
	}

	@Override
	protected final void parseBody(MessageUnpacker unpacker)
	{
		super.parseBody(unpacker);

		try
		{
			// unpackInt fails on values outside int range, and value then stays 0.
			value = unpacker.unpackInt();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
