package app.dialogs;

import android.content.DialogInterface;

/**
 * Stateless, so one shared INSTANCE serves every dialog; any button only dismisses the dialog.
 */
public final class ConfirmDismissListener implements DialogInterface.OnClickListener {

    public static final ConfirmDismissListener INSTANCE = new ConfirmDismissListener();

    private ConfirmDismissListener() {
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
