package com.selvivan.glide.utils;

import android.content.Context;

/**
 * Looks up strings whose resource name comes from data (damage area and type keys).
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * The string resource named by the key, or the key itself when there is none.
     */
    public static String getStringResourceByName(Context context, String name) {
        if (name == null) {
            return null;
        }
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return resId != 0 ? context.getString(resId) : name;
    }
}
