/*
 * Unsigned 8-bit counter: every store masks to 0..255, so increment wraps 255 to 0. restore puts
 * value back to savedValue, which starts at 0.
 */
package com.cyritro.iot.util;

public final class UnsignedByte extends Numeric {
    private short value;
    private short savedValue = 0;

    public UnsignedByte() {
    }

    public UnsignedByte(short value) {
        this.value = (short) (value & 0xFF);
    }

    public final void increment() {
        setValue((short) (getValue() + 1));
    }

    public final void restore() {
        value = savedValue;
    }

    public final short getValue() {
        return value;
    }

    public final void setValue(short value) {
        this.value = (short) (value & 0xFF);
    }

    @Override
    public final byte[] toBytes() {
        // The byte cast keeps the low eight bits, so 200 is emitted as 0xC8.
        return new byte[] {(byte) value};
    }

    @Override
    public final String toString() {
        return String.valueOf(value);
    }
}
