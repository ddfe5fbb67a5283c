/*
 * Response that parses only the common header and reads no body.
 */
package com.cyritro.core.signal;

public final class OtaResponse extends SimpleResponse
{

	OtaResponse(byte[] data)
	{
		super(data);
	}
}
