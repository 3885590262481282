/*
 * Drives one Bluetooth lock or unlock command for the booking in progress, chosen by the
 * "pendingBookingAction" extra, and shows the connection, check and result states. onStart checks
 * for a key user id and permissions, starts the SDK through MIBGlobalListener and registers two
 * receivers: one for Bluetooth and location changes, one for the SDK callback broadcasts named in
 * MIBConfig. Each broadcast maps to an onState method on the UI thread. The commandSuccess and
 * commandFailure flags are never cleared here, so later connecting or permission broadcasts cannot
 * overwrite a final result. Unlock is sent as soon as the vehicle is ready, lock only through
 * lockVehicleAction, and a success may open the damage reports screen before the activity
 * finishes.
 */
package com.dalvirex.ble.mib;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selvivan.glide.R;
import com.selvivan.glide.activities.BaseAppCompatActivity;
import com.selvivan.glide.activities.DamageReportsActivity;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.BookingStatus;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.views.BLEChecksView;
import com.selvivan.glide.views.BLEVehicleConnectionView;
import com.dalvirex.ble.VehicleInfo;
import com.obvobex.sdk.MIBException;
import com.obvobex.sdk.MIBManager;
import com.obvobex.sdk.MIBVehicle;

import java.util.ArrayList;
import java.util.Objects;

public class MIBActivity extends BaseAppCompatActivity {
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; results with any
     * other code are ignored there.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 193;

    /**
     * Tell onActivityResult whether the reports screen was opened for the start or the end of a
     * booking; only a successful start result leads anywhere.
     */
    public static final int DAMAGE_REPORTS_START_INTENT_REQUEST_CODE = 194;
    public static final int DAMAGE_REPORTS_END_INTENT_REQUEST_CODE = 195;

    /**
     * Set once a lock or unlock is sent, so repeated vehicle-ready broadcasts neither resend the
     * unlock nor bring the checks view back; nothing in this class resets it.
     */
    public boolean didSendPendingCommand = false;
    public BLEVehicleConnectionView vehicleConnectionView;
    public View layoutCheckAndLock;
    public Button btnLockAndFinish;
    /**
     * Compared case-sensitively with "lock" and "unlock"; any other value, null included, leaves
     * the screen without a command to send.
     */
    public String pendingAction;
    public BLEChecksView bleChecksView;
    public MIBVehicle vehicle;
    public Booking currentBooking;
    /**
     * Once set, neither flag is cleared; success takes priority over failure in
     * onStateBleConnecting and onStateCommandFailure.
     */
    public boolean commandSuccess = false;
    public boolean commandFailure = false;

    public MIBActivity() {
        // Read before onCreate runs; onCreate and later steps use it without null checks, so a
        // booking must be in progress when this activity is created.
        currentBooking = PreferenceHelper.getInstance().getBookingInProgress();
    }

