/*
 * Fixed 322-byte payload, length checked in the constructor and kept both locally and in
 * BinaryData; a null array fails on the length read.
 */
package com.cyritro.iot.protocol;

public final class DerivedCoin extends BinaryData {
    private final byte[] bytes;

    public DerivedCoin(final byte[] bytes) {
        if (bytes.length != 322) {
            throw new IllegalArgumentException("Derived coin MUST be 322 bytes long!");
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
