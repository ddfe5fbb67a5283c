/*
 * Wraps nonce bytes, defaulting to a fresh 4-byte array; the array constructor stores its argument
 * with no length check.
 */
package com.cyritro.iot.protocol;

import com.cyritro.iot.util.ByteEncodable;

public final class Nonce extends Key implements ByteEncodable {
    private byte[] bytes = new byte[4];

    public Nonce() {
    }

    public Nonce(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public final byte[] toBytes() {
        return bytes;
    }
}
