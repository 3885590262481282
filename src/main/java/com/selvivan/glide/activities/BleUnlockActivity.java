package com.selvivan.glide.activities;

import android.os.Bundle;
import android.view.View;

import com.selvivan.glide.R;

/**
 * Opens the booking's vehicle through its Bluetooth box: a scooter with unlockScooter, any other
 * vehicle with openDoors (central lock, then immobilizer).
 */
public class BleUnlockActivity extends BleCustomerJourneyActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (booking == null) {
            return;
        }
        setContentView(R.layout.activity_ble_unlock);
        if (booking.isVehicleScooter()) {
            unlockScooter();
        } else {
            openDoors();
        }
    }

    /**
     * After a scooter's unlock: nothing is left to do here.
     */
    @Override
    public void successNextAction(View v) {
        finish();
    }
}
