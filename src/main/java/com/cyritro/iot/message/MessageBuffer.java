package com.cyritro.iot.message;

/**
 * Byte buffer whose bytes can be replaced.
 */
public class MessageBuffer extends FixedBuffer {
  public MessageBuffer(int size) {
    super(size);
  }
  public MessageBuffer(byte[] buffer) {
    // The allocated array is replaced at once, so the buffer shares the caller's array and getSize
    // follows its length.
    super(buffer.length);
    setBytes(buffer);
  }
  public final int getSize() {
    return bytes.length;
  }
  public final byte[] getBytes() {
    return bytes;
  }
  public final void setBytes(byte[] bytes) {
    this.bytes = bytes;
  }
}
