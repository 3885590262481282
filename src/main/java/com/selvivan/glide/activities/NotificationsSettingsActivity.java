/*
 * Loads the member's notification settings from the API into five switches and two interval
 * pickers, then lets the user save changes back. On create, the views are bound and each SMS
 * switch is wired to show or hide its picker. A GET then fills the controls and stores the result
 * in currentMemberSettings. Tapping save builds a new settings object from the controls and sends
 * a PUT only when a fetched object exists and differs from it. A successful PUT replaces the
 * stored object, records a tracking event and closes the screen; a failed one shows a toast and
 * stays.
 */
package com.selvivan.glide.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import support.outline.common.helpers.BitMath;

import com.selvivan.glide.R;
import com.selvivan.glide.models.account.MemberSettings;
import com.selvivan.glide.models.booking.Error;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.ErrorHelper;
import com.selvivan.glide.utils.Log;
import com.selvivan.glide.utils.analytics.TrackingUtils;
import com.selvivan.glide.views.SegmentedControl;

import java.util.Arrays;
import java.util.Collections;

/**
 * Notifications settings activity
 */
public class NotificationsSettingsActivity extends BaseAppCompatActivity {

    // Progress bar
    public View progressView;

    // Switches
    public SwitchCompat switchChange;
    public SwitchCompat switchBackOfficeChange;
    public SwitchCompat switchDeparture;
    public SwitchCompat switchArrival;
    public SwitchCompat switchPushNotifications;

    // Radios group
    public SegmentedControl scDeparture;
    public SegmentedControl scArrival;

    // Member settings object
    public MemberSettings currentMemberSettings;

    // Constants
    public static final int FIFTEEN = 15;
    public static final int THIRTY = 30;
    public static final int FORTY_FIVE = 45;

    /**
     * Maps a picker index to minutes: index 0, 1 and 2 give 15, 30 and 45. Its order must match
     * the cases in selectRadioButton and the labels of R.array.settings_time shown in the pickers.
     */
    public static final int[] INTERVAL_TIME = {15, 30, 45};

    /**
     * Build the member settings object according to switches state
     */
    private MemberSettings buildMembreSettings() {

        // Every field comes from the current control states. The SMS flag is on when either the
        // departure or the arrival switch is on, and the email flag is on when either mail switch
        // is on.
        MemberSettings memberSettings = new MemberSettings();
        memberSettings.setSendNotificationsBySms(switchDeparture.isChecked() || switchArrival.isChecked());
        memberSettings.setSendNotificationsByEmail(switchBackOfficeChange.isChecked() || switchChange.isChecked());
        memberSettings.setSendPushNotifications(switchPushNotifications.isChecked());
        memberSettings.setSendMailForCallCenterChange(switchBackOfficeChange.isChecked());
        memberSettings.setSendMailForPersonalChange(switchChange.isChecked());
        // With the switch on and the picker on index 1, INTERVAL_TIME[1] gives 30. With the switch
        // off the field is -1, the same value the fetch callback reads as disabled. get(0) needs a
        // selection, which initViewProperties sets to index 0 up front.
        memberSettings.setSmsBeforeDepartureTime(switchDeparture.isChecked() ? INTERVAL_TIME[scDeparture.getSelectedIndexes().get(0)] : -1);
        memberSettings.setSmsBeforeArrivalTime(switchArrival.isChecked() ? INTERVAL_TIME[scArrival.getSelectedIndexes().get(0)] : -1);

        return memberSettings;
    }

    @Override
    public Bundle getTrackingBundle() {
        Bundle bundle = BitMath.createBundle("pageTopCategory", "Profile",
                "pageCategory", "NotificationsSettings");
        bundle.putString("screenName", "NotificationsSettings");
        return bundle;
    }

