/*
 * Sets up process-wide services before any activity runs. It initializes PreferenceHelper with the
 * application context and installs a ViewPump interceptor that applies the regular font from
 * ThemeUtils as the default. It then starts tracking and creates the Branch auto instance.
 */
package com.selvivan.glide.activities;

import androidx.multidex.MultiDexApplication;

import com.selvivan.glide.R;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.utils.ThemeUtils;
import com.selvivan.glide.utils.analytics.TrackingUtils;

import io.branch.referral.Branch;
import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class MaterialApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize preference manager
        PreferenceHelper.getInstance().initialize(this);

        // Views can override the default font through the fontPath attribute registered here.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath(getString(ThemeUtils.getFontPathRegular()))
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // Initialize tracking library
        TrackingUtils.init(this);

        // Creates the Branch instance for this application with its automatic setup.
        Branch.getAutoInstance(this);

    }
}
