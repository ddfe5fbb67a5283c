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
			// unpackLong reads values across the full range of the long field.
			value = unpacker.unpackLong();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
