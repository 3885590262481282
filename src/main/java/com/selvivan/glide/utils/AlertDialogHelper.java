/*
 * Builds and immediately shows AppCompat alert dialogs with one or two buttons, making each button
 * label bold once the dialog is on screen. The OK/Cancel and Yes/No variants upper-case localized
 * labels and delegate to showTwoChoicesAlertAlert. The three-argument showOKAlert delegates to the
 * five-argument form. Empty titles and messages are left off, and each method returns the dialog
 * already showing.
 */
package com.selvivan.glide.utils;

import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.selvivan.glide.R;

public class AlertDialogHelper {


    public static AlertDialog showOKAlert(final Context context, final String title, final String text) {

        // A null listener still closes the dialog on OK, because AlertDialog buttons dismiss it by
        // default; the dialog stays cancellable.
        return showOKAlert(context, title, text, null, true);
    }


    public static AlertDialog showOKCancelAlert(final Context context, final String title, final String text, final OnClickListener listener) {

        // Cancel gets no listener, so it only dismisses the dialog.
        return showTwoChoicesAlertAlert(context, title, text, context.getString(R.string.ok).toUpperCase(), listener, context.getString(R.string.cancel).toUpperCase(), null);
    }

    public static AlertDialog showTwoChoicesAlertAlert(final Context context, final String title, final String text, final String button1, final OnClickListener listener, final String button2,
            final OnClickListener listener2) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            alert.setTitle(title);
        }
        if (!TextUtils.isEmpty(text)) {
            alert.setMessage(text);
        }

        alert.setPositiveButton(button1, listener);
        alert.setNegativeButton(button2, listener2);

        final AlertDialog dialog = alert.create();
        // The buttons exist only after the dialog is shown, which is why styling happens in the
        // show listener. The negative button copies the positive button's typeface before it is
        // made bold.
        dialog.setOnShowListener(dialogInterface -> {
            Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
            button.setTypeface(button.getTypeface(), Typeface.BOLD);

            ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(button.getTypeface(), Typeface.BOLD);
        });

        dialog.show();

        return dialog;
    }

    public static AlertDialog showYesOrNoAlert(final Context context, final String text, final OnClickListener listener) {

        // No title is passed, so only the message and the two buttons appear.
        return showTwoChoicesAlertAlert(context, null, text, context.getString(R.string.yes).toUpperCase(), listener, context.getString(R.string.no).toUpperCase(), null);
    }


    /**
     * Unlike the two-button form, this lets callers stop dismissal by back press or outside touch
     * through cancellable.
     */
    public static AlertDialog showOKAlert(final Context context, final String title, final String text, final OnClickListener listener, boolean cancellable) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        if (!TextUtils.isEmpty(title)) {
            alert.setTitle(title);
        }

        if (!TextUtils.isEmpty(text)) {
            alert.setMessage(text);
        }

        alert.setPositiveButton(context.getString(R.string.ok).toUpperCase(), listener);
        final AlertDialog dialog = alert.create();
        dialog.setOnShowListener(dialogInterface -> {
            Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
            button.setTypeface(button.getTypeface(), Typeface.BOLD);
        });
        dialog.setCancelable(cancellable);

        dialog.show();

        return dialog;
    }
}
