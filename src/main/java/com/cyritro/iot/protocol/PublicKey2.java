/*
 * Holds public key bytes, a fresh 32-byte array by default; Crypto uses one as the remote key in
 * sharedSecret and builds one in basePoint.
 */
package com.cyritro.iot.protocol;

import com.cyritro.iot.util.ByteEncodable;

public final class PublicKey2 extends Key implements ByteEncodable {
    private byte[] bytes = new byte[32];

    public PublicKey2() {
    }

    public PublicKey2(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public final byte[] toBytes() {
        return bytes;
    }
}
