/*
 * Holds the SDK settings, the broadcast action names shared by the SDK listener and MIBActivity,
 * and lookups of values stored with the Bluetooth token of the booking in progress.
 * createCallbackIntentFilter gathers all eight actions for one receiver, and matchesTransceiverId
 * compares a vehicle with the stored cidpu value.
 */
package com.dalvirex.ble.mib;

import android.content.IntentFilter;

import com.selvivan.glide.models.booking.BluetoothToken;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.utils.PreferenceHelper;
import com.obvobex.sdk.MIBEnv;
import com.obvobex.sdk.MIBVehicle;

public class MIBConfig {
    public static final boolean libraryEnabled = true;
    public static final MIBEnv.MIBEnvironment environment = MIBEnv.MIBEnvironment.prod;

    public static final String apiToken = "YOUR_OBVOBEX_API_TOKEN";

    public static final String libInitSuccessAction =
            "com.selvivan.renault_mobility_B2B.ACTION_MIB_LIB_INIT_SUCCESS";
    public static final String libInitFailureAction =
            "com.selvivan.renault_mobility_B2B.ACTION_MIB_LIB_INIT_FAILURE";
    public static final String libInitProgressAction =
            "com.selvivan.renault_mobility_B2B.ACTION_MIB_LIB_INIT_PROGRESS";
    /**
     * Extra key for the init percentage that goes with the progress action; MIBActivity does not
     * read it.
     */
    public static final String initPercentageExtra =
            "com.selvivan.renault_mobility_B2B.EXTRA_MIB_INIT_PERCENTAGE";
    public static final String connectingAction =
            "com.selvivan.renault_mobility_B2B.ACTION_MIB_CONNECTING";
    public static final String missingBleGpsAction =
            "com.selvivan.renault_mobility_B2B.ACTION_MIB_MISSING_BLE_GPS";
    public static final String vehicleReadyAction =
            "com.selvivan.renault_mobility_B2B.ACTION_MIB_VEHICLE_READY";

    public static final String commandSuccessAction =
            "com.selvivan.renault_mobility_B2B.ACTION_MIB_COMMAND_SUCCESS";
    public static final String commandFailureAction =
            "com.selvivan.renault_mobility_B2B.ACTION_MIB_COMMAND_FAILURE";

    /**
     * Returns null when no booking is in progress, no token is stored for its id, the token has no
     * key map, or the map lacks "obvobex_key_user_id". MIBActivity treats null or empty as an
     * immediate failure.
     */
    public static String getKeyUserId() {
        Booking currentBooking = PreferenceHelper.getInstance().getBookingInProgress();

        if (currentBooking != null) {
            BluetoothToken token = PreferenceHelper.getInstance().getBluetoothTokenForBooking(currentBooking.getId());
            if (token != null && token.getVehicleKeys() != null && token.getVehicleKeys().containsKey("obvobex_key_user_id")) {
                return token.getVehicleKeys().get("obvobex_key_user_id");
            }
        }

        return null;
    }

    /**
     * Same lookup rules as getKeyUserId, for the "obvobex_cidpu" entry.
     */
    public static String getCidpu() {
        Booking currentBooking = PreferenceHelper.getInstance().getBookingInProgress();

        if (currentBooking != null) {
            BluetoothToken token = PreferenceHelper.getInstance().getBluetoothTokenForBooking(currentBooking.getId());
            if (token != null && token.getVehicleKeys() != null && token.getVehicleKeys().containsKey("obvobex_cidpu")) {
                return token.getVehicleKeys().get("obvobex_cidpu");
            }
        }

        return null;
    }

    /**
     * Builds a new filter on each call, so every registration gets its own instance holding all
     * eight actions.
     */
    public static IntentFilter createCallbackIntentFilter() {
        IntentFilter callbackFilter = new IntentFilter();

        callbackFilter.addAction(MIBConfig.libInitSuccessAction);
        callbackFilter.addAction(MIBConfig.libInitFailureAction);
        callbackFilter.addAction(MIBConfig.libInitProgressAction);
        callbackFilter.addAction(MIBConfig.connectingAction);
        callbackFilter.addAction(MIBConfig.missingBleGpsAction);
        callbackFilter.addAction(MIBConfig.vehicleReadyAction);
        callbackFilter.addAction(MIBConfig.commandSuccessAction);
        callbackFilter.addAction(MIBConfig.commandFailureAction);

        return callbackFilter;
    }

    /**
     * Case-insensitive match, so "AB12" matches "ab12". A null vehicle, a null transceiver ID, or
     * a null getCidpu result all give false, since equalsIgnoreCase(null) is false.
     */
    public static boolean matchesTransceiverId(MIBVehicle vehicle) {
        return vehicle != null
                && vehicle.getTransceiverID() != null
                && vehicle.getTransceiverID().equalsIgnoreCase(getCidpu());
    }
}
