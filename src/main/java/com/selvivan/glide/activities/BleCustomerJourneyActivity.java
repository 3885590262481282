/*
 * Runs a Bluetooth Low Energy session with the booked vehicle to lock or unlock it. It first
 * checks location permission, location services and Bluetooth, then scans for the device id stored
 * in the booking's Bluetooth token and binds BluetoothLeService. Connection progress arrives as
 * broadcasts in gattUpdateReceiver, which stores the vehicle's status byte arrays; each status-1
 * update calls gotoNextBleCommand to run pendingCommand once the data are complete. A command
 * method either writes to the vehicle at once when connected, or stores itself in pendingCommand
 * and starts a scan so that it runs again after connecting. Steps are spaced with main-thread
 * delays, results are saved through PreferenceHelper, and progress is shown by switching between
 * the connection, error, enable-Bluetooth/GPS and success layouts.
 */
package com.selvivan.glide.activities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selvivan.glide.R;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.booking.BluetoothInfo;
import com.selvivan.glide.models.booking.BluetoothToken;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.BookingStatus;
import com.selvivan.glide.utils.Log;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.utils.analytics.TrackingUtils;
import com.selvivan.glide.utils.notifications.NotificationsUtils;
import com.selvivan.glide.views.BLEChecksView;
import com.dalvirex.ble.BleConstants;
import com.dalvirex.ble.BleScanner;
import com.dalvirex.ble.BleTools;
import com.dalvirex.ble.BluetoothLeService;
import com.dalvirex.ble.Command;
import com.dalvirex.ble.VehicleInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Subclasses supply the layout through setContentView, which must contain every view id looked up
 * there, and decide what successNextAction does.
 */
public abstract class BleCustomerJourneyActivity extends BaseAppCompatActivity implements BleScanner.BleScanListener {

    /**
     * The values pendingCommand can hold; gotoNextBleCommand maps each one back to the method that
     * queued it.
     */
    public enum BLE_COMMAND {
        OPEN_IMMOBILIZER, CLOSE_IMMOBILIZER, OPEN_DOORS, CLOSE_DOORS, UNLOCK_SCOOTER, CHECK_VEHICLE_INFO
    }

    public enum BLE_RESULT_REASON {
        SUCCESS_NEW_CONNECTION, SUCCESS_ALREADY_CONNECTED, FAILURE_DISCOVERY, FAILURE_AUTHENTICATION, FAILURE_GET_INFO
    }

    public static final String BLE_CUSTOMER_JOURNEY_ACTIVITY_TAG = "BleCustomerJourneyActivity";

    /**
     * Used both when requesting permissions and to recognise the answer in
     * onRequestPermissionsResult.
     */
    public static final int PERMISSION_REQUEST_CODE = 255;
    /**
     * Matched in onActivityResult so that a completed damage report resumes the unlock sequence.
     */
    public static final int DAMAGE_REPORTS_START_INTENT_REQUEST_CODE = 533;
    /**
     * Boolean intent extra; when true, isLockOnlyFlow treats the screen as lock-only even if the
     * booking is not COMPLETED.
     */
    public static final String ARG_IS_LOCK_ONLY = "lock_only";

    /**
     * Starts at 1 for the first try; retryAction increments it and getTrackingBundle reports it
     * while the connecting layout is visible.
     */
    public int connectionAttempts = 1;
    public View layoutConnection;
    public View layoutError;
    public View layoutEnableBleGPS;
    public View layoutSuccess;
    public View secondaryView;
    public View layoutSuccessCompletedBooking;

    public TextView tvEnableBleGPS;
    public ImageView ivHourglass;
    public ImageView ivSuccess;
    public ImageView ivGPS;
    public ImageView ivBluetooth;
    public ImageView ivPlus;
    public Button btnLockAndFinish;
    public BLEChecksView bleChecksView;

    public BluetoothLeService bluetoothLeService;
    /**
     * Set true only by the ACTION_INIT_READY broadcast and cleared by
     * disconnectBLEConnectionToVehicle and onConnectionFailed; every command method branches on it
     * to decide between writing now and scanning first.
     */
    public boolean bleConnectedToVehicle;
    /**
     * Kept after the first detection, so later calls to startBleScan reconnect to this device
     * without scanning again.
     */
    public BluetoothDevice bleDevice;
    public boolean isBleServiceBound = false;
    /**
     * Raw payloads copied from broadcasts; isVehicleInfoReady judges whether they are complete and
     * VehicleInfo interprets them. Disconnecting does not clear them, so they keep their last
     * values until new broadcasts replace them.
     */
    public byte[] status1Data, cardMonitoringData, drivingInformationData, gpsData;
    public Booking booking;
    /**
     * At most one command waits at a time; each command method clears it on entry and sets it
     * again only when it has to scan first.
     */
    public BLE_COMMAND pendingCommand;
    public ServiceConnection serviceConnection;
    /**
     * Set by closeDoors and not reset in this class; once true, the checkBleStatusForClosing
     * polling loop ends.
     */
    public boolean closeRequested = false;

