/*
 * Response whose body step does nothing by default; subclasses override parseBody to read their
 * fields after the header.
 */
package com.cyritro.core.signal;

import org.msgpack.core.MessageUnpacker;

public class SimpleResponse extends Response
{

	protected SimpleResponse(byte[] data)
	{
		super(data, true);
	}

	/**
	 * Builds a response with no data and no parsing, so the result code stays 0x9999 and the error
	 * code UNKNOWN_ERROR.
	 */
	protected SimpleResponse()
	{
		super(null, false);
	}

	@Override
	protected void parseBody(MessageUnpacker unpacker)
	{
		//Body is not used by default
	}
}
