/*
 * Static wrappers that send the pairing flow's cryptography to EncryptUtil and Bouncy Castle:
 * MessagePack framing of three byte arrays, HKDF-SHA256 derivation of 32-byte keys,
 * ChaCha20-Poly1305 open and encrypt, Ed25519 signing and checking, sealing, and Curve25519 key
 * agreement. PairingSession builds its signed transcripts with transcriptHash and its keys with
 * hashKeyed, then hands them to the sign and verify wrappers. No state is kept between calls.
 */
package com.cyritro.transport;

import com.cyritro.enc.EncryptUtil;
import com.cyritro.core.signal.MsgPackWriter;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

public final class CryptoUtils {

    /**
     * Writes the three values into one buffer for the pairing stages.
     */
    public static byte[] transcriptHash(byte[] argA, byte[] argB, byte[] argC)
    {
        // The result is the MessagePack encoding of the three arrays in argument order, not a
        // digest, so swapping arguments changes the bytes that get signed or verified.
        final MsgPackWriter writer = new MsgPackWriter();

        writer.writeBinary(argA);
        writer.writeBinary(argB);
        writer.writeBinary(argC);

        return writer.toByteArray();
    }

    /**
     * Derives 32 bytes from the given inputs.
     */
    public static byte[] hashKeyed(byte[] info, byte[] clientId, byte[] sharedSecret)
    {
        byte[] outBuf = new byte[32];
        // HKDF with SHA-256, expanded to exactly 32 bytes.
        final HKDFBytesGenerator digest = new HKDFBytesGenerator(new SHA256Digest());

        // Bouncy Castle takes input key material, salt and info in that order, so here info is the
        // key material, clientId the salt and sharedSecret the info; a call such as
        // hashKeyed(sharedSecret, EMPTY_NONCE, EMPTY_PAD) relies on this positional mapping.
        digest.init(new HKDFParameters(info, clientId, sharedSecret));
        digest.generateBytes(outBuf, 0, outBuf.length);

        return outBuf;
    }

    /** Opens a ChaCha20-Poly1305 sealed message. */
    public static byte[] decryptAead(byte[] key, byte[] input, byte[] data)
    {
        // input goes both in the second slot and as the length argument, data goes in the fourth
        // slot, and a new zero-length array goes last; decryptAeadWithLength takes each of these
        // separately.
        return EncryptUtil.aeadChacha20Poly1305Open(key, input, input.length, data, new byte[0]);
    }

    /** Signs data with Ed25519. */
    public static byte[] signEd25519(byte[] data, byte[] privateKey, byte[] publicKey)
    {
        return EncryptUtil.ed25519Sign(data, privateKey, publicKey);
    }

    /** Checks an Ed25519 signature; returns 0 when it matches. */
    public static int verifyEd25519(byte[] storedSig, byte[] serverKey, byte[] clientSig)
    {
        // Callers compare the result with 0 to decide whether the signature matches.
        return EncryptUtil.ed25519SignOpen(storedSig, serverKey, clientSig);
    }

    public static byte[] toEd25519PublicKey(byte[] remoteId)
    {
        return EncryptUtil.ed25519PublicKey(remoteId);
    }

    public static byte[] sealBox(byte[] ephemeral, byte[] data, byte[] remoteId)
    {
        return EncryptUtil.seal(ephemeral, data, remoteId);
    }

    public static byte[] encryptAead(byte[] key, byte[] nonce, byte[] input, byte[] data)
    {
        return EncryptUtil.aeadEncrypt(key, nonce, input, data);
    }

    /** Opens a ChaCha20-Poly1305 sealed message of the given length. */
    public static byte[] decryptAeadWithLength(byte[] key, byte[] nonce, int length, byte[] input, byte[] data)
    {
        return EncryptUtil.aeadChacha20Poly1305Open(key, nonce, length, input, data);
    }

    /** Curve25519 key agreement. */
    public static byte[] scalarMult(byte[] publicKey, byte[] privateKey)
    {
        return EncryptUtil.curveDonna(publicKey, privateKey);
    }
}
