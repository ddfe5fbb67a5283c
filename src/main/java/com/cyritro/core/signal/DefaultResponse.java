/*
 * Response with no body fields; the no-argument form carries no data and is never parsed.
 */
package com.cyritro.core.signal;

public final class DefaultResponse extends SimpleResponse
{

	DefaultResponse()
	{
		super();
	}

	DefaultResponse(byte[] data)
	{
		super(data);
	}


}
