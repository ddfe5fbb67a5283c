/*
 * Builds a discovery request: a header of type byte 3, the message id and the ack flag, then the
 * constructor's request id.
 */
package com.cyritro.core.signal;

import com.cyritro.transport.DeviceConnection;

public final class DiscoveryCommand extends Request
{
    private final long requestId;

    public DiscoveryCommand(long id)
    {
        this.requestId = id;
    }

    @Override
    public final Request.MessageType getType()
    {
        return Request.MessageType.DISCOVERY;
    }

    @Override
    public final byte[] encode(DeviceConnection conn)
    {
        MessageWriter writer = new MessageWriter();
        writer.writeByte((byte) 3);
        writer.writeLong(getMessageId());
        writer.writeBoolean(needsAck);

        // requestId is the only body field and comes straight after the header.
        writer.writeLong(requestId);
        return writer.toByteArray();
    }
}
