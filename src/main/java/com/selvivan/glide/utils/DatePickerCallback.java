/*
 * Lets a caller open a date picker preset to a given date.
 */
package com.selvivan.glide.utils;

import android.content.Context;

public interface DatePickerCallback
{
    void showDatePicker(Context context, int year, int month, int day);
}
