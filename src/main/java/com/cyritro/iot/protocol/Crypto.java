/*
 * Static helpers that hand key and packet bytes to EncryptUtil for key agreement, sealing and
 * opening, always with the same personalization constant so both directions line up.
 */
package com.cyritro.iot.protocol;

import com.cyritro.enc.EncryptUtil;

import java.net.DatagramPacket;

public final class Crypto {

    private final static byte[] personalization = new byte[]{0x4c, 0x6f, 0x6e, 0x67, 0x57, 0x61, 0x77, 0x65};
    // 32-byte public key; placeholder value
    private static byte[] basePointBytes = new byte[32];

    /**
     * Passes the local key bytes first and the remote key bytes second.
     */
    public static byte[] sharedSecret(final PrivateKey2 localKey, final PublicKey2 remoteKey) {
        return EncryptUtil.curveDonna(localKey.toBytes(), remoteKey.toBytes());
    }

    public static byte[] decryptPacket(final AeadKey key, final DatagramPacket packet) {
        // Only the first getLength bytes of the packet buffer count, since getData can return a
        // larger buffer than was received; the last argument is an empty array.
        return EncryptUtil.aeadChacha20Poly1305Open_nonce8(key.toBytes(), packet.getData(), packet.getLength(), personalization, new byte[0]);
    }

    public static byte[] encryptMessage(final AeadKey key, final byte[] plaintext) {
        return EncryptUtil.seal_nonce8(key.toBytes(), plaintext, personalization);
    }

    public static PublicKey2 basePoint() {
        return new PublicKey2(basePointBytes);
    }
}
