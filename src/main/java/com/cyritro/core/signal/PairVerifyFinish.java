/*
 * Sends the final pair-verify message. The client and server keys are packed as plain MessagePack
 * by MsgPackWriter, encrypted with the PairingSession and appended as one binary after the usual
 * pairing header fields. If encryption throws, encode reports it through the controller's
 * onPairVerifyFailed and returns an empty array instead of a packet. The Response only reads the
 * session id and logs the outcome.
 */
package com.cyritro.core.signal;

import com.cyritro.transport.DeviceConnection;
import com.cyritro.transport.PairingSession;
import com.cyritro.core.util.LogUtil;
import org.msgpack.core.MessageUnpacker;

public final class PairVerifyFinish extends Request implements PairingMessage
{

    private final byte[] clientKey;
    private final byte[] serverKey;
    private final PairingSession session;

    public PairVerifyFinish(byte[] clientKey, byte[] serverKey, PairingSession session)
    {
        this.clientKey = clientKey;
        this.serverKey = serverKey;
        this.session = session;
    }

    @Override
    public final MessageType getType() {
        return MessageType.PAIR_VERIFY_FINISH;
    }

    @Override
    public final byte[] encode(DeviceConnection controller)
    {
        MessageWriter request = new MessageWriter();
        request.writeByte((byte)0x0C);										// function = pairing
        request.writeLong(getMessageId());									// message id
        request.writeBoolean(needsAck);										// request an ack response
        request.writeByte((byte) 0x09);										// sub-function = pair-verify-finish

        // The keys go into a separate MsgPackWriter because only this inner payload is encrypted.
        // The function, id, ack flag and sub-function stay readable in the outer packet.
        MsgPackWriter writer = new MsgPackWriter();
        writer.writeBinary(clientKey);
        writer.writeBinary(serverKey);

        byte[] data = writer.toByteArray();
        try {
            byte[] enc = session.encryptMessage(data);
            request.writeBinary(enc);
        } catch (Exception e) {
            controller.onPairVerifyFailed(clientKey, serverKey);
            e.printStackTrace();
            // The failure result is a zero-length array, not the partly built request, so it can
            // be told apart by its length.
            return new byte[0];
        }

        return request.toByteArray();
    }


    public static interface Listener extends ResponseListenerBase<com.cyritro.core.signal.Response> {}


    public static final class Response extends com.cyritro.core.signal.Response
    {

        private long sessionId;

        Response(byte[] data)
        {
            super(data, true);
        }

        @Override
        protected final void parseBody(MessageUnpacker reader)
        {
            try
            {
                sessionId = reader.unpackLong();
                LogUtil.debug("PairVerifyFinish", "Pair verify finish stage completed successfully.");
            } catch (Exception e) {
                LogUtil.error("PairVerifyFinish", "Pair verify finish stage failed! Message: %s", e.getMessage());
            }
        }

    }

}
