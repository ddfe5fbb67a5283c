package com.cyritro.iot.message;

import com.cyritro.iot.util.ByteEncodable;

import lombok.Setter;

/**
 * The main message object represented in binary.
 */
@Setter
public final class NestedMessage extends Message implements ByteEncodable {

  /**
   * The body of this nested message.
   */
  private TypedMessage body;

  @Override
  public byte[] toBytes() {
      // Only the body's bytes are written. The body must be set through the generated setter
      // first.
      return body.toBytes();
    }
}
