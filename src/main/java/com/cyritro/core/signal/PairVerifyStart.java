/*
 * Opens pair verify by sending the client key, then checks the server's reply. The Response reads
 * a session id, the server key and an encrypted blob. session.deriveSharedKeys turns the key and
 * the blob into bytes, which are parsed as MessagePack holding a signature and a challenge.
 * session.verifySignature then checks the signature against the server key and the challenge. A
 * failed check or any exception sets a pairing-authentication error, and getServerKey exposes the
 * server key afterwards.
 */
package com.cyritro.core.signal;

import com.cyritro.transport.DeviceConnection;
import com.cyritro.transport.PairingSession;
import com.cyritro.core.util.LogUtil;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

public final class PairVerifyStart extends Request implements PairingMessage
{

    private final byte[] clientKey;

    public PairVerifyStart(byte[] clientKey)
    {
        this.clientKey = clientKey;
    }

    @Override
    public final MessageType getType() {
        return MessageType.PAIR_VERIFY_START;
    }

    @Override
    public final byte[] encode(DeviceConnection controller)
    {
        MessageWriter request = new MessageWriter();
        request.writeByte((byte)0x0C);										// function = pairing
        request.writeLong(getMessageId());									// message id
        request.writeBoolean(needsAck);										// request an ack response
        request.writeByte((byte) 0x07);										// sub-function = pair-verify-start
        request.writeBinary(clientKey);
        return request.toByteArray();
    }


    public static interface Listener extends ResponseListenerBase<com.cyritro.core.signal.Response> {}


    public static final class Response extends com.cyritro.core.signal.Response
    {

        private long sessionId;
        private byte[] serverKey;
        private byte[] signature;
        private byte[] challenge;
        private PairingSession session;

        Response(PairingSession session, byte[] data)
        {
            // session must be stored before parseHeader() runs, since parseBody uses it to derive
            // keys and to verify the signature.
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
                serverKey = new byte[reader.unpackBinaryHeader()];
                reader.readPayload(serverKey);
                byte[] tmp;
                tmp = new byte[reader.unpackBinaryHeader()];
                reader.readPayload(tmp);
                byte[] key = session.deriveSharedKeys(serverKey, tmp);
                // A second unpacker reads the derived bytes separately, so the outer reader's
                // position in the packet is not affected.
                MessageUnpacker r = MessagePack.newDefaultUnpacker(key);
                signature = new byte[r.unpackBinaryHeader()];
                r.readPayload(signature);
                challenge = new byte[r.unpackBinaryHeader()];
                r.readPayload(challenge);

                // Validate the signature of the challenge.
                if (!session.verifySignature(signature, serverKey, challenge)) {
                    LogUtil.error("PairVerifyStart", "Signature failed validation!");
                    applyError(Packet.ErrorCode.PAIRING_AUTHENTICATION);
                } else {
                    LogUtil.debug("PairVerifyStart", "Pair Verify start completed successfully.");
                }
            } catch (Exception e) {
                // serverKey stays set if it was read before the failure, so a non-null
                // getServerKey alone does not show success.
                LogUtil.error("PairVerifyStart", String.format("Pair verify start stage failed! Message: %s", e.getMessage()));
                applyError(Packet.ErrorCode.PAIRING_AUTHENTICATION);
            }
        }

        public final byte[] getServerKey()
        {
            return serverKey;
        }
    }

}
