/*
 * Base for the app's activities: it wraps the context with ViewPump, applies the theme picked by
 * ThemeUtils once created, and on each resume sends a screen view when the subclass returns a
 * tracking bundle from getScreenTrackingBundle.
 */
package com.selvivan.glide.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.selvivan.glide.utils.ThemeUtils;
import com.selvivan.glide.utils.analytics.TrackingUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class BaseActivity extends Activity {

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.chooseActivityTheme(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = getScreenTrackingBundle();
        if (bundle != null) {
            TrackingUtils.trackScreenView(bundle);
        }
    }

    public Bundle getScreenTrackingBundle() {
        // Subclasses override this; null skips screen tracking.
        return null;
    }
}
