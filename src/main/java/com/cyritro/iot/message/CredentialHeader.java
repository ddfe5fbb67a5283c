package com.cyritro.iot.message;

import com.cyritro.iot.protocol.BinaryData;
import com.cyritro.iot.util.ByteEncodable;
import com.cyritro.iot.util.ByteUtils;

import java.util.Arrays;

/**
 * The main message object represented in binary.
 */
public final class CredentialHeader extends Message implements ByteEncodable {

  /**
   * Conduit header block.
   */
  private CcidHeader conduitHeader = new CcidHeader();
  /**
   * Credential.
   */
  private BinaryData credential;


  /**
   * Get the conduit header.
   *
   * @return the conduit header
   */
  public CcidHeader getConduitHeader() {
    return conduitHeader;
  }

  /**
   * Sets the credential
   *
   * @param credential the credential
   */
  public void setCredential(BinaryData credential) {
    this.credential = credential;
  }

  @Override
  public byte[] toBytes() {
    // The credential is null until setCredential is called, so toBytes and toString throw
    // NullPointerException before then.
    return ByteUtils.concat(conduitHeader.toBytes(), credential.toBytes());
  }

  @Override
  public String toString() {
    return ByteUtils.toDebugString("ConduitHeader: ", conduitHeader.toString(), "Credential: ", Arrays.toString(credential.toBytes()));
  }
}
