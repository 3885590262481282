/*
 * Names the parts of a vehicle, four sides plus OTHER, each with a localized display name.
 */
package com.selvivan.glide.models.booking;

import android.content.Context;

import com.selvivan.glide.R;

public enum VehiclePart {
    FRONT,
    RIGHT,
    BACK,
    LEFT,
    OTHER;

    /**
     * Each side maps to its own string resource; OTHER, and any value without a case, falls to the
     * default label.
     */
    public String getNameTranslated(Context context) {
        switch (this) {
            case FRONT:
                return context.getString(R.string.vehicle_part_front);
            case LEFT:
                return context.getString(R.string.vehicle_part_left);
            case BACK:
                return context.getString(R.string.vehicle_part_back);
            case RIGHT:
                return context.getString(R.string.vehicle_part_right);
            default:
                return context.getString(R.string.vehicle_part_other);
        }
    }
}