    @Override
    public void hideProgressBar() {
        // progressView stays null until initViewProperties binds it, so calls made before then do
        // nothing.
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Set views properties
     */
    private void initViewProperties() {

        // Progress bar
        progressView = findViewById(R.id.progress_view);

        // Switches
        switchChange = (SwitchCompat) findViewById(R.id.sw_change);
        switchBackOfficeChange = (SwitchCompat) findViewById(R.id.sw_backoffice_change);
        switchDeparture = (SwitchCompat) findViewById(R.id.sw_departure);
        switchArrival = (SwitchCompat) findViewById(R.id.sw_arrival);
        switchPushNotifications = (SwitchCompat) findViewById(R.id.sw_push_notif);

        // Init radios
        scDeparture = (SegmentedControl) findViewById(R.id.settings_toggle_custom_time_departure);
        scArrival = (SegmentedControl) findViewById(R.id.settings_toggle_custom_time_arrival);
        // Both pickers show the same labels and start on index 0, so buildMembreSettings can read
        // get(0) even if the fetch never changes them.
        scDeparture.init(Arrays.asList(getResources().getStringArray(R.array.settings_time)), false);
        scArrival.init(Arrays.asList(getResources().getStringArray(R.array.settings_time)), false);
        scDeparture.setSelectedIndexes(Collections.singletonList(0));
        scArrival.setSelectedIndexes(Collections.singletonList(0));

        // Show/hide selection according to switch
        switchDeparture.setOnCheckedChangeListener((buttonView, isChecked) -> scDeparture.setVisibility(isChecked ? View.VISIBLE : View.GONE));
        switchArrival.setOnCheckedChangeListener((buttonView, isChecked) -> scArrival.setVisibility(isChecked ? View.VISIBLE : View.GONE));

        // Fetch current settings
        ApiService apiService = ApiService.getInstance(NotificationsSettingsActivity.this);
        showProgressBar();
        // On error currentMemberSettings stays null, which keeps the save button from sending
        // anything.
        apiService.getMemberSettings(new ApiService.ApiResult<MemberSettings>() {
            @Override
            public void error(Error error) {
                Log.d(getClass().getSimpleName(), "GET memberSettings failed :" + error.getStatus());
                hideProgressBar();
                ErrorHelper.showErrorMessage(NotificationsSettingsActivity.this, error);
            }

            @Override
            public void success(MemberSettings result) {
                Log.d(getClass().getSimpleName(), "GET memberSettings success");

                // This object is the baseline the save button compares against.
                currentMemberSettings = result;

                // Init switches
                switchChange.setChecked(result.isSendMailForPersonalChange());
                switchBackOfficeChange.setChecked(result.isSendMailForCallCenterChange());
                switchPushNotifications.setChecked(result.isSendPushNotifications());

                // Arrival time interval
                if (result.getSmsBeforeArrivalTime() != -1) {
                    // Update switch
                    selectRadioButton(scArrival, result.getSmsBeforeArrivalTime());
                    switchArrival.setChecked(true);
                }

                // Departure time interval
                if (result.getSmsBeforeDepartureTime() != -1) {
                    // Update switch
                    selectRadioButton(scDeparture, result.getSmsBeforeDepartureTime());
                    switchDeparture.setChecked(true);
                }

                hideProgressBar();

            }
        });

        // Send member settings
        findViewById(R.id.notifs_settings_save_button).setOnClickListener((view -> {

            MemberSettings newMemberSettings = buildMembreSettings();
            // Nothing is sent before a fetch succeeds, or when the built object equals the stored
            // one by MemberSettings.equals.
            if (currentMemberSettings != null && !currentMemberSettings.equals(newMemberSettings)) {

                sendMemberSetting(newMemberSettings);

            }

        }));

    }

    /**
     * Check the right element of the radio group in a switch
     *
     * @param group radio group
     * @param time  current time
     */
    private void selectRadioButton(SegmentedControl group, int time) {

        // Times other than 15, 30 or 45 fall to default and leave the current selection, which is
        // index 0 after init.
        switch (time) {
            case FIFTEEN:
                group.setSelectedIndexes(Collections.singletonList(0));
                break;
            case THIRTY:
                group.setSelectedIndexes(Collections.singletonList(1));
                break;
            case FORTY_FIVE:
                group.setSelectedIndexes(Collections.singletonList(2));
                break;
            default:
                break;
        }

    }

    /**
     * Send updated member settings to the api
     *
     * @param memberSettings member settings
     */
    private void sendMemberSetting(MemberSettings memberSettings) {

        ApiService apiService = ApiService.getInstance(this);
        showProgressBar();
        // The full object built from the controls is sent, not only the changed fields.
        apiService.putMemberSettings(memberSettings, new ApiService.ApiResult<MemberSettings>() {
            @Override
            public void error(Error error) {
                Log.d(getClass().getSimpleName(), "PUT memberSettings failed : " + error.getStatus());
                hideProgressBar();
                Toast.makeText(NotificationsSettingsActivity.this, getString(R.string.profile_error_send_api), Toast.LENGTH_SHORT).show();
                // On failure the activity stays open, so the user keeps their edits and can retry.
                trackUpdateNotificationsSettingsEvent(false);
            }

            @Override
            public void success(MemberSettings result) {
                Log.d(getClass().getSimpleName(), "PUT memberSettings success");

                // Update current member settings object and go back
                currentMemberSettings = result;
                hideProgressBar();
                Toast.makeText(NotificationsSettingsActivity.this, getString(R.string.profile_save_success), Toast.LENGTH_SHORT).show();

                trackUpdateNotificationsSettingsEvent(true);

                // The screen closes only after a successful PUT.
                finish();
            }
        });

    }

    private void trackUpdateNotificationsSettingsEvent(boolean success) {

        Bundle bundle = BitMath.createBundle("eventCategory", "Profile",
                "eventAction", "UpdateNotificationSettings");

        // The label is the string "true" or "false".
        bundle.putString("eventLabel", String.valueOf(success));
        TrackingUtils.trackEvent(bundle);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViewProperties looks up its views.
        setContentView(R.layout.activity_notifications_setting);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setUpActionBar();

        View backButton  = findViewById(R.id.btn_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(v -> onBackPressed());

        // Init views
        initViewProperties();
    }

    @Override
    public void showProgressBar() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }


}
