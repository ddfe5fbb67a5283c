/*
 * Single byte of bit flags in a volatile field; mergeFlags ORs new bits in, so 0x04 merged with
 * 0x01 gives 0x05.
 */
package com.cyritro.iot.util;

public final class ByteFlags {
    private volatile byte value = 0;

    public final byte getValue() {
        return value;
    }

    public final void setValue(byte value) {
        this.value = value;
    }

    public final void mergeFlags(final byte flags) {
        value |= flags;
    }

    @Override
    public final String toString() {
        return Byte.toString(getValue());
    }
}
