package com.cyritro.iot.message;

import com.cyritro.iot.protocol.DerivedCoin;
import com.cyritro.iot.util.ByteUtils;
import com.cyritro.iot.util.UnsignedByte;

import java.util.Arrays;

/**
 * The main message object represented in binary.
 */
public final class DerivedCoinMessage extends TypedMessage {
  /** Type. */
  private UnsignedByte type = new UnsignedByte();
  /** Current world. */
  private UnsignedByte world = new UnsignedByte();
  /** Derived current coin. */
  private DerivedCoin derivedCoin;

  /**
   * Sets the type.
   *
   * @param type the type
   */
  public void setType(short type) {
    this.type.setValue(type);
  }

  /**
   * Sets the world.
   *
   * @param world the world
   */
  public void setWorld(short world) {
    this.world.setValue(world);
  }

  /**
   * Sets the derived coin.
   *
   * @param derivedCoin the derived coin
   */
  public void setDerivedCoin(DerivedCoin derivedCoin) {
    this.derivedCoin = derivedCoin;
  }

  @Override
  public byte[] toBytes() {
    // The layout is type, world, then derived coin bytes. The derived coin is null until
    // setDerivedCoin is called, so toBytes and toString need it set first.
    return ByteUtils.concat(type.toBytes(), world.toBytes(), derivedCoin.getBytes());
  }

  @Override
  public String toString() {
    return ByteUtils.toDebugString("Type: ", type, "World: ", world, "Derived Coin: ", Arrays.toString(derivedCoin.toBytes()));
  }
}
