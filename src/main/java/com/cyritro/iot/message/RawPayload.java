package com.cyritro.iot.message;

/**
 * The main payload in binary.
 */
public final class RawPayload {

  /** Data in bytes. */
  private byte[] data;

  /**
   * Gets the data.
   *
   * @return the data
   */
  public byte[] getData() {
    // This returns the stored array itself, or null if nothing was set.
    return data;
  }

  /**
   * Sets the data.
   *
   * @param data the data to set
   */
  public void setData(byte[] data) {
    this.data = data;
  }
}
