package com.cyritro.iot.message;

import com.cyritro.iot.util.ByteEncodable;
import com.cyritro.iot.util.ByteUtils;

/**
 * The main message object represented in binary.
 */
public final class ConduitHeaderBlock extends Message implements ByteEncodable {

  /**
   * Conduit header block.
   */
  private CcidHeader conduitHeader = new CcidHeader();
  /**
   * Conduit data header.
   */
  private ConduitDataHeader dataHeader = new ConduitDataHeader();


  /**
   * Get the conduit header.
   *
   * @return the conduit header
   */
  public CcidHeader getConduitHeader() {
    // This returns the live header, so changes made through it show up in toBytes.
    return conduitHeader;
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
    // These are the same two headers that start a ConduitMessage, with no chunk header or data
    // after them.
    return ByteUtils.concat(conduitHeader.toBytes(), dataHeader.toBytes());
  }

  @Override
  public String toString() {
    return ByteUtils.toDebugString("ConduitHeader: ", conduitHeader.toString(), "ConduitDataHeader: ", dataHeader.toString());
  }
}
