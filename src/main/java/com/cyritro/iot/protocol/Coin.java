/*
 * Fixed 257-byte payload: any other length throws, and the array is kept locally and in
 * BinaryData, so getData, getBytes and toBytes all return it.
 */
package com.cyritro.iot.protocol;

public final class Coin extends BinaryData {
    private final byte[] bytes;

    public Coin(final byte[] bytes) {
        if (bytes.length != 257) {
            throw new IllegalArgumentException("Coin length MUST be 257 bytes long!");
        }

        this.bytes = bytes;
        setData(bytes);
    }

    public final byte[] getBytes() {
        return bytes;
    }

    @Override
    public final byte[] toBytes() {
        return bytes;
    }
}
