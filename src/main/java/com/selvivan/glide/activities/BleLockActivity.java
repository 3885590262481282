package com.selvivan.glide.activities;

import android.os.Bundle;
import android.view.View;

import com.selvivan.glide.R;
import com.selvivan.glide.utils.AlertDialogHelper;

/**
 * Closes the booking's vehicle through its Bluetooth box. It reads the vehicle's status first
 * (CHECK_VEHICLE_INFO) and shows the checks until the vehicle is ready; with the extra
 * {@link #ARG_IS_LOCK_ONLY} it only closes, otherwise it goes on to finish the booking.
 */
public class BleLockActivity extends BleCustomerJourneyActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (booking == null) {
            return;
        }
        setContentView(R.layout.activity_ble_lock);
        pendingCommand = BLE_COMMAND.CHECK_VEHICLE_INFO;
        startBleScan();
    }

    /**
     * The lock button, and a scooter once its status is read: closes the vehicle when it is ready,
     * else shows the checks, which mark what is left to do.
     */
    @Override
    public void successNextAction(View v) {
        if (isReadyToLock()) {
            layoutSuccess.setVisibility(View.GONE);
            layoutConnection.setVisibility(View.VISIBLE);
            closeDoors();
        } else {
            layoutSuccess.setVisibility(View.VISIBLE);
            AlertDialogHelper.showOKAlert(this, null, getString(R.string.ble_lock_refused));
        }
    }
}
