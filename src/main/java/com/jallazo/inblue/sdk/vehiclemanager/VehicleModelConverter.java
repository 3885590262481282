package com.jallazo.inblue.sdk.vehiclemanager;

import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.splocalization.sdk.LocSettings;
import com.jallazo.inblue.splocalization.sdk.inblue.calibration.LocationManager;

/**
 * The localisation settings of each vehicle model.
 */
public final class VehicleModelConverter {
    private VehicleModelConverter() {
    }

    public static LocSettings toLocSettings(Vehicle.InBlueLibVehicleModel model) {
        return new LocSettings(LocationManager.DEFAULT_APPROACH_RSSI, LocationManager.DEFAULT_LEAVE_RSSI,
                LocationManager.DEFAULT_MIN_PONDERATOR, LocationManager.DEFAULT_MAX_PONDERATOR);
    }
}
