/*
 * Contract for types that expose their wire form as a byte array.
 */
package com.cyritro.iot.util;

public interface ByteEncodable {
    byte[] toBytes();
}
