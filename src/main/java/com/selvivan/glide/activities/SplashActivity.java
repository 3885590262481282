/*
 * Decides where the app goes at launch. onCreate records the start time and updates the security
 * provider. onStart opens a Branch session, whose callback checks for an app update, which then
 * checks the stored session, and only that step routes onward. Routing waits until the splash has
 * been visible for at least SPLASH_DURATION, then starts a stack of activities: the main or login
 * screen at the bottom, then optionally registration from a deep link, booking details from a
 * notification, and an update screen on top. referringParams and appVersion are filled by the
 * earlier steps and read at routing time.
 */
package com.selvivan.glide.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.selvivan.glide.R;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.models.application.AppVersion;
import com.selvivan.glide.models.application.UpdateType;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.Error;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.Log;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.utils.analytics.TrackingUtils;
import com.selvivan.glide.utils.notifications.NotificationsUtils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    /**
     * Extra set to true on the main screen intent after a successful session check.
     */
    public static final String RESEARCH_NEEDED_TAG = "isResearchNeeded";
    /**
     * Minimum time in milliseconds the splash stays visible.
     */
    public static final int SPLASH_DURATION = 1500;

    /**
     * pushNextActivity measures the elapsed splash time from this moment.
     */
    public Date createdDate;
    public AppVersion appVersion;
    public PreferenceHelper preferenceHelper;
    public JSONObject referringParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        preferenceHelper = PreferenceHelper.getInstance();
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        setContentView(R.layout.activity_splash);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        // Tints the spinner with the color of the powered-by text so the two match.
        setProgressBarTint(progressBar, ((TextView) findViewById(R.id.tv_powered_by)).getCurrentTextColor());
        createdDate = new Date();
        updateAndroidSecurityProvider();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent calls, in the Branch init and
        // getBookingToShow, see the newest launch data.
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        checkForDeepLinkData();
    }

    @Override
    public Bundle getScreenTrackingBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("pageTopCategory", "SplashScreen");
        bundle.putString("pageCategory", "SplashScreen");
        bundle.putString("screenName", "SplashScreen");
        return bundle;
    }

    private void checkForDeepLinkData() {
        Branch branch = Branch.getInstance();
        // Branch init
        branch.initSession((referringParams, error) -> {
            if (error == null) {
                Log.i("BRANCH SDK", referringParams.toString());
                this.referringParams = referringParams;
            } else {
                Log.i("BRANCH SDK", error.getMessage());
            }
            checkForAppUpdate();
        }, getIntent().getData(), this);
    }

    private void setProgressBarTint(ProgressBar progress, @ColorInt int color) {
        progress.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void checkForAppUpdate() {
        PackageInfo pInfo;
        try {
            // The installed version name is sent to the server. A failed request or missing
            // package info still goes on to checkSession, so the update check never blocks launch.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String currentVersion = pInfo.versionName;
            ApiService.getInstance(this).getLatestAppVersion(currentVersion, new ApiService.ApiResult<AppVersion>() {
                @Override
                public void success(@Nullable AppVersion data) {
                    if (data != null) {
                        // A null result leaves appVersion untouched, and then no update screen is
                        // added.
                        appVersion = data;
                    }
                    checkSession();
                    trackCheckAppUpdateEvent(data);
                }

                @Override
                public void error(@Nullable Error error) {
                    checkSession();
                    trackCheckAppUpdateEvent(null);
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(SplashActivity.class.getName(), e.toString());
            checkSession();
        }
    }

    private void checkSession() {
        // All four stored values are required: token, last login, password and member. If any is
        // missing, the user is logged out and sent to the login screen without a network call.
        if (TextUtils.isEmpty(preferenceHelper.getToken()) || TextUtils.isEmpty(preferenceHelper.getLastLogin())
                || TextUtils.isEmpty(preferenceHelper.getPassword()) || preferenceHelper.getMember() == null) {
            PreferenceHelper.getInstance().logoutUser(null);
            pushNextActivity(false);
            return;
        }

        // The stored member is placed in the session before re-authenticating, so pushNextActivity
        // can read its login even when the refresh fails for network reasons.
        SessionData.getInstance().setMember(preferenceHelper.getMember());
        //Refresh session
        ApiService.getInstance(this).authenticate(preferenceHelper.getLastLogin(), preferenceHelper.getPassword(), new ApiService.ApiResult<Member>() {
            @Override
            public void success(@Nullable Member data) {
                Log.i("Auth", "Re-login success");
                NotificationsUtils.subscribeToMemberTopic(data.getId());
                pushNextActivity(true);
                trackLoginEvent(true);
            }

            @Override
            public void error(Error error) {
                Log.i("Auth", "Re-login failure");
                // Only a 401 counts as rejected credentials, which shows the message, logs out and
                // opens login. Any other error still opens the main screen with the stored member.
                // The login event is tracked as failed in both cases.
                if (error != null && error.getStatus() == 401) {
                    Toast.makeText(SplashActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                    PreferenceHelper.getInstance().logoutUser(null);
                    pushNextActivity(false);
                } else {
                    pushNextActivity(true);
                }
                trackLoginEvent(false);
            }
        });
    }

    /**
     * Returns null when NotificationsUtils rejects the topic or no booking id is present. It
     * reuses the booking in progress when its id matches; otherwise it builds a placeholder
     * booking carrying only the id and makes it the current one.
     */
    private Booking getBookingToShow() {
        Intent intent = getIntent();
        String topic = intent.getStringExtra("topic");
        if (!NotificationsUtils.isTopicValid(topic)) {
            return null;
        }
        // A missing isRemote extra defaults to false, so the intent is treated as coming from a
        // local notification.
        boolean isFromLocalNotification = !intent.getBooleanExtra("isRemote", false);

        if (!TextUtils.isEmpty(topic) || !isFromLocalNotification) {
            String notifType = intent.getStringExtra("type");
            TrackingUtils.trackOpenedPushNotificationEvent(notifType);
        }
        String bookingId = intent.getStringExtra("bookingId");
        if (TextUtils.isEmpty(bookingId)) {
            return null;
        } else {
            Booking booking = PreferenceHelper.getInstance().getBookingInProgress();
            if (booking != null && bookingId.equals(booking.getId())) {
                return booking;
            } else {
                booking = new Booking();
                booking.setId(bookingId);
                SessionData.getInstance().setCurrentBooking(booking);
                return booking;
            }
        }
    }

    private void pushNextActivity(final boolean openMainScreen) {
        Date now = new Date();
        long elapsedTime = now.getTime() - createdDate.getTime();

        // Example: reached 400 ms after onCreate, it reposts itself after 1500 - 400 + 10 = 1110
        // ms. The extra 10 ms makes the rerun land past the threshold, so it falls through instead
        // of reposting again.
        if (elapsedTime < SPLASH_DURATION) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> pushNextActivity(openMainScreen), SPLASH_DURATION - elapsedTime + 10);
            return;
        }

        Intent mainIntent = new Intent(this, openMainScreen ? MainActivity.class : AuthentActivity.class);
        Log.d(SplashActivity.class.getName(), mainIntent.toString());
        if (openMainScreen) {
            Log.d(SplashActivity.class.getSimpleName(), RESEARCH_NEEDED_TAG);
            mainIntent.putExtra(RESEARCH_NEEDED_TAG, true);
            // Safe to read here because openMainScreen is only true after checkSession has put the
            // member into SessionData.
            String login = SessionData.getInstance().getMember().getLogin();
            mainIntent.putExtra("isTutorialNeeded", preferenceHelper.isTutorialNeeded(login));
            mainIntent.putExtra("homeOpenedAfterLogin", true);
        }
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // List order becomes back-stack order: startActivities shows the last intent and keeps the
        // earlier ones beneath it.
        List<Intent> intents = new ArrayList<>();
        intents.add(mainIntent);

        // A register action stacks registration above the base screen when a company id is
        // present. payment_success finishes the splash and starts nothing, skipping the tracking.
        // A missing companyId key throws JSONException, which skips the tracking but lets routing
        // continue.
        if (referringParams != null && referringParams.has("action")) {
            try {
                String action = referringParams.getString("action");
                if ("register".equals(action)) {
                    String companyId = referringParams.getString("companyId");
                    if (!TextUtils.isEmpty(companyId)) {
                        Intent registrationIntent = new Intent(this, RegistrationActivity.class);
                        registrationIntent.putExtra(RegistrationActivity.PARAM_COMPANY_ID, companyId);
                        intents.add(registrationIntent);
                    }
                } else if ("payment_success".equals(action)) {
                    finish();
                    return;
                }
                TrackingUtils.trackOpenedFromDeepLinkEvent(action);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Booking details are only stacked over the main screen, never over login.
        if (openMainScreen) {
            Booking booking = getBookingToShow();
            if (booking != null) {
                final Intent bookingDetailsIntent = new Intent(this, MyBookingDetailsActivity.class);
                // The details screen gets no extra; it finds the booking through SessionData.
                SessionData.getInstance().setCurrentBooking(booking);
                intents.add(bookingDetailsIntent);
            }
        }

        // A null or OPTIONAL update type adds nothing. Any other type puts the update screen on
        // top, so it is the first thing seen.
        if (appVersion != null && appVersion.getUpdateType() != null && !appVersion.getUpdateType().equals(UpdateType.OPTIONAL)) {
            Intent updateAppIntent = new Intent(this, UpdateAppActivity.class);
            updateAppIntent.putExtra("appVersion", appVersion);
            intents.add(updateAppIntent);
        }

        // startActivities takes an array, so the list is copied into one of the exact size.
        Intent[] intentsArray = new Intent[intents.size()];
        intentsArray = intents.toArray(intentsArray);
        startActivities(intentsArray);
        finish();
    }

    /**
     * installIfNeeded updates the platform security provider through Google Play services. A
     * repairable failure requests the Play services error dialog, and an unavailable one is only
     * logged.
     */
    private void updateAndroidSecurityProvider() {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Thrown when Google Play Services is not installed, up-to-date, or enabled
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), this, 0);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }
    }

    private void trackCheckAppUpdateEvent(@Nullable AppVersion appVersion) {
        Bundle bundle = new Bundle();
        bundle.putString("eventCategory", "UpdateApp");
        bundle.putString("eventAction", "CheckAppUpdate");
        // The label is true when the server returned a version, and newUpdateType falls back to
        // "Null" when the type is missing.
        bundle.putString("eventLabel", String.valueOf(appVersion != null));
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

    private void trackLoginEvent(boolean successful) {
        Bundle bundle = new Bundle();
        bundle.putString("eventCategory", "Member");
        bundle.putString("eventAction", "Login");
        bundle.putString("eventLabel", String.valueOf(successful));
        // Marked as not explicit because this is the automatic re-login at launch, not one the
        // user typed.
        bundle.putString("isExplicitLogin", String.valueOf(false));
        TrackingUtils.trackEvent(bundle);
    }
}
