/*
 * Response that parses only the common header and reads no body.
 */
package com.cyritro.core.signal;

public final class LogResponse extends SimpleResponse
{
	LogResponse(byte[] data)
	{
		super(data);
	}
}
