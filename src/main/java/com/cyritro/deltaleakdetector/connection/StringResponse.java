/*
 * Response that also reads one string after the base body and counts as successful only when the
 * base check passes and that string was read.
 */
package com.cyritro.deltaleakdetector.connection;

import com.cyritro.core.signal.SimpleResponse;

import org.msgpack.core.MessageUnpacker;

public class StringResponse extends SimpleResponse
{
    private String payload;
    private boolean parsed;

    public StringResponse(byte[] msg)
    {
        super(msg);
    }

    @Override
    protected void parseBody(MessageUnpacker unpacker)
    {
        super.parseBody(unpacker);
        try
        {
            payload = unpacker.unpackString();
            parsed = true;
        }
        catch(Exception e)
        {
            // Any exception while reading leaves payload unset and makes isSuccess return false.
            parsed = false;
        }
    }

    public String getPayload()
    {
        return payload;
    }

    @Override
    public boolean isSuccess()
    {
        return super.isSuccess() && parsed;
    }
}