    public final BroadcastReceiver bluetoothAndLocationStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A location intent carries no Bluetooth state extra, so getIntExtra returns -1, the
            // first two branches do not match, and the third one handles PROVIDERS_CHANGED_ACTION.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                onStateBlePermissions();
            } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                onStateBleConnecting();
            } else if (intent.getAction() != null && intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)){
                if (!isGPSEnabled()) {
                    onStateBlePermissions();
                } else {
                    onStateBleConnecting();
                }
            }
        }
    };


    /**
     * The onState methods touch views, so each runs through runOnUiThread. libInitSuccessAction is
     * in the filter but has no case here, so that broadcast changes nothing.
     */
    public BroadcastReceiver mibCallbacksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action == null) return;

            switch (action) {
                case MIBConfig.libInitProgressAction:
                case MIBConfig.connectingAction:
                    runOnUiThread(MIBActivity.this::onStateBleConnecting);
                    break;
                case MIBConfig.libInitFailureAction:
                case MIBConfig.commandFailureAction:
                    runOnUiThread(MIBActivity.this::onStateCommandFailure);
                    break;
                case MIBConfig.missingBleGpsAction:
                    runOnUiThread(MIBActivity.this::onStateBlePermissions);
                    break;
                case MIBConfig.commandSuccessAction:
                    runOnUiThread(MIBActivity.this::onStateCommandSuccess);
                    break;
                case MIBConfig.vehicleReadyAction:
                    runOnUiThread(MIBActivity.this::onStateVehicleReady);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mib);

        Intent intent = getIntent();
        // Read once here; it decides the success texts below, the flow in onStateVehicleReady and
        // what onStateCommandSuccess does.
        pendingAction = intent.getStringExtra("pendingBookingAction");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setUpActionBar();

        View backButton = findViewById(R.id.btn_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(v -> finish());

        vehicleConnectionView = (BLEVehicleConnectionView) findViewById(R.id.view_vehicle_connection);
        vehicleConnectionView.setVehicle(currentBooking.getVehicle());
        vehicleConnectionView.setOkButtonOnClickListener(v -> finish());
        bleChecksView = findViewById(R.id.view_ble_checks);

        layoutCheckAndLock = findViewById(R.id.layout_ble_check_and_lock);
        btnLockAndFinish = findViewById(R.id.btn_lock_and_finish);

        // Only texts change here. A COMPLETED booking also relabels the lock button as close and
        // retitles the checks view for lock.
        if (isPendingActionLock()) {
            vehicleConnectionView.setSuccessText(getString(R.string.ble_vehicle_lock_success));
            vehicleConnectionView.setSuccessSubtitleText(null);
            if (BookingStatus.COMPLETED == currentBooking.getStatus()) {
                btnLockAndFinish.setText(R.string.mybookings_btn_close);
                bleChecksView.setTitle(getString(R.string.finish_ble_checks_title_lock));
            }
        } else if (isPendingActionUnlock()) {
            if (BookingStatus.COMPLETED == currentBooking.getStatus()) {
                vehicleConnectionView.setSuccessText(getString(R.string.ble_vehicle_unlock_success));
                vehicleConnectionView.setSuccessSubtitleText(null);
            }
        }
    }

    /**
     * Shows connecting, or permission if Bluetooth or GPS is off, before initialization starts;
     * progress then arrives as callback broadcasts.
     */
    private void initObvoBex() {
        onStateBleConnecting();

        MIBGlobalListener.getInstance().initializeMIB(this);
    }

    /**
     * requestPermissions is asynchronous, so the second check still sees the state from before the
     * request: true only when nothing was missing. Otherwise the answer comes later in
     * onRequestPermissionsResult.
     */
    private boolean requestForAllPermissions() {
        String[] perms = checkAllPermissions();
        if (perms.length != 0)
            ActivityCompat.requestPermissions(this, perms, PERMISSIONS_REQUEST_CODE);

        return checkAllPermissions().length == 0;
    }

    /**
     * msg and btn are string resource ids. The dialog is built on the UI thread, so it can be
     * called from any thread; a null runnable just closes the dialog.
     */
    public void showDialog(int msg, int btn, Runnable runnable) {
        runOnUiThread(() -> new AlertDialog.Builder(MIBActivity.this)
                .setMessage(msg)
                .setPositiveButton(btn, (dialog, which) -> {
                    if (runnable != null) runnable.run();
                    dialog.dismiss();
                }).show());
    }

    /**
     * Returns the permissions still to request; an empty array means every checked permission
     * passed checkPermission.
     */
    private String[] checkAllPermissions() {
        ArrayList<String> perms = new ArrayList<>();
        checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 4096, perms);
        checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED, perms);
        checkPermission(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED, perms);

        String[] result = new String[perms.size()];
        perms.toArray(result);
        return result;
    }

    // a result equal to the given exception value is also accepted as granted
    private void checkPermission(String perm, int exception, ArrayList<String> expectedList) {
        int has = ContextCompat.checkSelfPermission(this, perm);
        // For the two calls that pass PERMISSION_GRANTED as the exception, the second condition
        // adds nothing, so only a grant keeps those permissions off the list.
        if (has != PackageManager.PERMISSION_GRANTED && has != exception) {
            if (expectedList != null) {
                expectedList.add(perm);
            }
        }
    }

    /**
     * A missing adapter, which getDefaultAdapter reports as null, and any exception both count as
     * Bluetooth being off.
     */
    private boolean isBluetoothEnabled() {
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only the GPS provider is checked; network location alone still counts as disabled.
     */
    private boolean isGPSEnabled() {
        try {
            LocationManager locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            return locManager != null && locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isPendingActionLock() {
        return "lock".equals(pendingAction);
    }

    private boolean isPendingActionUnlock() {
        return "unlock".equals(pendingAction);
    }

    /**
     * Runs from both finish and onBackPressed. A stopBleScan failure is only logged so leaving is
     * never blocked; without a success the result stays whatever was set before, RESULT_CANCELED
     * by default.
     */
    private void prepareForFinish() {
        try {
            MIBManager.getInstance().stopBleScan();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (commandSuccess) {
            setResult(RESULT_OK);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without a key user id no command can be sent, so failure shows at once and neither
        // initialization nor the receivers are set up.
        if (TextUtils.isEmpty(MIBConfig.getKeyUserId())) {
            onStateCommandFailure();
            return;
        }

        if (requestForAllPermissions()) {
            // With Bluetooth or GPS off, initObvoBex still runs. Its connecting state also falls
            // back to PERMISSION, so the screen stays there until a state broadcast arrives.
            if (!isBluetoothEnabled() || !isGPSEnabled()) {
                onStateBlePermissions();
            }

            initObvoBex();
        } else {
            onStateBlePermissions();
        }

        // Registered on every onStart and removed in onStop, so state changes are only followed
        // while the activity is visible.
        IntentFilter bluetoothAndLocationFilter = new IntentFilter();
        bluetoothAndLocationFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothAndLocationFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

        registerReceiver(bluetoothAndLocationStateChangedReceiver, bluetoothAndLocationFilter);

        IntentFilter callbackFilter = MIBConfig.createCallbackIntentFilter();
        // RECEIVER_NOT_EXPORTED limits the callback broadcasts to ones sent from inside this app.
        ContextCompat.registerReceiver(this, mibCallbacksReceiver, callbackFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        // the receivers are not registered when onStart returned early
        try {
            unregisterReceiver(bluetoothAndLocationStateChangedReceiver);
            unregisterReceiver(mibCallbacksReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        prepareForFinish();
        super.onBackPressed();
    }

    @Override
    public void finish() {
        prepareForFinish();
        super.finish();
    }

    private void showVehicleConnectionView() {
        layoutCheckAndLock.setVisibility(View.GONE);
        vehicleConnectionView.setVisibility(View.VISIBLE);
    }

    private void showBLEChecksView() {
        layoutCheckAndLock.setVisibility(View.VISIBLE);
        vehicleConnectionView.setVisibility(View.GONE);
    }

    /**
     * Order of precedence: success, failure, then CONNECTING only when Bluetooth and GPS are both
     * on, else PERMISSION. Example: after a success, switching Bluetooth off and on still shows
     * SUCCESS.
     */
    private void onStateBleConnecting() {
        showVehicleConnectionView();

        if (commandSuccess) {
            vehicleConnectionView.setState(BLEVehicleConnectionView.State.SUCCESS);
        } else if (commandFailure) {
            vehicleConnectionView.setState(BLEVehicleConnectionView.State.FAILURE);
        } else if (isBluetoothEnabled() && isGPSEnabled()) {
            vehicleConnectionView.setState(BLEVehicleConnectionView.State.CONNECTING);
        } else {
            vehicleConnectionView.setState(BLEVehicleConnectionView.State.PERMISSION);
        }
    }

    /**
     * Brings back the connection view but keeps a recorded success or failure on screen.
     */
    private void onStateBlePermissions() {
        showVehicleConnectionView();

        if (commandSuccess || commandFailure) {
            return;
        }

        vehicleConnectionView.setState(BLEVehicleConnectionView.State.PERMISSION);
    }

    /**
     * The flag is set even after a success, but the screen then stays on the success state.
     */
    private void onStateCommandFailure() {
        commandFailure = true;

        if (commandSuccess) {
            return;
        }

        showVehicleConnectionView();
        vehicleConnectionView.setState(BLEVehicleConnectionView.State.FAILURE);
    }

    /**
     * Lock goes straight to completion. Unlock records the vehicle as unlocked and not closed with
     * BLE for this booking, then may ask for a start report. Any other pending action only sets
     * the flag.
     */
    private void onStateCommandSuccess() {
        commandSuccess = true;

        if (isPendingActionLock()) {
            onStateCompleted();
        } else if (isPendingActionUnlock()) {
            PreferenceHelper.getInstance().setBookingVehicleUnlocked(true, currentBooking.getId());
            PreferenceHelper.getInstance().setBookingClosedWithBLE(false, currentBooking.getId());
            showDamageReportsScreenIfNeeded("START_BOOKING");
        }
    }

    /**
     * For START_BOOKING with no report needed the flow completes here; for other types only the
     * decision is returned. The return value tells whether the reports screen was opened.
     */
    public boolean showDamageReportsScreenIfNeeded(String feedbackType) {
        boolean needsToShowDamageReportsScreen = shouldShowDamageReportsScreen(feedbackType);

        if (needsToShowDamageReportsScreen) {
            showDamageReportsScreen(Objects.equals("START_BOOKING", feedbackType));
        } else if (Objects.equals("START_BOOKING", feedbackType)) {
            onStateCompleted();
        }

        return needsToShowDamageReportsScreen;
    }

    /**
     * A lock on an IN_PROGRESS booking is recorded as closed with BLE and the activity finishes
     * with RESULT_OK. Every other case, such as a successful unlock, shows the success state and
     * stays open.
     */
    private void onStateCompleted() {
        if (isPendingActionLock() && Objects.equals(BookingStatus.IN_PROGRESS, currentBooking.getStatus())) {
            PreferenceHelper.getInstance().setBookingClosedWithBLE(true, currentBooking.getId());

            setResult(RESULT_OK);
            finish();
        } else {
            showVehicleConnectionView();
            vehicleConnectionView.setState(BLEVehicleConnectionView.State.SUCCESS);
        }
    }


    private void onStateVehicleReady() {
        // Broadcasts that arrive before the listener holds a vehicle are ignored.
        if (MIBGlobalListener.getInstance().getCurrentBookingVehicle() == null) {
            return;
        }

        vehicle = MIBGlobalListener.getInstance().getCurrentBookingVehicle();

        if (!(vehicle.getMibCommunicationState() == MIBVehicle.CommunicationState.CONNECTED
                || vehicle.getMibCommunicationState() == MIBVehicle.CommunicationState.IN_RANGE
                || vehicle.getMibCommunicationState() == MIBVehicle.CommunicationState.CONNECTING)) {
            // For any other communication state the scan is restarted, when the SDK is
            // initialized, and the flow waits for a later ready broadcast.
            try {
                if (MIBManager.getInstance().isInitialized()) {
                    MIBManager.getInstance().startBleScan();
                }
            } catch (MIBException e) {
                e.printStackTrace();
            }
            return;
        }

        if (isPendingActionLock()) {
            if (!didSendPendingCommand) {
                showBLEChecksView();
            }
            // Refreshed on every ready broadcast, even after the lock was sent, so the lock button
            // follows the latest fixed key state.
            updateBleChecksView();

        } else if (isPendingActionUnlock()) {
            if (!didSendPendingCommand) {
                unlockVehicle();
            }
        }
    }

    /**
     * Only the fixed key state is known; the six other checks stay UNKNOWN. DETECTED maps to OK,
     * NOT_DETECTED to NOT_OK and anything else to UNKNOWN.
     */
    private void updateBleChecksView() {
        VehicleInfo.VehicleStateCheckValue fixedKey = VehicleInfo.VehicleStateCheckValue.UNKNOWN;

        if (vehicle.getMibFixedKeyState() == MIBVehicle.FixedKeyState.DETECTED) {
            fixedKey = VehicleInfo.VehicleStateCheckValue.OK;
        } else if (vehicle.getMibFixedKeyState() == MIBVehicle.FixedKeyState.NOT_DETECTED) {
            fixedKey = VehicleInfo.VehicleStateCheckValue.NOT_OK;
        }

        VehicleInfo bleVehicle = new VehicleInfo(
                VehicleInfo.VehicleStateCheckValue.UNKNOWN, fixedKey,
                VehicleInfo.VehicleStateCheckValue.UNKNOWN,
                VehicleInfo.VehicleStateCheckValue.UNKNOWN,
                VehicleInfo.VehicleStateCheckValue.UNKNOWN,
                VehicleInfo.VehicleStateCheckValue.UNKNOWN,
                VehicleInfo.VehicleStateCheckValue.UNKNOWN
        );

        bleChecksView.updateVehicleInfo(bleVehicle, currentBooking.getVehicle().isElectric(), currentBooking.isVehicleScooter());
        // Only NOT_OK disables the button, so an UNKNOWN fixed key state still allows locking.
        boolean canLock = fixedKey != VehicleInfo.VehicleStateCheckValue.NOT_OK;
        btnLockAndFinish.setEnabled(canLock);
    }

    /**
     * With no vehicle, or no key time available, the failure state is shown and no command goes
     * out.
     */
    private boolean isKeyAvailable() {
        if (vehicle == null || !vehicle.isKeyTimeAvailable()) {
            onStateCommandFailure();
            return false;
        } else {
            return true;
        }
    }

    public void lockVehicleAction(View v) {
        if (isKeyAvailable()) {
            didSendPendingCommand = true;
            vehicle.lock();
            vehicleConnectionView.setConnectionText(getString(R.string.ble_locking));
            // Switches from the checks view back to the connection view; it shows CONNECTING
            // unless a result flag is already set.
            onStateBleConnecting();
        }
    }

    public void unlockVehicle() {
        if (isKeyAvailable()) {
            didSendPendingCommand = true;
            // Unlike lock, no state change follows here; the view moves on with the next callback
            // broadcast.
            vehicle.unlock();
            vehicleConnectionView.setConnectionText(getString(R.string.ble_unlocking));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            if (areAllPermissionGranted(grantResults)) {
                initObvoBex();
            } else {
                // On denial a dialog offers to ask again through requestForAllPermissions, while
                // the screen shows the permission state.
                showDialog(R.string.accept_authorizations, R.string.ok, this::requestForAllPermissions);
                onStateBlePermissions();
            }
        }
    }

    /**
     * An empty result array (an interrupted request) counts as not granted.
     */
    private boolean areAllPermissionGranted(int[] result) {
        // only if all permission are granted init the movin blue process
        boolean allGranted = result.length > 0;

        for (int granted : result) {
            // Only PERMISSION_DENIED counts as a refusal; the first one found ends the loop.
            if (granted == PackageManager.PERMISSION_DENIED) {

                allGranted = false;
                break;
            }
        }

        return allGranted;
    }

    private boolean shouldShowDamageReportsScreen(String feedbackType) {
        boolean isStartBooking = Objects.equals(feedbackType, "START_BOOKING");
        // True when the booking is IN_PROGRESS and its allowed actions permit this report type,
        // and either no feedback is stored for that type, or, for the end report, the vehicle was
        // unlocked but the booking not closed with BLE. Example: a start report with stored
        // feedback gives false.
        return BookingStatus.IN_PROGRESS.equals(currentBooking.getStatus())
            && currentBooking.getAllowedActions() != null
            && (isStartBooking
                ? currentBooking.getAllowedActions().isStartBookingReport()
                : currentBooking.getAllowedActions().isEndBookingReport())
            && (PreferenceHelper.getInstance().getFeedbackForBooking(currentBooking.getId(), feedbackType) == null
                || (!isStartBooking
                    && !PreferenceHelper.getInstance().isBookingClosedWithBLE(currentBooking.getId())
                    && PreferenceHelper.getInstance().isBookingVehicleUnlocked(currentBooking.getId())));
    }

    private void showDamageReportsScreen(boolean isStartBooking) {
        Intent intent = new Intent(this, DamageReportsActivity.class);
        intent.putExtra("bookingId", currentBooking.getId());
        // getAllowedActions is not null here because shouldShowDamageReportsScreen checked it
        // first.
        intent.putExtra("requiresVehiclePhotos", currentBooking.getAllowedActions().isDamageReportPhotos());
        intent.putExtra("isVehicleCommercial", currentBooking.getVehicle().isCommercial());
        intent.putExtra("vehicleId", currentBooking.getVehicle().getId());
        intent.putExtra("feedbackType", isStartBooking ? "START_BOOKING" : "END_BOOKING");

        startActivityForResult(intent, isStartBooking ? DAMAGE_REPORTS_START_INTENT_REQUEST_CODE : DAMAGE_REPORTS_END_INTENT_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful start report completes the flow; end report results and cancelled
        // reports leave the screen as it is.
        if (resultCode == RESULT_OK) {
            if (requestCode == DAMAGE_REPORTS_START_INTENT_REQUEST_CODE) {
                onStateCompleted();
            }
        }
    }

}
