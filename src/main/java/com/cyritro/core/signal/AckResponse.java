/*
 * Wraps an acknowledgement whose body is never read, because parseBody is empty.
 */
package com.cyritro.core.signal;

import org.msgpack.core.MessageUnpacker;

public class AckResponse extends Response
{

    public AckResponse(byte[] ack)
    {
        super(ack, true);

    }

    @Override
    protected void parseBody(MessageUnpacker unpacker)
    {
    }
}
