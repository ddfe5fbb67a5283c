/*
 * Reply type for OTA end, handled entirely by SimpleResponse.
 */
package com.cyritro.core.signal;

public final class OtaEndResponse extends SimpleResponse
{
    OtaEndResponse(byte[] response)
    {
        super(response);
    }
}
