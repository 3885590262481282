package com.dalvirex.ble.vk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reads car extras from virtual key proximity broadcasts and passes in-range or out-of-range to
 * startService. Other actions are ignored.
 */
public class VKReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String carName = intent.getStringExtra("fr.pelderio.sop.vk.EXTRA_CAR_NAME");
        String carId = intent.getStringExtra("fr.pelderio.sop.vk.EXTRA_CAR_ID");
        // Falls back to -1 when the virtual key id extra is absent.
        long vehicleAuthorizationId = intent.getLongExtra("fr.pelderio.sop.vk.EXTRA_VIRTUAL_KEY_ID", -1);

        if ("fr.pelderio.sop.vk.ACTION_CAR_IN_PROXIMITY".equals(intent.getAction())) {
            startService(context, true, carName, vehicleAuthorizationId, carId);
        } else if ("fr.pelderio.sop.vk.ACTION_CAR_NOT_IN_RANGE".equals(intent.getAction())) {
            startService(context, false, carName, vehicleAuthorizationId, carId);
        }
    }

    private void startService(Context context, boolean inProximity, String carName, long vehicleAuthorizationId, String carId) {
    }
}
