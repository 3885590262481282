/*
 * Personalisation item whose byte form is the array it holds; toBytes returns that same array
 * reference.
 */
package com.welrotec.tee.trustonic.helper.model;

/**
 * Holding personalisation binary data.
 */
public class PersoBinaryData extends AbstractPersoData {

  public byte[] bytes = null;

  public PersoBinaryData(int type, byte[] bytes) {
    super(type);
    this.bytes = bytes;
  }

  @Override
  public byte[] toBytes() {
    return bytes;
  }

  public void setBytes(byte[] bytes) {
    this.bytes = bytes;
  }

}
