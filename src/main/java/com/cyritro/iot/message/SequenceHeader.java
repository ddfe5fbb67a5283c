package com.cyritro.iot.message;

import com.cyritro.iot.util.ByteEncodable;
import com.cyritro.iot.util.ByteUtils;
import com.cyritro.iot.util.LongCounter;
import com.cyritro.iot.util.ShortCounter;
import com.cyritro.iot.util.UnsignedByte;

import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Header for a message chunk.
 */
public final class SequenceHeader implements ByteEncodable {
  /** Raw bytes for the header. */
  private byte[] rawBytes = null;
  /** Not used. */
  private LongCounter counter = null;
  /** Sequence start. */
  private UnsignedByte sequenceStart = null;
  /** Current chunk. */
  private UnsignedByte currentChunk = null;
  /** Message size. */
  private ShortCounter messageSize = null;


  /**
   * Constructs the sequence header.
   */
  public SequenceHeader() {
    sequenceStart = new UnsignedByte();
    currentChunk = new UnsignedByte();
  }

  /**
   * Constructs the sequence header with raw bytes.
   *
   * @param bytes the raw bytes
   */
  public SequenceHeader(byte[] bytes) {
    rawBytes = bytes;
    // The input needs at least two bytes. The cast sign-extends, so a raw byte 0xFF reaches
    // UnsignedByte as -1.
    sequenceStart = new UnsignedByte((short) rawBytes[0]);
    currentChunk = new UnsignedByte((short) rawBytes[1]);
    // Bytes 2 and 3 hold the message size. They are passed to bytesToShort in that order on
    // little-endian hosts and reversed on big-endian hosts. If fewer than four bytes are given,
    // copyOfRange pads with zeros.
    if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
      messageSize = new ShortCounter(ByteUtils.bytesToShort(Arrays.copyOfRange(rawBytes, 2, 4)));
    }
    else {
      messageSize = new ShortCounter(ByteUtils.bytesToShort(ByteUtils.reverse(Arrays.copyOfRange(rawBytes, 2, 4))));
    }
  }

  /**
   * Gets the sequence start.
   *
   * @return the sequence start
   */
  public Short getSequenceStart() {
    return sequenceStart.getValue();
  }

  /**
   * Sets the sequence start.
   *
   * @param sequenceStart the sequence start
   */
  public void setSequenceStart(short sequenceStart) {
    this.sequenceStart.setValue(sequenceStart);
  }

  /**
   * Gets the current chunk.
   *
   * @return the current chunk
   */
  public Short getCurrentChunk() {
    return currentChunk.getValue();
  }

  /**
   * Sets the current chunk.
   *
   * @param currentChunk the current chunk
   */
  public void setCurrentChunk(short currentChunk) {
    this.currentChunk.setValue(currentChunk);
  }

  /**
   * Gets the message size.
   *
   * @return the message size
   */
  public Integer getMessageSize() {
    // This is null until a size is parsed or set.
    return (messageSize != null) ? messageSize.getValue() : null;
  }

  /**
   * Sets the message size.
   *
   * @param messageSize the message size
   */
  public void setMessageSize(int messageSize) {
    // The first call creates the counter. From then on, toBytes and toString include the size
    // field.
    if (this.messageSize != null) {
      this.messageSize.setValue(messageSize);
    }
    else {
      this.messageSize = new ShortCounter(messageSize);
    }
  }

  @Override
  public byte[] toBytes() {
    // A header built from raw bytes returns that same array, so later setter calls never change
    // its encoding.
    if (rawBytes != null) {
      return rawBytes;
    }
    // Without a message size, the header is only the start and current chunk bytes.
    if (messageSize != null) {
      if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
        return ByteUtils.concat(sequenceStart.toBytes(), currentChunk.toBytes(), messageSize.toBytes());
      }
      else {
        return ByteUtils.concat(sequenceStart.toBytes(), currentChunk.toBytes(), messageSize.toLittleEndian());
      }
    }
    else {
      return ByteUtils.concat(sequenceStart.toBytes(), currentChunk.toBytes());
    }
  }

  @Override
  public String toString() {
    if (messageSize == null) {
      return ByteUtils.toDebugString("Sequence start: ", sequenceStart, "Current chunk: ", currentChunk);
    }
    return ByteUtils.toDebugString("Sequence start: ", sequenceStart, "Current chunk: ", currentChunk, "Message size: ", messageSize);
  }
}
