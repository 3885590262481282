package com.selvivan.glide.models.booking;

import android.content.Context;

import com.bluelinelabs.logansquare.typeconverters.StringBasedTypeConverter;
import com.selvivan.glide.R;

/**
 * What a vehicle runs on.
 */
public enum FuelType {
    ELECTRIC(R.string.ELECTRIC),
    HYBRID(R.string.HYBRID),
    DIESEL(R.string.DIESEL),
    PETROL(R.string.PETROL),
    LPG(R.string.LPG);

    /**
     * String resource holding the display label.
     */
    public final int resId;

    FuelType(int resId) {
        this.resId = resId;
    }

    public String stringify(Context context) {
        String value = context.getString(resId);
        return "".equals(value) ? name() : value;
    }

    /**
     * Null-safe both ways; an unknown name reads as null.
     */
    public static class EnumConverter extends StringBasedTypeConverter<FuelType> {

        @Override
        public FuelType getFromString(String string) {
            for (FuelType value : values()) {
                if (value.name().equals(string)) {
                    return value;
                }
            }
            return null;
        }

        @Override
        public String convertToString(FuelType object) {
            return object == null ? null : object.name();
        }
    }
}
