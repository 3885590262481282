/*
 * Lists the three sharing services with a string resource for each display name, plus a converter
 * that maps them to and from JSON by constant name.
 */
package com.selvivan.glide.models.booking;

import android.content.Context;

import com.bluelinelabs.logansquare.typeconverters.StringBasedTypeConverter;
import com.selvivan.glide.R;

public enum SharingType {
    CAR_SHARING(R.string.unlock_tv_type_car_sharing),
    RIDE_SHARING(R.string.unlock_tv_type_ride_sharing),
    SHUTTLE(R.string.unlock_tv_type_shuttle);

    public final int resId;

    SharingType(int ressId) {
        this.resId = ressId;
    }

    public static class EnumConverter extends StringBasedTypeConverter<SharingType>
    {
        @Override
        public String convertToString(SharingType data) {
            return data.toString();
        }

        @Override
        public SharingType getFromString(String value) {
            // Names must match exactly: "SHUTTLE" works, but "shuttle" throws
            // IllegalArgumentException.
            return valueOf(value);
        }
    }

    public String stringify(Context context) {
        String stringified = context.getString(resId);
        // An empty resource string falls back to the constant's name, for example RIDE_SHARING.
        return "".equals(stringified) ? name() : stringified;
    }
}
