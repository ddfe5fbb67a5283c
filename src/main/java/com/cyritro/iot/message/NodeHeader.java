package com.cyritro.iot.message;

import com.cyritro.iot.ServerIndexes;
import com.cyritro.iot.protocol.PublicKey2;
import com.cyritro.iot.util.ByteEncodable;
import com.cyritro.iot.util.ByteUtils;

import java.util.Arrays;

/**
 * The node header in binary.
 */
public final class NodeHeader implements ByteEncodable {

  /**
   * Node server indexes.
   */
  private ServerIndexes node = new ServerIndexes();

  /**
   * The public key.
   */
  private PublicKey2 pubkey;

  /**
   * Gets the node server indexes.
   *
   * @return the node server indexes
   */
  public ServerIndexes getNode() {
    return node;
  }

  /**
   * Sets the public key.
   *
   * @param pubkey the new public key
   */
  public void setPubkey(PublicKey2 pubkey) {
    this.pubkey = pubkey;
  }

  @Override
  public byte[] toBytes() {
    // The server indexes come before the public key. The pubkey is null until setPubkey, so
    // toBytes and toString need it set first.
    return ByteUtils.concat(node.toBytes(), pubkey.toBytes());
  }

  @Override
  public String toString() {
    return ByteUtils.toDebugString("Node: ", node.toString(), "Pubkey: ", Arrays.toString(pubkey.toBytes()));
  }
}
