/*
 * Accumulates bytes in an array that starts at 10 bytes and is enlarged to exactly the needed size
 * whenever a write would overflow. toByteArray hands out the written bytes and then resets, so
 * each call drains the buffer.
 */
package com.cyritro.iot.util;

public final class GrowableBuffer {

    private int initialSize = 10;
    private byte[] buffer;
    private int count = 0;

    private static byte[] allocate(int size) {
        return new byte[size];
    }

    public GrowableBuffer() {
        this.buffer = allocate(initialSize);
    }

    public final void reset() {
        this.buffer = allocate(initialSize);
        this.count = 0;
    }

    public final void write(byte b) {
        if (this.count + 1 > buffer.length) {
            // Growing by just the shortfall means each overflowing write reallocates; 12 bytes
            // into an empty 10-byte buffer grows it to 12.
            int growBy = this.count + 1 - this.buffer.length;
            grow(growBy);
        }

        this.buffer[this.count] = b;
        this.count++;
    }

    public final void write(byte[] b) {
        if (this.count + b.length > this.buffer.length) {
            int growBy = this.count + b.length - this.buffer.length;
            grow(growBy);
        }
        System.arraycopy(b, 0, this.buffer, this.count, b.length);
        this.count += b.length;
    }

    public final byte[] toByteArray() {
        byte[] newArray = null;

        if (this.count < this.buffer.length) {
            newArray = allocate(this.count);

            System.arraycopy(this.buffer, 0, newArray, 0, this.count);
        } else {
            // When full, the internal array itself is returned; reset then swaps in a new one, so
            // the caller keeps sole use of it.
            newArray = this.buffer;
        }

        reset();

        return newArray;
    }

    private void grow(int value) {
        byte[] newBuffer = allocate(this.buffer.length + value);
        System.arraycopy(this.buffer, 0, newBuffer, 0, this.buffer.length);
        this.buffer = newBuffer;
    }
}
