/*
 * Holds two unsigned byte values and encodes them by joining each value's own bytes, first index
 * before second, with a labelled debug string.
 */
package com.cyritro.iot;

import com.cyritro.iot.util.ByteEncodable;
import com.cyritro.iot.util.ByteUtils;
import com.cyritro.iot.util.UnsignedByte;

public final class ServerIndexes implements ByteEncodable {

    private UnsignedByte firstIndex = new UnsignedByte();
    private UnsignedByte secondIndex = new UnsignedByte();

    /**
     * Order matters: toBytes writes this value before secondIndex.
     */
    public final void setFirstIndex(short wtf) {
        this.firstIndex.setValue(wtf);
    }

    public final void setSecondIndex(short index) {
        this.secondIndex.setValue(index);
    }

    @Override
    public final byte[] toBytes() {
        return ByteUtils.concat(new byte[][]{
            firstIndex.toBytes(),
            secondIndex.toBytes()
        });
    }

    @Override
    public final String toString() {
        return ByteUtils.toDebugString(
            "Wtf: ", firstIndex,
            " Server Index: ", secondIndex
        );
    }
}
