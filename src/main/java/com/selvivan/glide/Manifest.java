/*
 * Holds the app's custom permission names as string constants, grouped under a nested permission
 * class.
 */
package com.selvivan.glide;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.selvivan.renault_mobility_B2B.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "com.selvivan.renault_mobility_B2B.permission.MAPS_RECEIVE";
  }
}
