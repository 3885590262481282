package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Answer to a lock or unlock request: its success is the answer itself.
 */
@JsonObject
public class LockUnlockVehicle {

    public LockUnlockVehicle() {
    }
}
