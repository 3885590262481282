/*
 * Screen that runs a BLE virtual-key command for the booking in progress. onCreate reads the
 * requested action from the "pendingBookingAction" extra, and the first time the booking's vehicle
 * is reported in proximity the matching unlock or lock is sent once. onCommandRun updates the
 * stored booking flags, may open the start damage report, asks to authorize engine start, and
 * moves the connection view to SUCCESS or FAILURE. A receiver registered in onStart and removed in
 * onStop switches between PERMISSION and CONNECTING as Bluetooth or location change.
 * commandSuccess and commandFailure are sticky, so once set, later state refreshes keep showing
 * the result.
 */
package com.dalvirex.ble.vk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toolbar;

import com.selvivan.glide.R;
import com.selvivan.glide.activities.DamageReportsActivity;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.BookingStatus;
import com.selvivan.glide.utils.Log;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.views.BLEVehicleConnectionView;

import fr.pelderio.sop.vk.VirtualKey;

import java.util.Objects;

public class VKActivity extends BaseVKActivity {
    public static final String TAG = "Virtual Key";
    public static final int DAMAGE_REPORTS_START_INTENT_REQUEST_CODE = 32948;

    /**
     * Expected to be "unlock", "lock" or "finish". Null or any other value means no command is
     * sent automatically on proximity.
     */
    public String pendingAction;
    /**
     * Guards the automatic command so it is sent at most once per activity instance, even if the
     * car leaves range and returns.
     */
    public boolean didSendPendingCommand = false;
    public boolean commandSuccess = false;
    public boolean commandFailure = false;
    /**
     * Read once when the activity is constructed. The methods below use it and its vehicle without
     * null checks, so a booking must be in progress when this screen opens.
     */
    public Booking currentBooking = PreferenceHelper.getInstance().getBookingInProgress();

    public BLEVehicleConnectionView vehicleConnectionView;

    /**
     * Holds the last command reported by onCommandRun. It is set back to null once the
     * engine-authorization flow reaches success, so onEnterStartArea cannot report success twice.
     */
    public VirtualKey.Command lastSuccessfulCommand;

    /**
     * Static helper that lets the anonymous receiver below reach the private GPS check.
     */
    public static boolean isGpsEnabledFor(VKActivity activity) {
        return activity.isGPSEnabled();
    }

    public static Intent getIntent(final Context context) {
        Intent intent = new Intent(context, VKActivity.class);
        // NEW_TASK allows a non-activity context to start this screen, such as the notification's
        // PendingIntent in VKReceiver.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    /**
     * @return {@code true} if the bluetooth is on {@code false} otherwise
     */
    private boolean isBluetoothEnabled() {
        // Any exception while reading the adapter is treated the same as Bluetooth being off.
        try {

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @return {@code true} if the gps provider is enabled {@code false} otherwise
     */
    private boolean isGPSEnabled() {
        try {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The literal is the receiver of equals, so a null pendingAction simply gives false.
     */
    private boolean isPendingActionFinish() {
        return "finish".equals(pendingAction);
    }

    private boolean isPendingActionLock() {
        return "lock".equals(pendingAction);
    }

    private boolean isPendingActionUnlock() {
        return "unlock".equals(pendingAction);
    }

    /**
     * True only when the booking is IN_PROGRESS, its allowed actions permit a start report, and no
     * START_BOOKING feedback is stored yet for this booking id.
     */
    private boolean shouldShowStartDamageReportsScreen() {
        return BookingStatus.IN_PROGRESS.equals(currentBooking.getStatus()) &&
                currentBooking.getAllowedActions() != null &&
                currentBooking.getAllowedActions().isStartBookingReport() &&
                PreferenceHelper.getInstance().getFeedbackForBooking(currentBooking.getId(), "START_BOOKING") == null;
    }

    /**
     * The request code routes the result back to onActivityResult, which continues to
     * unlockEngineIfNeeded only on RESULT_OK.
     */
    private void showStartDamageReportsScreen() {
        Intent intent = new Intent(this, DamageReportsActivity.class);
        intent.putExtra("bookingId", currentBooking.getId());
        intent.putExtra("requiresVehiclePhotos", currentBooking.getAllowedActions().isDamageReportPhotos());
        intent.putExtra("isVehicleCommercial", currentBooking.getVehicle().isCommercial());
        intent.putExtra("vehicleId", currentBooking.getVehicle().getId());
        intent.putExtra("feedbackType", "START_BOOKING");
        startActivityForResult(intent, DAMAGE_REPORTS_START_INTENT_REQUEST_CODE);
    }

    /**
     * For an IN_PROGRESS booking, success is not shown here. It arrives later from onCommandRun
     * (if the car is already in the start area) or from onEnterStartArea after
     * AUTHORIZE_START_ENGINE. Any other booking status counts as done immediately.
     */
    private void unlockEngineIfNeeded() {
        if (BookingStatus.IN_PROGRESS.equals(currentBooking.getStatus())) {
            vehicleConnectionView.showHideProgress(false);
            vehicleConnectionView.setConnectionText("Please get in the vehicle and put your phone on the drop zone to unlock the engine and start driving.");
            authorizeStartEngine();
        } else {
            onStateSuccess();
        }
    }

    /**
     * Sends LOCK only after onCarInProximity has chosen a car. onCarInProximity calls this with a
     * null view.
     */
    public void lockCarAction(View view) {
        if (getCurrentCar() != null) {
            vehicleConnectionView.setConnectionText(getString(R.string.ble_locking));

            lock();
        }
    }

    public final BroadcastReceiver bluetoothAndLocationStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state extra defaults to -1 when absent, as on location broadcasts, which then
            // fall through to the provider check. Intermediate Bluetooth states such as turning on
            // or off change nothing.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                onStatePermissions();
            } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                onStateConnecting();
            } else if (intent.getAction() != null && intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                if (!isGpsEnabledFor(VKActivity.this)) {
                    onStatePermissions();
                } else {
                    onStateConnecting();
                }
            }
        }
    };

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled damage report leaves the screen in its current state without authorizing the
        // engine.
        if (resultCode == RESULT_OK) {
            if (requestCode == DAMAGE_REPORTS_START_INTENT_REQUEST_CODE) {
                unlockEngineIfNeeded();
            }
        }
    }

