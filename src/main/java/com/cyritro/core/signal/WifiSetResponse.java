/*
 * SimpleResponse subtype that adds no fields or parsing of its own.
 */
package com.cyritro.core.signal;

public final class WifiSetResponse extends SimpleResponse
{

    WifiSetResponse(byte[] data)
    {
        super(data);
    }

}
