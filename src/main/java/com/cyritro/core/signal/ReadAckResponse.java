/*
 * Response for a read acknowledgement; its body is ignored and only the base class parses
 * anything.
 */
package com.cyritro.core.signal;

import org.msgpack.core.MessageUnpacker;

public final class ReadAckResponse extends Response
{

    public ReadAckResponse(byte[] data)
    {
        super(data, true);
    }

    @Override
    protected final void parseBody(MessageUnpacker reader)
    {
    }

}
