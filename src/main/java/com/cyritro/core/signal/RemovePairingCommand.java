/*
 * Sends a pairing request with sub-function 0x0D that carries the pairing name as a binary.
 */
package com.cyritro.core.signal;

import com.cyritro.transport.DeviceConnection;

public final class RemovePairingCommand extends Request
{

    private final String pairingName;

    public RemovePairingCommand(String _pairingName)
    {
        pairingName = _pairingName;
    }

    @Override
    public final byte[] encode(DeviceConnection controller)
    {
        MessageWriter request = new MessageWriter();
        request.writeByte((byte)0x0C);                         // function = pairing
        request.writeLong(getMessageId());                    // message id
        request.writeBoolean(needsAck);                        // request an ack response
        request.writeByte((byte) 0x0D);                        // sub-function = remove pairing
        // getBytes() uses the platform default charset. A null name throws here, outside
        // writeBinary's catch, so the exception leaves encode.
        request.writeBinary(pairingName.getBytes());
        return request.toByteArray();
    }

    @Override
    public final MessageType getType() {
        return MessageType.REMOVE_PAIRING;
    }


}