    private void animateHourglass(boolean isAnimating) {
        // The cast requires the hourglass image to hold an AnimationDrawable.
        final AnimationDrawable hourglassAnim = (AnimationDrawable) ivHourglass.getDrawable();
        if (isAnimating)
            hourglassAnim.start();
        else
            hourglassAnim.stop();
    }

    /**
     * Last step of the lock chain: closeDoors writes the central lock close and posts this method
     * one second later.
     */
    private void bleCloseImmobilizer() {
        pendingCommand = null;
        if (bleConnectedToVehicle) {
            writeCommand(Command.IMMOBILIZER_LOCK);
            // The end snapshot marks immobilizer and doors as locked from the command just sent,
            // not from a status read back from the vehicle.
            PreferenceHelper.getInstance().setBookingClosedWithBLE(true, booking.getId());
            VehicleInfo vehicleInfo = new VehicleInfo(status1Data, cardMonitoringData, drivingInformationData, gpsData);
            BluetoothInfo bluetoothInfo = new BluetoothInfo(vehicleInfo);
            bluetoothInfo.setLockedImmobilizer(true);
            bluetoothInfo.setLockedDoors(true);
            booking.setBluetoothInfoEnd(bluetoothInfo);
            PreferenceHelper.getInstance().setBookingInProgress(booking);

            // onLockSuccess disconnects the service, so it runs one second after the write rather
            // than straight away.
            postDelayedSeconds(this::onLockSuccess, 1);
        } else {
            // Re-queued so that gotoNextBleCommand calls this method again once the reconnect
            // delivers complete data.
            pendingCommand = BLE_COMMAND.CLOSE_IMMOBILIZER;
            startBleScan();
        }
    }

    /**
     * Polls once per second while connected, refreshing the checks view and the lock button. It
     * stops once closeRequested is set, the screen is destroyed or a command other than
     * CHECK_VEHICLE_INFO is queued. If disconnected, it queues CHECK_VEHICLE_INFO and rescans,
     * which comes back here through gotoNextBleCommand.
     */
    private void checkBleStatusForClosing() {
        if (closeRequested || isDestroyed())
            return;
        if (pendingCommand != null && BLE_COMMAND.CHECK_VEHICLE_INFO != pendingCommand)
            return;
        // Cleared before the connection check; the disconnected branch sets it back to
        // CHECK_VEHICLE_INFO.
        pendingCommand = null;
        if (!bleConnectedToVehicle) {
            pendingCommand = BLE_COMMAND.CHECK_VEHICLE_INFO;
            startBleScan();
        } else {
            if (isVehicleInfoReady()) {
                VehicleInfo vehicleInfo = new VehicleInfo(status1Data, cardMonitoringData, drivingInformationData, gpsData);
                bleChecksView.updateVehicleInfo(vehicleInfo, booking.getVehicle().isElectric(), booking.isVehicleScooter());
            } else {
                // Incomplete data shows the error layout, yet the loop still reschedules below, so
                // the view refreshes again when data arrive.
                onConnectionFailed();
            }
            // The lock button follows isReadyToLock every second, for example turning off again if
            // a door is reopened.
            btnLockAndFinish.setEnabled(isReadyToLock());
            postDelayedSeconds(this::checkBleStatusForClosing, 1);
        }
    }

