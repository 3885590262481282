/*
 * Lays a transparent frame over the map's view so that touches on the map can be reported through
 * a listener. The frame calls the listener on finger down and up, then passes each event on so the
 * map still gets its gestures.
 */
package com.selvivan.glide.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.MapFragment;

public class CustomMapFragment extends MapFragment {

	/* Custom stuff to be able to get touch events on the map */
	public interface OnTouchListener {
		void onTouch();
	}

	public OnTouchListener onTouchListener;

	public void setListener(OnTouchListener listener) {
		onTouchListener = listener;
	}

	public class TouchableWrapper extends FrameLayout {
		public TouchableWrapper(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
			// Nothing is reported until setListener has given a listener.
			if(getTouchListener(CustomMapFragment.this) != null)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						getTouchListener(CustomMapFragment.this).onTouch();
						break;

					case MotionEvent.ACTION_UP:
						getTouchListener(CustomMapFragment.this).onTouch();
						break;
				}
			}
			// Calling the super method keeps the event going to the map underneath.
			return super.dispatchTouchEvent(event);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view =  super.onCreateView(inflater, container, savedInstanceState);
		FrameLayout frameLayout = new TouchableWrapper(getActivity());
		frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		// If the map view is not a ViewGroup, no overlay is added and the listener is never
		// called.
		if (view instanceof ViewGroup) {
			ViewGroup parentViewGroup = (ViewGroup) view;
			parentViewGroup.addView(frameLayout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		return view;
	}

	public static OnTouchListener getTouchListener(CustomMapFragment customMapFragment)
	{
		return customMapFragment.onTouchListener;
	}
}
