/*
 * Shows the update prompt for the AppVersion passed by the splash screen as a serializable extra.
 * Without a version or download link it closes immediately. A mandatory update hides the
 * remind-later button and ignores back presses, while other types allow both. The update button
 * opens the download link, falling back to the store page for this package, and each choice is
 * reported as an analytics event.
 */
package com.selvivan.glide.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.selvivan.glide.R;
import com.selvivan.glide.models.application.AppVersion;
import com.selvivan.glide.models.application.UpdateType;
import com.selvivan.glide.utils.Log;
import com.selvivan.glide.utils.ThemeUtils;
import com.selvivan.glide.utils.analytics.TrackingUtils;

import java.util.Objects;

public class UpdateAppActivity extends BaseActivity {

    public AppVersion appVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_app);
        try {
            // A wrong extra type is caught and leaves appVersion null, which leads straight to
            // finish below.
            appVersion = (AppVersion) getIntent().getSerializableExtra("appVersion");
        } catch (ClassCastException e) {
            Log.e(UpdateAppActivity.class.getName(), e.toString());
        }

        if (appVersion == null || TextUtils.isEmpty(appVersion.getDownloadLink())) {
            finish();
        } else {
            TextView tvUpdateAppMessage = findViewById(R.id.update_app_tv_message);
            tvUpdateAppMessage.setText(appVersion.getMessage());
            Button btnUpdateApp = findViewById(R.id.update_app_btn_update_app);
            Button btnRemindMeLater = findViewById(R.id.update_app_btn_remind_me_later);
            // Objects.equals tolerates a null update type, which is then treated as not mandatory.
            if (Objects.equals(appVersion.getUpdateType(), UpdateType.MANDATORY)) {
                btnRemindMeLater.setVisibility(View.GONE);
            }

            // Text and button colors are fixed resources, while the root background follows the
            // theme's primary color.
            int textColor = getResources().getColor(R.color.black_darkest);
            int textColorOnButton = getResources().getColor(R.color.white);
            tvUpdateAppMessage.setTextColor(textColor);
            TextView tvUpdateAppTitle = findViewById(R.id.update_app_tv_title);
            tvUpdateAppTitle.setTextColor(textColor);

            btnUpdateApp.setTextColor(textColorOnButton);
            btnUpdateApp.setBackgroundColor(textColor);
            btnRemindMeLater.setTextColor(textColorOnButton);
            btnRemindMeLater.setBackgroundColor(textColor);

            findViewById(R.id.root_layout).setBackgroundColor(ThemeUtils.getPrimaryColor(this));

            btnUpdateApp.setOnClickListener(v -> updateAppAction());
            btnRemindMeLater.setOnClickListener(v -> remindMeLaterAction());
        }
    }

    @Override
    public void onBackPressed() {
        // Back only passes through to super when the update is not MANDATORY; otherwise the prompt
        // cannot be dismissed this way.
        if (!Objects.equals(appVersion.getUpdateType(), UpdateType.MANDATORY)) {
            super.onBackPressed();
        }
    }

    private void updateAppAction() {
        final String appPackageName = getPackageName();
        try {
            // If no app handles the link, ActivityNotFoundException falls back to the store page
            // built from this package name. The prompt stays open afterwards, so a mandatory
            // update still blocks on return.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appVersion.getDownloadLink()));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(UpdateAppActivity.class.getName(), e.toString());
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        trackAppUpdateEvent(appVersion, true);
    }

    private void remindMeLaterAction() {
        // Tracked before finish so the event is sent while the activity still exists.
        trackAppUpdateEvent(appVersion, false);
        finish();
    }

    private void trackAppUpdateEvent(@Nullable AppVersion appVersion, boolean clickedUpdateApp) {
        Bundle bundle = new Bundle();
        bundle.putString("eventCategory", "UpdateApp");
        // One event category covers both buttons; only the action name tells update and ignore
        // apart.
        String eventAction = clickedUpdateApp ? "UpdateApp" : "IgnoreUpdateApp";
        bundle.putString("eventAction", eventAction);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String currentVersion = pInfo.versionName;
            bundle.putString("currentAppVersion", currentVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (appVersion != null) {
            bundle.putString("newAppVersion", appVersion.getVersionNumber());
            String updateType = appVersion.getUpdateType() != null ? appVersion.getUpdateType().name() : "Null";
            bundle.putString("newUpdateType", updateType);
        }
        TrackingUtils.trackEvent(bundle);
    }
}
