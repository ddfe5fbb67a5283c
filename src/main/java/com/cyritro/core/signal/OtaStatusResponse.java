/*
 * Reply type for OTA status, handled entirely by SimpleResponse.
 */
package com.cyritro.core.signal;

public final class OtaStatusResponse extends SimpleResponse
{
    OtaStatusResponse(byte[] response)
    {
        super(response);
    }
}
