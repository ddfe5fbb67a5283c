/*
 * Reply type for OTA data, handled entirely by SimpleResponse.
 */
package com.cyritro.core.signal;

public final class OtaDataResponse extends SimpleResponse
{
    OtaDataResponse(byte[] response)
    {
        super(response);
    }
}
