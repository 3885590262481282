/*
 * Holds one mutable Android Rect, which is stored and returned by reference without copying.
 */
package com.welrotec.common.securekeypad.geometry;

import android.graphics.Rect;

public class KeypadBounds {

  public Rect bounds;

  public void setBounds(Rect bounds) {
    this.bounds = bounds;
  }

  public Rect getBounds() {
    return bounds;
  }
}
