/*
 * Base activity for the virtual-key screens. It wraps the context through ViewPump before any
 * views are inflated, applies the activity theme and then installs a custom action bar view in
 * onCreate, and treats the home item as Back. On every resume it sends a screen-view event, but
 * only when a subclass returns a non-null bundle from getScreenTrackingBundle.
 */
package com.dalvirex.ble.vk;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toolbar;

import androidx.annotation.DrawableRes;

import com.selvivan.glide.R;
import com.selvivan.glide.utils.ThemeUtils;
import com.selvivan.glide.utils.analytics.TrackingUtils;

import fr.pelderio.sop.vk.VirtualKeyActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

@SuppressLint("Registered") public class BaseVKActivity extends VirtualKeyActivity {

    /**
     * Looks up the platform "status_bar_height" dimension by name. If that resource is not found,
     * the identifier is 0 and this returns 0, which setUpActionBar reads as "add no top margin".
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Does nothing when the current layout has no btn_right view. Hiding only sets GONE, so the
     * previous image and click listener stay attached until the next call with active true.
     */
    public void showRightButton(boolean active, @DrawableRes int idRessource, View.OnClickListener onClick) {
        ImageView rightIcon = this.findViewById(R.id.btn_right);
        if (rightIcon != null) {
            if (active) {
                rightIcon.setVisibility(View.VISIBLE);
                rightIcon.setImageResource(idRessource);
                rightIcon.setOnClickListener(onClick);
            } else {
                rightIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The base context must be wrapped before super.attachBaseContext so that later inflation in
     * this activity goes through ViewPump.
     */
    @Override public void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is chosen after super.onCreate and before setUpActionBar inflates the custom
        // bar view.
        ThemeUtils.chooseActivityTheme(this);
        setUpActionBar();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Returning true consumes the home item so the superclass never handles it.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onResume() {
        super.onResume();

        // The default returns null, so screens that do not override getScreenTrackingBundle are
        // never tracked.
        Bundle screenViewBundle = getScreenTrackingBundle();

        if (screenViewBundle != null) {
            TrackingUtils.trackScreenView(screenViewBundle);
        }
    }

    public void setUpActionBar() {
        // getActionBar is null when the activity has no action bar; in that case nothing is set
        // up. Subclasses can call this again after setActionBar so the custom view lands on their
        // own toolbar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflator.inflate(R.layout.layout_action_bar, null);
            int statusBarHeight = getStatusBarHeight();
            if (statusBarHeight > 0) {
                View actionBarContent = v.findViewById(R.id.action_bar_content);
                // The cast requires action_bar_content to sit inside a RelativeLayout; the top
                // margin pushes the bar content below the status bar.
                RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) actionBarContent.getLayoutParams();
                layout.topMargin = statusBarHeight;
                actionBarContent.setLayoutParams(layout);
            }

            actionBar.setCustomView(v,
                    new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.FILL));
            // The cast requires the action bar to be backed by a Toolbar, as it is after
            // setActionBar. Zero content insets let the custom view span the full width.
            Toolbar parent = (Toolbar) v.getParent();
            parent.setContentInsetsAbsolute(0, 0);
        }
    }

    /**
     * Returns the Bundle passed to screen-view tracking in onResume.
     *
     * @return the tracking Bundle for this screen, or null to skip tracking
     */
    public Bundle getScreenTrackingBundle() {
        return null;
    }
}
