package com.cyritro.iot.message;

import com.cyritro.iot.util.ByteEncodable;
import com.cyritro.iot.util.ByteUtils;
import com.cyritro.iot.util.UnsignedByte;

import java.util.Arrays;

/**
 * Conduit message made of a conduit header, a conduit data header, a chunk header and the data.
 */
public final class ConduitMessage extends Message implements ByteEncodable {

  /**
   * Conduit header block.
   */
  private CcidHeader conduitHeader = new CcidHeader();
  /**
   * Conduit data header.
   */
  private ConduitDataHeader dataHeader = new ConduitDataHeader();
  /**
   * Chunk header.
   */
  private SequenceHeader chunkHeader = new SequenceHeader();
  /**
   * Data.
   */
  private byte[] data;
  /**
   * Construct the conduit message.
   */
  public ConduitMessage() {
  }

  /**
   * Construct.
   *
   * @param start the sequence start
   * @param offset the offset
   * @param size the message size
   */
  public ConduitMessage(final UnsignedByte start, final short offset, final int size) {
    this();
    this.chunkHeader.setSequenceStart(start.getValue());
    // The current chunk is the start plus the offset, cast to short. For example, start 5 and
    // offset 3 give chunk 8.
    this.chunkHeader.setCurrentChunk((short) (start.getValue() + offset));
    this.chunkHeader.setMessageSize(size);
  }

  /**
   * Get the conduit header.
   *
   * @return the conduit header
   */
  public CcidHeader getConduitHeader() {
    return conduitHeader;
  }

  /**
   * Gets the chunk header.
   *
   * @return the chunk header
   */
  public SequenceHeader getChunkHeader() {
    return chunkHeader;
  }

  /**
   * Sets the data.
   *
   * @param data the data
   */
  public void setData(byte[] data) {
    this.data = data;
  }
  /**
   * Gets the data header.
   *
   * @return the data header
   */
  public ConduitDataHeader getDataHeader() {
    return dataHeader;
  }

  @Override
  public byte[] toBytes() {
    // The wire order is conduit header, data header, chunk header, then data. Changing this order
    // changes the layout the receiver reads.
    return ByteUtils.concat(conduitHeader.toBytes(), dataHeader.toBytes(), chunkHeader.toBytes(), data);
  }

  @Override
  public String toString() {
    return ByteUtils.toDebugString("Conduit Header: ", conduitHeader.toString(), "ConduitDataHeader: ", dataHeader.toString(), "Chunk Header: ", chunkHeader.toString(), "Data: ", Arrays.toString(data));
  }
}
