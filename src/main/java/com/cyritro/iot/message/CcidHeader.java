package com.cyritro.iot.message;

import com.cyritro.iot.Ccid;
import com.cyritro.iot.util.ByteEncodable;
import com.cyritro.iot.util.ByteUtils;
import com.cyritro.iot.util.UnsignedByte;

import java.util.Arrays;

/**
 * Message header with the CCID and the message type.
 */
public final class CcidHeader implements ByteEncodable {

  /**
   * The Ccid.
   */
  private Ccid ccid;

  /**
   * The message type.
   */
  private UnsignedByte type = new UnsignedByte();

  /**
   * Sets the Ccid.
   *
   * @param ccid the new Ccid
   */
  public void setCcid(Ccid ccid) {
    this.ccid = ccid;
  }

  /**
   * Sets the message type.
   *
   * @param type the new type
   */
  public void setType(short type) {
    this.type.setValue(type);
  }

  @Override
  public byte[] toBytes() {
    // The Ccid bytes come before the type. The ccid is null until setCcid is called, and toBytes
    // throws before then.
    return ByteUtils.concat(ccid.getBytes(), type.toBytes());
  }

  @Override
  public String toString() {
    return ByteUtils.toDebugString("CCID: ", Arrays.toString(ccid.getBytes()), "Type: ", type);
  }
}
