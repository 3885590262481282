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
        String found = ErrorHelper.getTranslatedErrorMessage(context, name);
        return found != null ? found : name;
    }
}
