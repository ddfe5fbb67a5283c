package com.cyritro.iot.message;

import com.cyritro.iot.protocol.Coin;
import com.cyritro.iot.util.ByteUtils;
import com.cyritro.iot.util.UnsignedByte;

import java.util.Arrays;

/**
 * The main message object represented in binary.
 */
public final class CoinMessage extends TypedMessage {
  /** Type. */
  private UnsignedByte type = new UnsignedByte();
  /** Current world. */
  private UnsignedByte world = new UnsignedByte();
  /** Current coin. */
  private Coin coin;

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
   * Sets the coin.
   *
   * @param coin the coin
   */
  public void setCoin(Coin coin) {
    this.coin = coin;
  }

  @Override
  public byte[] toBytes() {
    // The layout is type, world, then coin bytes. The coin is null until setCoin is called, so
    // toBytes and toString need it first.
    return ByteUtils.concat(type.toBytes(), world.toBytes(), coin.getBytes());
  }

  @Override
  public String toString() {
    return ByteUtils.toDebugString("Type: ", type, "World: ", world, "Coin: ", Arrays.toString(coin.toBytes()));
  }
}
