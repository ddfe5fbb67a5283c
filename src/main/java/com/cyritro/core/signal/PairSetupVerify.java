/*
 * Sends the host key and proof for the verify step of pair setup, then checks the server's
 * answering proof against the PairingSession. The Response reads a session id and the server proof
 * and hands the proof to session.verifyAndDeriveKey. A parse error or a failed verification sets a
 * pairing-authentication error on the response.
 */
package com.cyritro.core.signal;

import com.cyritro.transport.DeviceConnection;
import com.cyritro.transport.PairingSession;
import com.cyritro.core.util.LogUtil;
import org.msgpack.core.MessageUnpacker;

public final class PairSetupVerify extends Request implements PairingMessage
{

    private final byte[] hostKey;
    private byte[] proof;

    public PairSetupVerify(byte[] hostKey, byte[] proof)
    {
        this.hostKey = hostKey;
        this.proof = proof;
    }


    @Override
    public final MessageType getType() {
        return MessageType.PAIR_SETUP_VERIFY;
    }

    @Override
    public final byte[] encode(DeviceConnection controller)
    {
        MessageWriter request = new MessageWriter();
        request.writeByte((byte)0x0C);										// function = pairing
        request.writeLong(getMessageId());									// message id
        request.writeBoolean(needsAck);										// request an ack response
        request.writeByte((byte) 0x03);										// sub-function = pair-setup-verify
        // The two arrays are written as MessagePack binaries, host key first, so their order here
        // is the order on the wire.
        request.writeBinary(hostKey);
        request.writeBinary(proof);
        return request.toByteArray();
    }


    public static interface Listener extends ResponseListenerBase<com.cyritro.core.signal.Response> {}


    public static final class Response extends com.cyritro.core.signal.Response
    {

        private long sessionId;
        private byte[] serverProof;
        private PairingSession session;

        Response(PairingSession session, byte[] data)
        {
            // session is stored before parseHeader() is called, because parseBody dereferences it
            // to verify the server proof.
            super(data, false);
            this.session = session;
            parseHeader();
        }

        @Override
        protected final void parseBody(MessageUnpacker reader)
        {
            try
            {
                sessionId = reader.unpackLong();
                serverProof = new byte[reader.unpackBinaryHeader()];
                reader.readPayload(serverProof);
                // Verification sits inside the try, so an exception from it is handled the same
                // way as a malformed reply.
                session.verifyAndDeriveKey(serverProof);
                LogUtil.debug("PairSetupVerify", "Pair Setup Verify stage completed successfully.");
            } catch (Exception e) {
                LogUtil.error("PairSetupVerify", "Pair Setup Verify stage failed! Message: %s", e.getMessage());
                applyError(Packet.ErrorCode.PAIRING_AUTHENTICATION);
            }
        }

    }

}
