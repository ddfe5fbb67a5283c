/*
 * Runs one pairing step in both directions. The command packs the client public key, salt and
 * proof with MessagePack, seals them with its PairingSession, and wraps the result behind a plain
 * header. The nested response reads a session id and an encrypted blob, decrypts it with its own
 * PairingSession, reads the server key, salt and proof in the same order, and checks them with
 * verifyChallenge. The server key and salt are stored only when that check passes. A failed check
 * and any exception both record PAIRING_AUTHENTICATION.
 */
package com.cyritro.core.signal;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

import com.cyritro.transport.DeviceConnection;
import com.cyritro.transport.PairingSession;

public final class PairSetupExchangeCommand extends Request implements PairingMessage
{
    private final byte[] publicKey;
    private final byte[] salt;
    private final byte[] proof;
    /**
     * Seals the inner payload in encode.
     */
    private final PairingSession encoder;

    public PairSetupExchangeCommand(byte[] pk, byte[] salt, byte[] proof, PairingSession encoder)
    {
        this.publicKey = pk;
        this.salt = salt;
        this.proof = proof;
        this.encoder = encoder;
    }

    @Override
    public final Request.MessageType getType()
    {
        return Request.MessageType.PAIR_SETUP_EXCHANGE;
    }

    @Override
    public final byte[] encode(DeviceConnection conn)
    {
        MessageWriter writer = new MessageWriter();
        // Header order: type byte 12, a fresh id from nextId, the ack flag, then the byte 5.
        writer.writeByte((byte) 12);
        writer.writeLong(nextId());
        writer.writeBoolean(needsAck);
        writer.writeByte((byte) 5);

        // The three fields are packed separately so they can be sealed as one unit, and the
        // response reads its fields in this same order.
        MsgPackWriter packer = new MsgPackWriter();
        packer.writeBinary(publicKey);
        packer.writeBinary(salt);
        packer.writeBinary(proof);

        // The sealed bytes go out as a single binary value after the header.
        byte[] sealed = encoder.sealMessage(packer.toByteArray());
        writer.writeBinary(sealed);

        return writer.toByteArray();
    }

    public static final class PairSetupExchangeResponse extends Response
    {
        private long sessionId;
        private byte[] serverPublicKey;
        private byte[] serverSalt;
        private byte[] serverProof;
        /**
         * Decrypts, verifies and stores keys during parseBody.
         */
        private PairingSession encoder;

        PairSetupExchangeResponse(PairingSession encoder, byte[] response)
        {
            // Passes false and calls parseHeader only after encoder is set, because parseBody
            // needs encoder to decrypt.
            super(response, false);
            this.encoder = encoder;
            parseHeader();
        }

        @Override
        protected final void parseBody(MessageUnpacker unpacker)
        {
            try
            {
                // The session id is read in clear text before the encrypted blob.
                sessionId = unpacker.unpackLong();
                int bytesLen = unpacker.unpackBinaryHeader();

                byte[] bytes = new byte[bytesLen];
                unpacker.readPayload(bytes);
                // The unpacker is replaced by one over the decrypted bytes, so the remaining reads
                // come from the plaintext and the outer reply is not read further.
                unpacker = MessagePack.newDefaultUnpacker(encoder.decryptMessage(bytes));

                bytesLen = unpacker.unpackBinaryHeader();
                serverPublicKey = new byte[bytesLen];
                unpacker.readPayload(serverPublicKey);

                bytesLen = unpacker.unpackBinaryHeader();
                serverSalt = new byte[bytesLen];
                unpacker.readPayload(serverSalt);

                bytesLen = unpacker.unpackBinaryHeader();
                serverProof = new byte[bytesLen];
                unpacker.readPayload(serverProof);

                // The fields are assigned before this check, so the getters return them even when
                // it fails.
                boolean valid = encoder.verifyChallenge(serverPublicKey, serverSalt, serverProof);
                if (!valid)
                {
                    controller.error("PairSetupExchange", "Signature failed validation!");
                    applyError(Packet.ErrorCode.PAIRING_AUTHENTICATION);
                } else
                {
                    // Stored only after verification succeeds.
                    encoder.storeRemoteKey(serverPublicKey, serverSalt);
                    controller.debug("PairSetupExchange", "Pair Setup Exchange stage completed successfully.");
                }

            } catch (Exception e)
            {
                // Exceptions are logged and record PAIRING_AUTHENTICATION, as a failed verification
                // does.
                controller.error("PairSetupExchange", new String[]{"Pair setup exchange stage failed! Message: %s", e.getMessage()});
                applyError(Packet.ErrorCode.PAIRING_AUTHENTICATION);
            }
        }

        /**
         * Returns the array itself, or null if parsing failed before it was read.
         */
        public final byte[] getServerPublicKey()
        {
            return serverPublicKey;
        }

        public final byte[] getServerSalt()
        {
            return serverSalt;
        }
    }


    /**
     * Listener for this stage's Response.
     */
    public interface PairSetupExchangeStage extends ResponseListenerBase<com.cyritro.core.signal.Response>
    {

    }
}
