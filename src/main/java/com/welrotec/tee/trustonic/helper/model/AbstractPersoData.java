/*
 * Base for personalisation items, each keyed by an integer type and serialised through toBytes.
 */
package com.welrotec.tee.trustonic.helper.model;

public abstract class AbstractPersoData {

  public int type;

  public AbstractPersoData(int type) {
    this.type = type;
  }

  public abstract byte[] toBytes();

  public int getType() {
    return type;
  }

}
