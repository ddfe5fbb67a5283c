/*
 * Unsigned 16-bit counter: every store masks to 0..65535, so add wraps, e.g. 65535 + 1 becomes 0.
 * restore puts value back to savedValue, which starts at 0.
 */
package com.cyritro.iot.util;

public final class ShortCounter extends Numeric {
    private int value;
    private int savedValue = 0;

    public ShortCounter() {
    }

    public ShortCounter(int value) {
        this.value = 65535 & value;
    }

    public final int getValue() {
        return value;
    }

    public final void setValue(int value) {
        this.value = (65535 & value);
    }

    public final void restore() {
        this.value = savedValue;
    }

    public final void add(int value) {
        setValue(this.value + value);
    }

    @Override
    public final byte[] toBytes() {
        // The short cast keeps the bit pattern, so 65535 encodes as {0xFF, 0xFF}.
        return ByteUtils.shortToBytes((short) value);
    }

    @Override
    public final String toString() {
        return String.valueOf(value);
    }
}
