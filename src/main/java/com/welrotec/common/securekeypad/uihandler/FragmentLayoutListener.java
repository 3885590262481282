package com.welrotec.common.securekeypad.uihandler;

import android.view.ViewTreeObserver;

public class FragmentLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	public final KeypadDialogFragment fragment;

	/**
	 * Constructor of the layout listener.
	 * @param fragment Instance of the keypad dialog fragment.
	 */
	public FragmentLayoutListener(final KeypadDialogFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void onGlobalLayout() {
		KeypadDialogFragment.applyDialogLayout(fragment);
		// Removing itself after the first callback makes this run once per registration, so the
		// relayout inside resizeDialog does not trigger it again.
		KeypadDialogFragment.getKeypad(fragment).getViewTreeObserver().removeGlobalOnLayoutListener(this);
	}
}
