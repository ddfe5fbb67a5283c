/*
 * Sends the pair-setup-start request for one stage and parses the server's reply. The reply
 * carries a session id, the server key and the server proof, and getters expose only the key and
 * the proof.
 */
package com.cyritro.core.signal;

import com.cyritro.transport.ByteUtils;
import com.cyritro.transport.DeviceConnection;
import com.cyritro.core.util.LogUtil;
import org.msgpack.core.MessageUnpacker;

public final class PairSetupStart extends Request implements PairingMessage
{

    private final byte stage;

    /**
     * The stage is sent unchanged as the last field of the request.
     */
    public PairSetupStart(byte stage)
    {

        this.stage = stage;

    }

    @Override
    public final MessageType getType() {
        return MessageType.PAIR_SETUP_START;
    }


    @Override
    public final byte[] encode(DeviceConnection controller)
    {
        MessageWriter request = new MessageWriter();
        request.writeByte((byte)0x0C);										// function = pairing
        request.writeLong(getMessageId());									// message id
        request.writeBoolean(needsAck);										// request an ack response
        request.writeByte((byte) 0x01);										// sub-function = pair-setup-start
        request.writeByte(stage);											// stage
        return request.toByteArray();
    }


    public static interface Listener extends ResponseListenerBase<com.cyritro.core.signal.Response> {}


    public static final class Response extends com.cyritro.core.signal.Response
    {

        private long sessionId;
        private byte[] serverKey;
        private byte[] serverProof;

        Response(byte[] data)
        {
            super(data, true);
        }

        @Override
        protected final void parseBody(MessageUnpacker reader)
        {
            try
            {
                // The session id is read only to move the reader past it, because the key and then
                // the proof follow it.
                sessionId = reader.unpackLong();
                serverKey = new byte[reader.unpackBinaryHeader()];
                reader.readPayload(serverKey);
                serverProof = new byte[reader.unpackBinaryHeader()];
                reader.readPayload(serverProof);
                LogUtil.debug("PairSetupStart", "Pair Setup Start completed successfully.");
            } catch (Exception e) {
                LogUtil.error("PairSetupStart", String.format("Pair Setup Start failed! Message: %s \nRaw data: %s", e.getMessage(), ByteUtils.toBracketedHex(getData())));
            }
        }

        public final byte[] getServerKey()
        {
            return serverKey;
        }

        public final byte[] getServerProof()
        {
            return serverProof;
        }
    }
}
