/*
 * Lists the two usage kinds, each tied to a string resource for display, with a converter using
 * constant names in JSON.
 */
package com.selvivan.glide.models.booking;

import android.content.Context;

import com.bluelinelabs.logansquare.typeconverters.StringBasedTypeConverter;
import com.selvivan.glide.R;

public enum UsageType {
    PRIVATE(R.string.PRIVATE),
    BUSINESS(R.string.BUSINESS);

    public final int resId;

    UsageType(int resId) {
        this.resId = resId;
    }

    public String stringify(Context context) {
        String value = context.getString(resId);
        // Falls back to the constant name when the resource resolves to an empty string.
        return "".equals(value) ? this.name() : value;
    }

    public static class EnumConverter extends StringBasedTypeConverter<UsageType> {

        @Override
        public UsageType getFromString(String string) {
            // Case-sensitive; throws for any other string or null.
            return UsageType.valueOf(string);
        }

        @Override
        public String convertToString(UsageType object) {
            return object.toString();
        }
    }
}
