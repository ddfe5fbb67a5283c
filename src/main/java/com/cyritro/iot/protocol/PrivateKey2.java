/*
 * Holds private scalar bytes, 32 by default; size reports that 32 so ByteUtils.generateScalar
 * draws a matching count of random bytes.
 */
package com.cyritro.iot.protocol;

import com.cyritro.iot.util.ByteEncodable;

public final class PrivateKey2 extends Key implements ByteEncodable {
    private byte[] bytes = new byte[32];

    public PrivateKey2() {
    }

    public PrivateKey2(byte[] bytes) {
        this.bytes = bytes;
    }

    public static int size() {
        return 32;
    }

    @Override
    public final byte[] toBytes() {
        return bytes;
    }
}