    @Override public void onCarInProximity(String deviceId, final String carId) {
        // Only the booking's own vehicle is picked, and only while no car is selected. Reports for
        // other car ids just log.
        if (getCurrentCar() == null && Objects.equals(carId, currentBooking.getVehicle().getId())) {
            setCurrentCar(deviceId);

            // After the car goes out of range and comes back, it is selected again, but the
            // pending command is not resent.
            if (!didSendPendingCommand) {
                didSendPendingCommand = true;
                if (isPendingActionUnlock()) {
                    unlockCarAction(null);
                } else if (isPendingActionLock() || isPendingActionFinish()) {
                    lockCarAction(null);
                }
            }
        }

        Log.d(TAG, "Car in proximity");
    }

    @Override public void onCarIsProvisioning(final String carId, final boolean provisioned) {
        super.onCarIsProvisioning(carId, provisioned);
        Log.d(TAG, "Car is provisioning");
    }

    @Override public void onCarNotInRange(final String deviceId, final String carId) {
        // Clearing the selection lets a later proximity report for the same car select it again.
        if (deviceId.equals(getCurrentCar())) {
            setCurrentCar(null);
        }

        Log.d(TAG, "Car not in range");
    }

    @Override public void onCommandFail(final String commandError) {
        // Any command error marks the screen as failed for good; later permission or connecting
        // refreshes keep FAILURE.
        onStateFailure();
    }

    @Override public void onCommandRun(final String deviceId, final VirtualKey.Command command) {
        // Recorded before branching so onEnterStartArea can see an AUTHORIZE_START_ENGINE that is
        // still waiting.
        lastSuccessfulCommand = command;

        // After unlocking, the booking is stored as unlocked and not closed by BLE. The start
        // damage report runs first when required; otherwise the flow goes straight to engine
        // authorization.
        if (command == VirtualKey.Command.UNLOCK_NO_START_ENGINE) {
            PreferenceHelper.getInstance().setBookingVehicleUnlocked(true, currentBooking.getId());
            PreferenceHelper.getInstance().setBookingClosedWithBLE(false, currentBooking.getId());

            if (shouldShowStartDamageReportsScreen()) {
                showStartDamageReportsScreen();
            } else {
                unlockEngineIfNeeded();
            }
        } else if (command == VirtualKey.Command.AUTHORIZE_START_ENGINE) {
            // If the car is not yet in the start area, success waits for onEnterStartArea.
            if (isInStartArea(getCurrentCar())) { // vehicle already in start area, stop the process
                onStateSuccess();
                lastSuccessfulCommand = null;
            }
        } else if (command == VirtualKey.Command.TRUNK) {
            PreferenceHelper.getInstance().setBookingVehicleUnlocked(true, currentBooking.getId());
            PreferenceHelper.getInstance().setBookingClosedWithBLE(false, currentBooking.getId());
        } else if (command == VirtualKey.Command.LOCK) {
            PreferenceHelper.getInstance().setBookingClosedWithBLE(true, currentBooking.getId());

            // For "finish", a successful lock closes the screen and returns RESULT_OK to the
            // caller instead of showing success.
            if (isPendingActionFinish()) {
                setResult(RESULT_OK);
                finish();
            } else {
                onStateSuccess();
            }
        }
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_virtual_key);

