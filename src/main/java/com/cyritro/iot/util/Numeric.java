/*
 * Base for counters; toLittleEndian reverses, in place, the array that toBytes returns.
 */
package com.cyritro.iot.util;

public abstract class Numeric {
    public abstract byte[] toBytes();

    public final byte[] toLittleEndian() {
        return ByteUtils.reverse(toBytes());
    }
}
