package com.cyritro.iot.message;

/**
 * Byte buffer of a given size.
 */
public class FixedBuffer {
  byte[] bytes;
  public FixedBuffer(int size) {
    // The array is zero-filled, and a negative size throws NegativeArraySizeException.
    bytes = new byte[size];
  }
}
