/*
 * Response that parses only the common header, since it keeps SimpleResponse's empty body step.
 */
package com.cyritro.core.signal;

public final class GenericResponse extends SimpleResponse
{
	GenericResponse(byte[] data)
	{
		super(data);
	}
}
