/*
 * Fixed int codes 0 to 4 for the four vehicle corners and the trunk.
 */
package com.selvivan.glide.models.booking;

public final class VehicleSides {
    public static final int FRONT_LEFT = 0;
    public static final int FRONT_RIGHT = 1;
    public static final int BACK_RIGHT = 2;
    public static final int BACK_LEFT = 3;
    public static final int TRUNK = 4;
}