    /**
     * Returns true only when fine location is granted, location services are on and Bluetooth is
     * on. When permission is missing it asks for it and waits for onRequestPermissionsResult; when
     * location services are off, or Bluetooth is off with location on, it posts startBleScan again
     * after one second, so the screen keeps polling until the user enables them.
     */
    private boolean checkBluetoothAndGPS() {
        layoutConnection.setVisibility(View.VISIBLE);
        layoutError.setVisibility(View.GONE);
        final boolean isBleEnabled = isBluetoothEnabled();
        boolean isGpsEnabled = false;
        final StringBuilder enableBleGpsText = new StringBuilder();

        // requestPermissionsIfNeeded returns true only when nothing is missing; otherwise the
        // request is already launched and isGpsEnabled stays false.
        if (requestPermissionsIfNeeded(new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
            if (!BleTools.isLocationServicesAvailable(this))
                postDelayedSeconds(this::startBleScan, 1);
            else {
                isGpsEnabled = true;
            }
        }
        if (!isBleEnabled) {
            if (isGpsEnabled) {
                postDelayedSeconds(this::startBleScan, 1);
            }
            enableBleGpsText.append(getString(R.string.enable_bluetooth));
        }

        // With both off the message is the Bluetooth string, a newline, then the GPS string; with
        // one off only that string appears.
        if (!isGpsEnabled) {
            if (!isBleEnabled)
                enableBleGpsText.append("\n");
            enableBleGpsText.append(getString(R.string.enable_gps));
        }

        if (isGpsEnabled && isBleEnabled) { //All good, show loading
            ivHourglass.setVisibility(View.VISIBLE);
            animateHourglass(true);
            layoutEnableBleGPS.setVisibility(View.GONE);
        } else {
            ivHourglass.setVisibility(View.GONE);
            animateHourglass(false);
            // The screen view is tracked only when the layout first becomes visible, so the
            // one-second retries do not log it again each time.
            if (layoutEnableBleGPS.getVisibility() != View.VISIBLE) {
                layoutEnableBleGPS.setVisibility(View.VISIBLE);
                TrackingUtils.trackScreenView(getTrackingBundle());
            }
            ivGPS.setVisibility(isGpsEnabled ? View.GONE : View.VISIBLE);
            ivBluetooth.setVisibility(isBleEnabled ? View.GONE : View.VISIBLE);
            // The plus sign sits between the two icons and is shown only when both GPS and
            // Bluetooth are missing.
            ivPlus.setVisibility(!isGpsEnabled && !isBleEnabled ? View.VISIBLE : View.GONE);
            tvEnableBleGPS.setText(enableBleGpsText);
        }
        return isGpsEnabled && isBleEnabled;
    }

    /**
     * Registered in onCreate, unregistered by disconnectBLEConnectionToVehicle and registered
     * again in onDeviceDetected before each bind.
     */
    public final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // bleUpdatesEnabled is cleared by onLockSuccess and onUnlockSuccess, so the disconnect
            // they trigger is not reported as a failure.
            if (bleUpdatesEnabled && BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Any adapter state other than these two values is treated as a lost connection.
                if (12 != state && 11 != state)
                    onConnectionFailed();
            } else if (bleUpdatesEnabled && "com.rci.glide.ACTION_GATT_DISCONNECTED".equals(action)) {
                onConnectionFailed();
            } else if ("com.rci.glide.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                if (bluetoothLeService != null) {
                    bluetoothLeService.initializeIndications();
                }
            } else if ("com.rci.glide.ACTION_INDICATIONS_INITIALIZED".equals(action)) {
                if (bluetoothLeService != null) {
                    bluetoothLeService.startAuthentication();
                }
            } else if ("com.rci.glide.ACTION_INIT_READY".equals(action)) {
                bleConnectedToVehicle = true;
            } else if ("com.rci.glide.ACTION_STATUS_1_AVAILABLE".equals(action)) {
                // Only a status-1 update advances the command flow; the other payloads are just
                // stored, so gotoNextBleCommand retries until they have arrived too.
                status1Data = intent.getByteArrayExtra("com.rci.glide.EXTRA_DATA");
                // Milliseconds since the epoch of the latest status-1 update.
                lastBLEConnectionSuccessTimestamp = new Date().getTime();
                gotoNextBleCommand();
            } else if ("com.rci.glide.ACTION_DRIVING_INFORMATION_AVAILABLE".equals(action)) {
                drivingInformationData = intent.getByteArrayExtra("com.rci.glide.EXTRA_DATA");
            } else if ("com.rci.glide.ACTION_CARD_MONITORING_AVAILABLE".equals(action)) {
                cardMonitoringData = intent.getByteArrayExtra("com.rci.glide.EXTRA_DATA");
            } else if ("com.rci.glide.ACTION_GPS_AVAILABLE".equals(action)) {
                gpsData = intent.getByteArrayExtra("com.rci.glide.EXTRA_DATA");
            } else if ("com.rci.glide.ACTION_DEBUG_AVAILABLE".equals(action)) {
                byte[] data = intent.getByteArrayExtra("com.rci.glide.EXTRA_DATA");
                // Java bytes are signed, so only first bytes 0x01 to 0x7F count as an error; 0x80
                // to 0xFF are negative and are ignored.
                if(bleUpdatesEnabled && data[0] > 0)
                    onConnectionFailed();
            }
        }
    };

    private boolean isImmobilizeUnlocked() {
        //Immobilizer status byte: 0x02 means unlocked
        return status1Data != null && status1Data[2] == 0x02;
    }

    /**
     * Every vehicle needs status-1 data with a non-zero byte; cars also need non-empty driving
     * data and card-monitoring data containing a non-zero byte. GPS data is not checked. For a
     * car, status1 {0,1}, driving {0} and card {0,0} give false, while card {0,5} gives true.
     */
    private boolean isVehicleInfoReady() {
        if (status1Data == null) {
            return false;
        } else {
            boolean isStatus1Ready = false;
            for (byte b : status1Data) {
                if (b != 0x00) {
                    isStatus1Ready = true;
                    break;
                }
            }
            if (booking.isVehicleScooter()) {
                return isStatus1Ready;
            } else {
                if (isStatus1Ready && drivingInformationData != null && drivingInformationData.length > 0) {
                    if (cardMonitoringData != null && cardMonitoringData.length > 0) {
                        for (byte b : cardMonitoringData) {
                            if (b != 0x00)
                                return true;
                        }
                    }
                }
                return false;
            }
        }
    }

    /**
     * Runs once the bound service has initialized; without a token saved for this booking no
     * connect is made and no error is shown, so the screen stays on the connecting layout.
     */
    private void onServiceConnected() {
        PreferenceHelper prefHelper = PreferenceHelper.getInstance();
        BluetoothToken bluetoothToken = prefHelper.getBluetoothTokenForBooking(booking.getId());
        if (bluetoothToken != null) {
            getBluetoothLeService().connect(bleDevice, bluetoothToken.getSessionKey(), bluetoothToken.getToken());
        }
    }

    /**
     * Clears bleUpdatesEnabled before disconnecting so the resulting broadcasts do not show the
     * error layout. All four layouts are hidden first; a status other than COMPLETED or
     * IN_PROGRESS leaves them all hidden.
     */
    private void onUnlockSuccess() {
        bleUpdatesEnabled = false;
        disconnectBLEConnectionToVehicle();
        layoutConnection.setVisibility(View.GONE);
        layoutError.setVisibility(View.GONE);
        layoutSuccess.setVisibility(View.GONE);
        layoutSuccessCompletedBooking.setVisibility(View.GONE);
        if (BookingStatus.COMPLETED == booking.getStatus()) {
            animateSuccess(false);
            layoutSuccessCompletedBooking.setVisibility(View.VISIBLE);
        } else if (BookingStatus.IN_PROGRESS == booking.getStatus()) {
            if (booking.isVehicleScooter()) {
                // Scooters skip the success layout and go straight to the subclass's next step.
                successNextAction(null);
            } else {
                layoutSuccess.setVisibility(View.VISIBLE);
                animateSuccess(true);
                TrackingUtils.trackScreenView(getTrackingBundle());
            }
        }
        TrackingUtils.trackUnlockVehicleBLEEvent(booking,true);
    }

    /**
     * Shows the report once per booking: a START_BOOKING feedback already saved for this booking
     * suppresses it, as does a null set of allowed actions.
     */
    private boolean shouldShowDamageReportsScreen() {
        return BookingStatus.IN_PROGRESS == booking.getStatus()
                && booking.getAllowedActions() != null
                && booking.getAllowedActions().isStartBookingReport()
                && PreferenceHelper.getInstance().getFeedbackForBooking(booking.getId(), "START_BOOKING") == null;
    }

    private void showDamageReportsScreen() {
        Intent damageReportsIntent;

        if (booking.isVehicleScooter()) {
            damageReportsIntent = new Intent(BleCustomerJourneyActivity.this, DamageScooterActivity.class);
        } else {
            damageReportsIntent = new Intent(BleCustomerJourneyActivity.this, DamageReportsActivity.class);
            // getAllowedActions is non-null here because this method is only reached after
            // shouldShowDamageReportsScreen has checked it.
            damageReportsIntent.putExtra("requiresVehiclePhotos", booking.getAllowedActions().isDamageReportPhotos());
            damageReportsIntent.putExtra("isVehicleCommercial", booking.getVehicle().isCommercial());
        }

        damageReportsIntent.putExtra("bookingId", booking.getId());
        damageReportsIntent.putExtra("vehicleId", booking.getVehicle().getId());
        damageReportsIntent.putExtra("feedbackType", "START_BOOKING");

        // The result returns through onActivityResult with this request code, which resumes the
        // unlock.
        startActivityForResult(damageReportsIntent, DAMAGE_REPORTS_START_INTENT_REQUEST_CODE);
    }

    private boolean showDamageReportsScreenIfNeeded() {
        boolean isDisplayingDamageReports = false;

        if (shouldShowDamageReportsScreen()) {
            showDamageReportsScreen();
            isDisplayingDamageReports = true;
        }

        return isDisplayingDamageReports;
    }

    /**
     * Does nothing when no service is bound or the command is null; callers still go on to save
     * unlocked or locked state.
     */
    private void writeCommand(Command command) {
        if (bluetoothLeService != null && command != null)
            bluetoothLeService.writeCommand(command.toByteArray());
    }

    @Override
    public void onBackPressed() {
        // Disconnecting before leaving the screen releases the service binding.
        disconnectBLEConnectionToVehicle();
        super.onBackPressed();
    }

    /**
     * Called with a null view by the scooter and CHECK_VEHICLE_INFO paths as well as from button
     * clicks.
     */
    public abstract void successNextAction(View v);

    public void cancelAction(View v) {
        finish();
    }

    /**
     * Can be called any number of times: unregisterReceiver throws when the receiver is not
     * registered, which the empty catch absorbs, and the other steps check their own state. The
     * receiver is removed first so broadcasts caused by the disconnect are not handled.
     */
    private void disconnectBLEConnectionToVehicle() {
        try {
            unregisterReceiver(gattUpdateReceiver);
        } catch (Exception e) {
        }
        bleConnectedToVehicle = false;
        if (bluetoothLeService != null) {
            bluetoothLeService.disconnect();
            // With the service nulled, writeCommand becomes a no-op until the next bind.
            bluetoothLeService = null;
        }
        if (isBleServiceBound) {
            isBleServiceBound = false;
            unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * Waits for complete vehicle data: while data are incomplete and a command is queued it
     * re-checks every second, with no limit on attempts. When nothing is queued the connection
     * simply idles.
     */
    private void gotoNextBleCommand() {
        if (!isVehicleInfoReady()) {
            if (pendingCommand != null) {
                postDelayedSeconds(this::gotoNextBleCommand, 1);
            }
            return;
        }

        if (pendingCommand == null)
            return;
        switch (pendingCommand) {
            case OPEN_IMMOBILIZER:
                openImmobilizer();
                break;
            case CLOSE_IMMOBILIZER:
                bleCloseImmobilizer();
                break;
            case OPEN_DOORS:
                openDoors();
                break;
            case CLOSE_DOORS:
                closeDoors();
                break;
            case UNLOCK_SCOOTER:
                unlockScooter();
                break;
            case CHECK_VEHICLE_INFO:
                // A zero delay still defers the step to a later pass of the main looper, after the
                // current broadcast has been handled.
                postDelayedSeconds(() -> {
                    layoutConnection.setVisibility(View.GONE);
                    layoutError.setVisibility(View.GONE);
                    layoutSuccessCompletedBooking.setVisibility(View.GONE);
                    // In the lock-only flow a vehicle already ready to lock is locked at once;
                    // otherwise the success screen is shown and polling starts so the user can
                    // complete the checks.
                    if (isLockOnlyFlow() && isReadyToLock()) {
                        layoutConnection.setVisibility(View.VISIBLE);
                        closeDoors();
                    } else {
                        if (booking.isVehicleScooter()) {
                            successNextAction(null);
                        } else {
                            layoutSuccess.setVisibility(View.VISIBLE);
                            TrackingUtils.trackScreenView(getTrackingBundle());
                            animateSuccess(true);
                        }
                        checkBleStatusForClosing();
                    }
                }, 0);
                break;
        }
    }

    private void initServiceConnection() {
        // A fresh connection object is built for each bind because
        // disconnectBLEConnectionToVehicle sets the previous one to null after unbinding.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
                if (!bluetoothLeService.initialize()) {
                    Log.e(BLE_CUSTOMER_JOURNEY_ACTIVITY_TAG, "Unable to initialize Bluetooth");
                    // A service that fails to initialize is unbound and the error layout is shown.
                    disconnectBLEConnectionToVehicle();
                    onConnectionFailed();
                } else {
                    BleCustomerJourneyActivity.this.onServiceConnected();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                disconnectBLEConnectionToVehicle();
            }
        };
    }

    private boolean isBluetoothEnabled() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null
                && bluetoothAdapter.isEnabled();
    }

    /**
     * True only for an electric vehicle whose booking end parking reports a plugged check; any
     * missing link in the chain gives false.
     */
    public boolean isChargerPlugged() {
        return booking.getVehicle() != null
                && booking.getVehicle().isElectric()
                && booking.getEnd() != null
                && booking.getEnd().getParking() != null
                && booking.getEnd().getParking().getPluggedCheck();
    }

    /**
     * A COMPLETED booking always counts as lock-only; otherwise the ARG_IS_LOCK_ONLY extra
     * decides.
     */
    public boolean isLockOnlyFlow() {
        return BookingStatus.COMPLETED == booking.getStatus()
                || getIntent().getBooleanExtra(ARG_IS_LOCK_ONLY, false);
    }

    /**
     * Requires complete data, engine off and doors closed; scooters also need the handlebar down
     * and the helmet in, cars need key and both cards in, plus the charger adapter in when
     * isChargerPlugged is true. For example, a car with engine off, doors closed and card 2 out is
     * not ready.
     */
    public boolean isReadyToLock() {
        if (isVehicleInfoReady()) {
            VehicleInfo vehicleInfo = new VehicleInfo(status1Data, cardMonitoringData, drivingInformationData, gpsData);
            boolean isReady = !vehicleInfo.isEngineOn() && !vehicleInfo.areDoorsOpen();
            if (isReady) {
                if (booking.isVehicleScooter())
                    isReady = !vehicleInfo.isHandlebarUp() && !vehicleInfo.isHelmetOut();
                else {
                    isReady = !vehicleInfo.isKeyOut() && !vehicleInfo.isCard1Out() && !vehicleInfo.isCard2Out();
                    if (isReady && isChargerPlugged())
                        isReady = !vehicleInfo.isChargerAdapterOut();
                }
            }
            return isReady;
        }
        return false;
    }

    /**
     * Lock-only shows the completed screen; an IN_PROGRESS booking moves to
     * FinalizeBookingActivity, schedules a finish reminder and closes this screen. Any other
     * status leaves all layouts hidden.
     */
    public void onLockSuccess() {
        bleUpdatesEnabled = false;
        disconnectBLEConnectionToVehicle();
        layoutConnection.setVisibility(View.GONE);
        layoutError.setVisibility(View.GONE);
        layoutSuccess.setVisibility(View.GONE);
        layoutSuccessCompletedBooking.setVisibility(View.GONE);
        if (isLockOnlyFlow()) {
            animateSuccess(false);
            layoutSuccessCompletedBooking.setVisibility(View.VISIBLE);
        } else {
            if (BookingStatus.IN_PROGRESS == booking.getStatus()) {
                startActivity(new Intent(this, FinalizeBookingActivity.class));

                NotificationsUtils.scheduleFinishBookingReminderNotification(this, booking.getId());
                finish();
            }
        }
        TrackingUtils.trackLockVehicleBLEEvent(booking,true);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a current booking the activity finishes before registering the receiver; the
        // later unregister in onDestroy is absorbed by the empty catch.
        booking = SessionData.getInstance().getCurrentBooking();
        if (booking == null) {
            finish();
            return;
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, gattUpdateReceiver, BleConstants.makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        disconnectBLEConnectionToVehicle();
        super.onDestroy();
    }

    /**
     * The location permission was granted, so the scan starts again, and checkBluetoothAndGPS now
     * passes the permission step.
     */
    public void onPermissionsGranted() {
        startBleScan();
    }

    /**
     * Denial stops the hourglass and leaves the enable-Bluetooth/GPS prompt showing; no retry is
     * posted.
     */
    public void onPermissionsDenied() {
        ivHourglass.setVisibility(View.GONE);
        layoutEnableBleGPS.setVisibility(View.VISIBLE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array, as when the request is interrupted, calls neither handler.
            if (grantResults.length > 0) {
                boolean allGranted = true;
                for (int grantResult : grantResults) {
                    // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so any negative result
                    // marks the request as denied.
                    if (grantResult < PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
                if (allGranted) {
                    onPermissionsGranted();
                } else {
                    onPermissionsDenied();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK continues; a cancelled report leaves the screen as it is. For cars, a
        // queued OPEN_IMMOBILIZER runs when the next status-1 broadcast reaches
        // gotoNextBleCommand; no scan is started here.
        if (Activity.RESULT_OK == resultCode && requestCode == DAMAGE_REPORTS_START_INTENT_REQUEST_CODE) {
            if (booking.isVehicleScooter()) {
                onUnlockSuccess();
            } else {
                if (bleConnectedToVehicle) {
                    openImmobilizer();
                } else {
                    pendingCommand = BLE_COMMAND.OPEN_IMMOBILIZER;
                }
            }
        }
    }

    @Override
    public void onDeviceDetected(BluetoothDevice device) {
        // getName can return null for a device without a name.
        Log.d("device detected", device.getName());
        // Tears down any earlier connection, which also unregisters the receiver, hence the
        // registration on the next line.
        disconnectBLEConnectionToVehicle();
        ContextCompat.registerReceiver(this, gattUpdateReceiver, BleConstants.makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        bleDevice = device;
        Intent gattServiceIntent = new Intent(BleCustomerJourneyActivity.this, BluetoothLeService.class);
        initServiceConnection();
        // The flow continues in the ServiceConnection created above, whose onServiceConnected
        // initializes the service and connects with the booking's token.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        isBleServiceBound = true;
    }

    @Override
    public void onScanFailed() {
        Log.d("device scan failed", "---");
        onConnectionFailed();
    }

    /**
     * Saves the start snapshot only once per booking. For IN_PROGRESS the immobilizer opens one
     * second later unless the damage report opens, in which case onActivityResult continues;
     * short-circuit evaluation means the report check runs only for IN_PROGRESS. COMPLETED goes
     * straight to onUnlockSuccess.
     */
    public void openDoors() {
        pendingCommand = null;
        if (!bleConnectedToVehicle) {
            pendingCommand = BLE_COMMAND.OPEN_DOORS;
            startBleScan();
        } else {
            if (booking.getBluetoothInfoStart() == null && isVehicleInfoReady()) {
                VehicleInfo vehicleInfo = new VehicleInfo(status1Data, cardMonitoringData, drivingInformationData, gpsData);
                booking.setBluetoothInfoStart(new BluetoothInfo(vehicleInfo));
                PreferenceHelper.getInstance().setBookingInProgress(booking);
            }

            writeCommand(Command.CENTRAL_LOCK_OPEN);
            PreferenceHelper.getInstance().setBookingVehicleUnlocked(true, booking.getId());
            PreferenceHelper.getInstance().setBookingClosedWithBLE(false, booking.getId());
            if (BookingStatus.IN_PROGRESS == booking.getStatus() && !showDamageReportsScreenIfNeeded()) {
                postDelayedSeconds(this::openImmobilizer, 1);
            } else if (BookingStatus.COMPLETED == booking.getStatus()){
                postDelayedSeconds(this::onUnlockSuccess, 1);
            }
        }
    }

    /**
     * Setting closeRequested first stops the polling loop. The chain is central lock close, one
     * second, then bleCloseImmobilizer, one more second, then onLockSuccess.
     */
    public void closeDoors() {
        closeRequested = true;
        pendingCommand = null;
        if (!bleConnectedToVehicle) {
            pendingCommand = BLE_COMMAND.CLOSE_DOORS;
            startBleScan();
        } else {
            writeCommand(Command.CENTRAL_LOCK_CLOSE);
            postDelayedSeconds(this::bleCloseImmobilizer, 1);
        }
    }

    /**
     * After the unlock write it waits two seconds; if status-1 by then shows the immobilizer
     * unlocked, it succeeds, otherwise it writes the unlock again and calls onUnlockSuccess two
     * seconds later in every case, about four seconds in all.
     */
    public void openImmobilizer() {
        pendingCommand = null;
        if (!bleConnectedToVehicle) {
            pendingCommand = BLE_COMMAND.OPEN_IMMOBILIZER;
            startBleScan();
        } else {
            if (booking.getBluetoothInfoStart() == null && isVehicleInfoReady()) {
                VehicleInfo vehicleInfo = new VehicleInfo(status1Data, cardMonitoringData, drivingInformationData, gpsData);
                booking.setBluetoothInfoStart(new BluetoothInfo(vehicleInfo));
                PreferenceHelper.getInstance().setBookingInProgress(booking);
            }
            writeCommand(Command.IMMOBILIZER_UNLOCK);
            PreferenceHelper.getInstance().setBookingVehicleUnlocked(true, booking.getId());
            PreferenceHelper.getInstance().setBookingClosedWithBLE(false, booking.getId());
            //If the immobilizer is still locked after a delay, send the unlock command again
            postDelayedSeconds(() -> {
                        // status1Data may have been refreshed by broadcasts during the two-second
                        // wait, which is what this check reads.
                        if (isImmobilizeUnlocked())
                            onUnlockSuccess();
                        else {
                            writeCommand(Command.IMMOBILIZER_UNLOCK);
                            postDelayedSeconds(this::onUnlockSuccess, 2f);
                        }
                    },
                    2f);
        }
    }

    /**
     * For IN_PROGRESS it writes the immobilizer unlock, then one second later opens the central
     * lock and either shows the damage report or succeeds one more second later. For COMPLETED
     * only the central lock is opened; any other status writes the central lock open but calls no
     * success handler.
     */
    public void unlockScooter() {
        pendingCommand = null;
        if (!bleConnectedToVehicle) {
            pendingCommand = BLE_COMMAND.UNLOCK_SCOOTER;
            startBleScan();
        } else {
            if (booking.getBluetoothInfoStart() == null && isVehicleInfoReady()) {
                VehicleInfo vehicleInfo = new VehicleInfo(status1Data, cardMonitoringData, drivingInformationData, gpsData);
                booking.setBluetoothInfoStart(new BluetoothInfo(vehicleInfo));
                PreferenceHelper.getInstance().setBookingInProgress(booking);
            }

            boolean isBookingInProgress = BookingStatus.IN_PROGRESS == booking.getStatus();
            writeCommand(isBookingInProgress ? Command.IMMOBILIZER_UNLOCK : Command.CENTRAL_LOCK_OPEN);
            PreferenceHelper.getInstance().setBookingVehicleUnlocked(true, booking.getId());
            PreferenceHelper.getInstance().setBookingClosedWithBLE(false, booking.getId());
            if (isBookingInProgress) {
                postDelayedSeconds(() -> {
                    writeCommand(Command.CENTRAL_LOCK_OPEN);
                    if (!showDamageReportsScreenIfNeeded())
                        postDelayedSeconds(this::onUnlockSuccess, 1);
                }, 1);
            } else if (BookingStatus.COMPLETED == booking.getStatus()) {
                postDelayedSeconds(this::onUnlockSuccess, 1);
            }
        }
    }

    public BluetoothLeService getBluetoothLeService() {
        return bluetoothLeService;
    }

    /**
     * Does nothing until checkBluetoothAndGPS passes, and reuses a known device instead of
     * scanning. Without a saved token no scan starts; exceptions from the scanner are dropped,
     * leaving the connecting layout visible.
     */
    public void startBleScan() {
        if (!checkBluetoothAndGPS())
            return;

        if (bleDevice != null) {
            onDeviceDetected(bleDevice);
            return;
        }

        try {
            BleScanner bleScanner = new BleScanner(this, this);
            PreferenceHelper prefHelper = PreferenceHelper.getInstance();
            BluetoothToken bluetoothToken = prefHelper.getBluetoothTokenForBooking(booking.getId());
            if (bluetoothToken != null) {
                bleScanner.scanForBleDevice(bluetoothToken.getDeviceId());
            }
        } catch (Exception e) {
            // do nothing
        }

    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        setUpActionBar();

        layoutConnection = findViewById(R.id.layout_connection);
        layoutError = findViewById(R.id.layout_connection_error);
        layoutEnableBleGPS = findViewById(R.id.layout_enable_ble_gps);
        layoutSuccess = findViewById(R.id.layout_success);
        layoutSuccessCompletedBooking = findViewById(R.id.layout_success_completed_booking);
        ivHourglass = findViewById(R.id.iv_hourglass);
        ivSuccess = findViewById(R.id.iv_success);
        ivGPS = findViewById(R.id.iv_enable_gps);
        ivBluetooth = findViewById(R.id.iv_enable_ble);
        ivPlus = findViewById(R.id.iv_enable_ble_gps_plus);
        tvEnableBleGPS = findViewById(R.id.tv_enable_ble_gps);
        btnLockAndFinish = findViewById(R.id.btn_lock_and_finish);
        bleChecksView = findViewById(R.id.view_ble_checks);
    }

    /**
     * The error layout is hidden before the scan so checkBluetoothAndGPS can show the connection
     * layout, and the attempt count is incremented before tracking so the bundle reports the new
     * attempt.
     */
    public void retryAction(View v) {
        layoutError.setVisibility(View.GONE);
        startBleScan();
        connectionAttempts++;
        TrackingUtils.trackScreenView(getTrackingBundle());
    }

    public void successUnderstoodAction(View v) {
        finish();
    }

    /**
     * Fades the image in and runs its frame animation with 400 ms crossfades between frames;
     * stopping leaves the current frame in place.
     */
    public void animateSuccess(boolean animate) {
        final AnimationDrawable unlockedAnim = (AnimationDrawable) ivSuccess.getDrawable();
        if (animate) {
            ivSuccess.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            unlockedAnim.setEnterFadeDuration(400);
            unlockedAnim.setExitFadeDuration(400);
            unlockedAnim.start();
        } else {
            unlockedAnim.stop();
        }
    }

    /**
     * Returns true when every listed permission is already granted, including for a null array.
     * Otherwise it requests only the missing ones and returns false; the answer arrives in
     * onRequestPermissionsResult.
     */
    public boolean requestPermissionsIfNeeded(String[] permissions) {
        String[] permissionsArray;
        List<String> permissionsList = null;
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    if (permissionsList == null) {
                        permissionsList = new ArrayList<>();
                    }
                    permissionsList.add(permission);
                }
            }
        }

        if (permissionsList != null && permissionsList.size() > 0) {
            permissionsArray = new String[permissionsList.size()];
            permissionsArray = permissionsList.toArray(permissionsArray);
            ActivityCompat.requestPermissions(this, permissionsArray, PERMISSION_REQUEST_CODE);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Starts true and is turned off only by the success handlers, after which disconnects and
     * errors no longer show the error layout.
     */
    public boolean bleUpdatesEnabled = true;

    /**
     * Only the error layout stays visible; pendingCommand is left as it is, so retryAction's new
     * scan runs the same command once connected.
     */
    public void onConnectionFailed() {
        bleConnectedToVehicle = false;
            layoutError.setVisibility(View.VISIBLE);
            layoutConnection.setVisibility(View.GONE);

            layoutSuccess.setVisibility(View.GONE);
            layoutEnableBleGPS.setVisibility(View.GONE);
    }

    /**
     * Always posts to the main looper, so callbacks may touch views. Seconds become milliseconds
     * by truncation: 2f gives 2000 and 0.0015f gives 1.
     */
    public void postDelayedSeconds(Runnable runnable, float delayInSeconds) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, (long)(delayInSeconds * 1000.0));
    }

    public long lastBLEConnectionSuccessTimestamp = 0;

    /**
     * Screen name priority is success, then enable-Bluetooth/GPS, then connecting. For example, on
     * the third connection attempt the bundle holds BLEConnecting with attemptsCount 3; if none of
     * the three layouts is visible, no screen name is set.
     */
    @Override
    public Bundle getTrackingBundle() {
        final Bundle bundle = new Bundle();
        // Any instance of BleUnlockActivity counts as the unlock flow; every other subclass is
        // reported as the lock flow.
        final boolean isUnlockFlow = this instanceof BleUnlockActivity;
        bundle.putString("pageTopCategory", "BLE");
        bundle.putString("pageCategory", isUnlockFlow ? "BLEUnlock" : "BLELock");
        if ((layoutSuccess.getVisibility() == View.VISIBLE)) {
            bundle.putString("screenName", isUnlockFlow ? "BLEFetchTheKey" : "BLEReinsertKey");
        } else if ((layoutEnableBleGPS.getVisibility() == View.VISIBLE)) {
            bundle.putString("screenName", "BLEMissingBlutoothGPS");
        } else if ((layoutConnection.getVisibility() == View.VISIBLE)) {
            bundle.putString("screenName", "BLEConnecting");
            bundle.putInt("attemptsCount", connectionAttempts);
            if (booking != null && booking.getStatus() != null)
                bundle.putString("bookingStatus", booking.getStatus().name());
        }
        return bundle;
    }
}
