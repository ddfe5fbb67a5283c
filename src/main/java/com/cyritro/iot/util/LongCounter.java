/*
 * Numeric whose toBytes keeps only the low 32 bits of value through the int cast, written
 * big-endian in 4 bytes.
 */
package com.cyritro.iot.util;

public final class LongCounter extends Numeric {
    private long value;

    @Override
    public final byte[] toBytes() {
        return ByteUtils.intToBytes((int) value);
    }

    @Override
    public final String toString() {
        return String.valueOf(value);
    }
}
