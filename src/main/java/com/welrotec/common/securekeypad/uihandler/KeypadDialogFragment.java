package com.welrotec.common.securekeypad.uihandler;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.welrotec.common.securekeypad.listener.ICommunicationProtocol;
import com.welrotec.common.securekeypad.model.KeypadModel;
import com.welrotec.common.securekeypad.view.SecureKeypadView2;

/**
 * Instantiate and resize keypad view.
 */
public class KeypadDialogFragment extends DialogFragment {

	public static final String TAG = KeypadDialogFragment.class.getSimpleName();
	public KeypadModel model = KeypadModel.getInstance();
	public static final int DEFAULT_MODE = 0;
	public int keypadWidth;
	public int keypadHeight;
	public SecureKeypadView2 keypad;
	public Context context;
	public ICommunicationProtocol protocol;


	/**
	 * Constructor of the keypad dialog fragment.
	 * @param protocol instance of protocol.
	 */
	public KeypadDialogFragment(ICommunicationProtocol protocol) {
		super();
		this.protocol = protocol;
	}


	/**
	 * No-argument constructor used by the fragment manager when it re-creates the fragment.
	 */
	public KeypadDialogFragment() {
		super();
	}


	/**
	 * Method invoked when the configuration changes.
	 * @param newConfig Configuration information
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// In dialog mode the window exists, so resize now. Otherwise wait for the next layout
		// pass, when the keypad has its measured width and height.
		if (model.isDialog()) {
			resizeDialog();
		} else {
			addLayoutListener();
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.context = getActivity();
		// A fragment re-created by the fragment manager has no protocol; the host activity is it.
		if (protocol == null && context instanceof ICommunicationProtocol) {
			protocol = (ICommunicationProtocol) context;
		}
		if (model.isDialog()) {
			final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			final DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			int height = metrics.heightPixels;
			final int width = metrics.widthPixels;

			try {
				// Size is a fraction of the screen, truncated by the cast: 1080 px wide at ratio
				// 0.8 gives 864. If a setter throws IllegalArgumentException it is only logged,
				// and the model keeps its previous size.
				model.setKeypadWidth((int) (width * model.getDialogWidthToScreenRatio()));
				model.setKeypadHeight((int) (height * model.getDialogHeightToScreenRatio()));
			} catch (final IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		this.keypadWidth = (int) model.getKeypadWidth();
		this.keypadHeight = (int) model.getKeypadHeight();
		this.keypad = new SecureKeypadView2(context, protocol);
		keypad.setOrientation(LinearLayout.VERTICAL);
		keypad.buildView(keypadWidth, keypadHeight);
		// getDialog returns null when the fragment is not shown as a dialog. The title feature
		// must be requested before content is added to the window.
		final Dialog dialog = getDialog();
		if (dialog != null) {
            /*
             * Request no title bar; We are creating a dialog where we make this window
             * request before we add content.
             */
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		// Sizes settle only after layout, so resizeDialog runs from this listener rather than
		// directly here.
		addLayoutListener();
		return keypad;
	}


	@Override
	public void onDestroy() {
		// Releases the view's resources before teardown. Clearing the field stops the fragment
		// holding the view afterwards.
		keypad.release();
		keypad = null;
		super.onDestroy();
	}


	/**
	 * Resize keypad view and set listener.
	 */
	private void resizeDialog() {
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		final Dialog dialog = getDialog();
		if (model.isDialog() && dialog != null) {
			final Window window = dialog.getWindow();
			params.copyFrom(window.getAttributes());
			// WRAP_CONTENT lets the window follow the keypad layout params set below.
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			window.setAttributes(params);
			window.setGravity(Gravity.CENTER);
			final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			final DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			double height = metrics.heightPixels;
			final double width = metrics.widthPixels;
			keypadWidth = (int) (width * (model.getDialogWidthToScreenRatio()));
			keypadHeight = (int) (height * (model.getDialogHeightToScreenRatio()));
            /*
             * The calculations performed below to resize keypad in case of low resolution devices.
             */
			if (!(context.getResources().getDisplayMetrics().density == 0.75D
					&& context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
			} else {
				// Only at density 0.75 in portrait, both sides become 70% of the screen instead of
				// the configured ratios: 240x320 gives 168x224.
				keypadWidth = (int) ((width) * (0.7D));
				keypadHeight = (int) ((height) * (0.7D));
			}
			final ViewGroup.LayoutParams paramsKeypad = keypad.getLayoutParams();
			paramsKeypad.width = keypadWidth;
			paramsKeypad.height = keypadHeight;
			keypad.setLayoutParams(paramsKeypad);
			try {
				// The model keeps the computed size, so the next onCreateView builds at the same
				// size.
				model.setKeypadHeight(keypadHeight);
				model.setKeypadWidth(keypadWidth);
			} catch (final IllegalArgumentException e) {
				e.printStackTrace();
			}
			keypad.relayout(keypadWidth, keypadHeight);
			// Close the keypad in case of back press
			dialog.setOnKeyListener(new KeyBackListener(KeypadDialogFragment.this));
		} else {
			try {
				// Outside dialog mode the measured size is stored only when positive, since a view
				// not yet laid out reports 0.
				if (keypad.getHeight() > 0) {
					model.setKeypadHeight(keypad.getHeight());
				}
				if (keypad.getWidth() > 0) {
					model.setKeypadWidth(keypad.getWidth());
				}
				keypad.relayout(keypad.getWidth(), keypad.getHeight());
			} catch (final IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		// invalidate requests a redraw so the highlight and the new size show at once.
		keypad.highlight();
		keypad.invalidate();
	}

	/**
	 * Add layout listener on keypad.
	 */
	private void addLayoutListener() {
		// Each call adds a new one-shot listener. It removes itself after its first callback.
		keypad.getViewTreeObserver().addOnGlobalLayoutListener(new FragmentLayoutListener(KeypadDialogFragment.this));

	}

	/**
	 * Apply layout to keypad view.
	 */
	public static void applyDialogLayout(KeypadDialogFragment fragment) {
		// Static access lets FragmentLayoutListener run the private resizeDialog.
		fragment.resizeDialog();
	}

	/**
	 * Return instance of keypad view.
	 * @return keypad view.
	 */
	public static SecureKeypadView2 getKeypad(KeypadDialogFragment fragment) {
		return fragment.keypad;
	}

}
