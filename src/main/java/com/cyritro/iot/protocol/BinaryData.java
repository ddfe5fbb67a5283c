/*
 * Base for byte payloads: subclasses in this package store their array through setData, and wrap
 * builds an anonymous instance whose toBytes returns that same array.
 */
package com.cyritro.iot.protocol;

import com.cyritro.iot.util.ByteEncodable;

public abstract class BinaryData implements ByteEncodable {

    private byte[] data;

    public byte[] getData() {
        return data;
    }

    void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Private, so only the anonymous subclass inside wrap can pass data in at construction.
     */
    private BinaryData(byte[] data) {
        this.data = data;
    }

    public BinaryData() {
    }

    public static BinaryData wrap(byte[] data) {
        return new BinaryData(data) {
            @Override
            public byte[] toBytes() {
                return getData();
            }
        };
    }
}
