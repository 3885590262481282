package com.welrotec.common.securekeypad.uihandler;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Close keypad dialog on back press.
 */
public class KeyBackListener implements DialogInterface.OnKeyListener {

	public final KeypadDialogFragment fragment;


	public KeyBackListener(KeypadDialogFragment fragment) {
		super();
		this.fragment = fragment;
	}

	/**
	 * Close the keypad activity in case of back key press.
	 * @param dialog Dialog receiving the key.
	 * @param keyCode Code of the pressed key.
	 * @param event Key pressed event.
	 * @return true/false as per event occur.
	 */

	@Override
	public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
		// Any back event, press or release, finishes the host activity and is consumed. Other keys
		// return false and get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			fragment.getActivity().finish();
			return true;
		} else {
			return false;
		}
	}
}
