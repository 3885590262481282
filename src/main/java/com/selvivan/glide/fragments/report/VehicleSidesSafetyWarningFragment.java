/*
 * Full-screen safety warning dialog that cannot be cancelled and is shown before vehicle photos
 * are taken. Its close button dismisses it and then calls the optional listener, which must be set
 * with setListener before it is clicked.
 */
package com.selvivan.glide.fragments.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.selvivan.glide.R;

public class VehicleSidesSafetyWarningFragment extends DialogFragment
{
	/**
	 * Stays null until setListener is called; the close handler checks it before use.
	 */
	public SafetyWarningFragmentListener listener;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.AppTheme);
		// Back presses and outside taps do not close the dialog, so onClosed is reached through
		// the close button.
		setCancelable(false);
	}

	@NonNull
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_vehicle_sides_safety_warning, container, false);
		rootView.findViewById(R.id.btn_close).setOnClickListener(v ->
		{
			// The dialog is dismissed first, even after state is saved, and only then does the
			// listener run; in the photos screen that listener opens the camera.
			dismissAllowingStateLoss();
			if (listener != null)
			{
				listener.onClosed();
			}
		});
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (getDialog() != null)
		{
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			Window window = getDialog().getWindow();
			// The current window attributes are copied and only width and height are overridden,
			// so the dialog fills the screen and keeps its other settings.
			layoutParams.copyFrom(window.getAttributes());
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			window.setAttributes(layoutParams);
		}
	}

	public void setListener(SafetyWarningFragmentListener listener)
	{
		this.listener = listener;
	}

	public interface SafetyWarningFragmentListener
	{
		void onClosed();
	}
}
