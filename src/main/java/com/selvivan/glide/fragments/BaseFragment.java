package com.selvivan.glide.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.selvivan.glide.utils.analytics.TrackingUtils;

/**
 * Base of the app's fragments: a screen view is tracked on every resume. The screens name their
 * tracking Bundle in four ways; each hook returns null unless overridden, and the first non-null
 * one is tracked.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = getTrackingBundle();
        if (bundle == null) {
            bundle = getAnalyticsParams();
        }
        if (bundle == null) {
            bundle = getScreenTrackingData();
        }
        if (bundle == null) {
            bundle = getAnalyticsBundle();
        }
        if (bundle != null) {
            TrackingUtils.trackScreenView(bundle);
        }
    }

    public Bundle getTrackingBundle() {
        return null;
    }

    public Bundle getAnalyticsParams() {
        return null;
    }

    public Bundle getScreenTrackingData() {
        return null;
    }

    public Bundle getAnalyticsBundle() {
        return null;
    }
}
