/*
 * Holds raw key bytes for Crypto's sealing and opening calls, starting as a fresh 32-byte array;
 * toBytes returns that stored array itself.
 */
package com.cyritro.iot.protocol;

import com.cyritro.iot.util.ByteEncodable;

public final class AeadKey extends Key implements ByteEncodable {
    private byte[] bytes = new byte[32];

    public AeadKey() {
    }

    public AeadKey(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Swaps in the given array reference with no length check.
     */
    public final void setKey(byte[] key) {
        this.bytes = key;
    }

    @Override
    public final byte[] toBytes() {
        return bytes;
    }
}
