package com.jallazo.inblue.sdk.vehiclemanager;

import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.splocalization.sdk.LocSettings;
import com.jallazo.inblue.splocalization.sdk.inblue.calibration.LocationManager2;

/**
 * The localisation settings of each vehicle model.
 */
public final class VehicleModelConverter {
    private VehicleModelConverter() {
    }

    public static LocSettings toLocSettings(Vehicle.InBlueLibVehicleModel model) {
        return new LocSettings(LocationManager2.DEFAULT_APPROACH_RSSI, LocationManager2.DEFAULT_LEAVE_RSSI,
                LocationManager2.DEFAULT_MIN_PONDERATOR, LocationManager2.DEFAULT_MAX_PONDERATOR);
    }
}
