package com.selvivan.glide.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.selvivan.glide.R;
import com.selvivan.glide.utils.Log;

/**
 * Static helpers for building and showing dialogs.
 */
public final class DialogAdapter {

    /**
     * Dismiss the given dialog; used as the close button's click action.
     */
    public static void dismiss(DialogInterface dlg, int which) {
        dlg.dismiss();
    }

    /**
     * Generate and display a simple AlertDialog with a given message, and apply a close action to it.
     *
     * @param context Context in which to generate and display the dialog. Should be an Activity for class compliance.
     * @param message String to display in the dialog.
     */
    public static void generateAndShowSimpleDialog(Context context, String message) {

        // A null title means no title is set.
        generateAndShowSimpleDialog(context, null, message);
    }

    /**
     * The dialog is returned unshown. Because it cannot be cancelled, the caller must show it and
     * later dismiss it.
     */
    public static ProgressDialog generateProgressDialog(Activity activity, String message) {
        ProgressDialog p = new ProgressDialog(activity);
        p.setMessage(message);
        p.setCancelable(false);
        p.setIndeterminate(true);
        return p;
    }

    /**
     * Generate and display a simple AlertDialog with a given title and message, and apply a close action to it.
     *
     * @param context Context in which to generate and display the dialog. Should be an Activity for class compliance.
     * @param message String to display as a the message in the dialog.
     */
    public static void generateAndShowSimpleDialog(Context context, String dialogTitle, String message) {

        // With a null context, nothing is shown and no error is raised.
        if (context != null) {

            // Any failure while building or showing is logged and swallowed. The caller gets
            // neither a dialog nor an exception.
            try {
                String closeButtonLabel = context.getResources()
                        .getString(R.string.close);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                //If given a title => add it
                if (dialogTitle != null) {
                    builder.setTitle(dialogTitle);
                }

                //Give it a message
                builder.setMessage(message);

                //Set it not cancellable
                builder.setCancelable(false);
                //Add a close button to it
                builder.setNegativeButton(closeButtonLabel, DialogAdapter::dismiss);

                Dialog dialog = builder.create();
                // AlertDialog buttons only exist once the dialog is shown, so the bold style is
                // applied in the show listener.
                dialog.setOnShowListener(dialog1 -> {
                    Button button = ((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_NEGATIVE);
                    button.setTypeface(button.getTypeface(),Typeface.BOLD);
                });
                //Display the AlertDialog
                dialog.show();

            } catch (Exception e) {
                Log.e("DialogAdapter", e.getMessage());
            }
        }
    }
}
