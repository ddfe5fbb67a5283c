/*
 * Response that parses only the common header and reads no body.
 */
package com.cyritro.core.signal;

public final class WifiResponse extends SimpleResponse
{

	WifiResponse(byte[] data)
	{
		super(data);
	}

}
