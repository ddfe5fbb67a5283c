/*
 * Reply type for OTA progress, handled entirely by SimpleResponse.
 */
package com.cyritro.core.signal;

public final class OtaProgressResponse extends SimpleResponse
{
    OtaProgressResponse(byte[] response)
    {
        super(response);
    }
}
