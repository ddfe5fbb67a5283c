package com.cyritro.iot.message;

import com.cyritro.iot.util.ByteEncodable;
import com.cyritro.iot.util.ByteUtils;
import com.cyritro.iot.util.ShortCounter;
import com.cyritro.iot.util.UnsignedByte;

import java.util.Arrays;

/**
 * Conduit data header.
 */
public final class ConduitDataHeader implements ByteEncodable {
  /** Pad; 3 bytes in length. */
  private byte[] pad = new byte[3];
  /** Version. */
  private UnsignedByte version = new UnsignedByte();
  /** Key. */
  private ShortCounter key28500 = new ShortCounter();
  /** Serial number. */
  private ShortCounter serialNumber = new ShortCounter();

  /**
   * Sets the version.
   *
   * @param version the new version
   */
  public void setVersion(short version) {
    this.version.setValue(version);
  }

  /**
   * Sets the key 28500.
   *
   * @param key the new key
   */
  public void setKey28500(int key) {
    this.key28500.setValue(key);
  }

  /**
   * Sets the serial number.
   *
   * @param serialNumber the new serial number
   */
  public void setSerialNumber(int serialNumber) {
    this.serialNumber.setValue(serialNumber);
  }

  /**
   * Sets the pad.
   *
   * @param pad the pad
   */
  public void setPad(byte[] pad) {
    // The length is not checked, so a pad other than three bytes changes the header size.
    this.pad = pad;
  }

  @Override
  public byte[] toBytes() {
    // The encoding order is version, key, serial number, then pad, which differs from the field
    // order. Both counters are written little-endian.
    return ByteUtils.concat(version.toBytes(), key28500.toLittleEndian(), serialNumber.toLittleEndian(), pad);
  }

  @Override
  public String toString() {
    return ByteUtils.toDebugString("Version: ", version, "Key28500: ", key28500, "Serial number: ", serialNumber, "Pad: ", Arrays.toString(pad));
  }
}
