package com.selvivan.glide.views;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * The date picker dialog FormInputDateView opens from Android N on: the platform dialog in the
 * Material light dialog theme, so it shows the same calendar picker on every version since
 * Marshmallow whatever the activity theme.
 */
public class MarshmallowDatePickerDialog extends DatePickerDialog {

    public MarshmallowDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context, android.R.style.Theme_Material_Light_Dialog, listener, year, monthOfYear, dayOfMonth);
    }
}