        // Must be read before the success text is chosen below and before any proximity callback
        // uses it.
        pendingAction = getIntent().getStringExtra("pendingBookingAction");

        setActionBar((Toolbar) this.findViewById(R.id.toolbar));

        // Called a second time because the call in the base onCreate ran before this toolbar was
        // set as the action bar.
        setUpActionBar();

        View leftIcon = this.findViewById(R.id.btn_back);
        leftIcon.setVisibility(View.VISIBLE);
        leftIcon.setOnClickListener(view -> onBackPressed());

        vehicleConnectionView = this.findViewById(R.id.view_vehicle_connection);
        vehicleConnectionView.setVehicle(currentBooking.getVehicle());
        vehicleConnectionView.setOkButtonOnClickListener(v -> finish());
        vehicleConnectionView.setSuccessSubtitleText(null);

        // Only "unlock" gets the unlock text; "lock", "finish" or no action all show the lock
        // text.
        if (isPendingActionUnlock()) {
            vehicleConnectionView.setSuccessText(getString(R.string.ble_vehicle_unlock_success));
        } else {
            vehicleConnectionView.setSuccessText(getString(R.string.ble_vehicle_lock_success));
        }

        onStateConnecting();
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override public void onEnterStartArea(String deviceId, String carId) {
        super.onEnterStartArea(deviceId, carId);

        Log.d(TAG, "Did enter start area");

        if (lastSuccessfulCommand == VirtualKey.Command.AUTHORIZE_START_ENGINE) {
            onStateSuccess();
            lastSuccessfulCommand = null;
        }
    }

    @Override public void onLeavingStartArea(String deviceId, String carId) {
        super.onLeavingStartArea(deviceId, carId);
        Log.d(TAG, "Did leave start area");
    }

    @Override public void onStart() {
        super.onStart();

        // Shows PERMISSION right away, because the receiver below only reacts to later changes.
        if (!isBluetoothEnabled() || !isGPSEnabled()) {
            onStatePermissions();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Paired with unregisterReceiver in onStop, so the receiver is active only while the
        // screen is started.
        registerReceiver(bluetoothAndLocationStateChangedReceiver, intentFilter);
    }

    /**
     * Priority order is success, then failure, then missing Bluetooth or GPS, then connecting. For
     * example, after a failed command, turning Bluetooth back on calls this method but the view
     * stays on FAILURE.
     */
    public void onStateConnecting() {
        if (commandSuccess) {
            vehicleConnectionView.setState(BLEVehicleConnectionView.State.SUCCESS);
        } else if (commandFailure) {
            vehicleConnectionView.setState(BLEVehicleConnectionView.State.FAILURE);
        } else if (!isBluetoothEnabled() || !isGPSEnabled()) {
            vehicleConnectionView.setState(BLEVehicleConnectionView.State.PERMISSION);
        } else {
            vehicleConnectionView.setState(BLEVehicleConnectionView.State.CONNECTING);
        }
    }

    public void onStateFailure() {
        commandFailure = true;
        vehicleConnectionView.setState(BLEVehicleConnectionView.State.FAILURE);
    }

    public void onStatePermissions() {
        // Never replaces a result that is already shown.
        if (!commandSuccess && !commandFailure) {
            vehicleConnectionView.setState(BLEVehicleConnectionView.State.PERMISSION);
        }
    }

    public void onStateSuccess() {
        commandSuccess = true;
        vehicleConnectionView.setState(BLEVehicleConnectionView.State.SUCCESS);
    }

    @Override public void onStop() {
        unregisterReceiver(bluetoothAndLocationStateChangedReceiver);
        super.onStop();
    }

    /**
     * Like lockCarAction, this does nothing until a car is selected; it sends
     * UNLOCK_NO_START_ENGINE and leaves engine authorization to onCommandRun.
     */
    public void unlockCarAction(View view) {
        if (getCurrentCar() != null) {
            vehicleConnectionView.setConnectionText(getString(R.string.ble_unlocking));

            unlockNoStartEngine();
        }
    }
}
