/*
 * Takes a one-off snapshot of the device location when it is built. The constructor runs
 * refreshLocation, which first asks for location permissions through MainActivity if they are
 * missing. It then checks which providers are on and registers with the network provider, then the
 * GPS provider, to read each one's last known fix. It finally unregisters. Callers read the stored
 * fix with getLocation. The listener callbacks are empty, so the location field changes only
 * inside refreshLocation.
 */
package com.selvivan.glide.utils;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selvivan.glide.activities.MainActivity;
import com.dalvirex.ble.BleTools;

public class GPSLocation extends Service implements LocationListener {
    /**
     * Must be a MainActivity for the permission prompt and the show-alert-once flags to work. For
     * any other context those casts throw and the exceptions are caught and ignored.
     */
    public final Context mContext;

    // flag for GPS status
    public boolean gpsEnabled = false;

    // flag for network status
    public boolean networkEnabled = false;

    // The minimum distance to change Updates in meters
    public static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    // The minimum time between updates in milliseconds
    public static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

    // Declaring a Location Manager
    public LocationManager locationManager;

    // Location
    public Location location; // location

    public GPSLocation(Context context) {
        this.mContext = context;
        // This is the only call to refreshLocation, so getting a fresher fix means building a new
        // instance.
        refreshLocation();
    }

    private void bindLocation(final String location) {
        // Both permissions must be granted. If either is missing, nothing is requested and
        // location keeps its previous value.
        if ((ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // The 60000 ms (1000*60*1) and 10 m limits only matter while the listener is
            // registered, and refreshLocation removes it when it ends.
            locationManager.requestLocationUpdates(
                    location,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES,
                    this);

            if (locationManager != null) {
                // getLastKnownLocation returns null when the provider has no fix yet. Only a
                // non-null result replaces location, so an earlier fix from the network provider
                // is kept.
                if (locationManager.getLastKnownLocation(location) != null) {
                    Location loc = locationManager.getLastKnownLocation(location);
                    this.location = loc;
                }
            }
        }
    }

    private void refreshLocation() {
        try {
            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);

            boolean hasGPSPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            try {
                // The prompt is shown once per MainActivity through its flag. After asking, the
                // method returns early and skips the provider checks and stopUsingGPS, so location
                // stays null for this instance.
                if (!hasGPSPermission && !((MainActivity) mContext).hasAskedForGPSPermission) {
                    ((MainActivity) mContext).hasAskedForGPSPermission = true;
                    ActivityCompat.requestPermissions(((MainActivity) mContext),
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                            0);
                    return;
                }
            } catch (Exception e){

            }
            // getting GPS status
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // && binds tighter than ||, so the alert appears when both providers are off, or when
            // either permission is still missing, for example because the user denied the earlier
            // request.
            if (!gpsEnabled && !networkEnabled || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // no network provider is enabled
                showSettingsAlert();
            } else {
                // First get location from Network Provider
                if (networkEnabled) {
                    bindLocation(LocationManager.NETWORK_PROVIDER);
                }
                // Get location from GPS Provider
                if (gpsEnabled) {
                    // GPS is tried only when the network provider gave no fix, so a network fix
                    // wins even when GPS is on.
                    if (location == null) {
                        bindLocation(LocationManager.GPS_PROVIDER);
                    }
                }
            }

        } catch (Exception e) {
            // Errors such as a null LocationManager go through the app Log wrapper, which prints
            // nothing while its DEBUG flag is false.
            Log.e(GPSLocation.class.getName(), e.getLocalizedMessage(), e);
        }

        // Runs on every path except the early return after a permission prompt, so no listener
        // stays registered after construction.
        stopUsingGPS();
    }

    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     */
    public final void stopUsingGPS() {
        if (locationManager != null && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            /* removing listener to monitor location updates from GPS*/
            locationManager.removeUpdates(GPSLocation.this);
        }
    }

    /**
     * Function to get the last known location
     */
    public Location getLocation() {
        // Null when permissions or providers were missing, or when no provider had a last known
        // fix.
        return location;
    }

    /**
     * Function to check if the GPS provider is enabled
     *
     * @return boolean
     */
    public boolean isGPSEnabled() {
        // return gps status
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Function to check if the network provider is enabled
     *
     * @return boolean
     */
    public boolean isNetworkEnabled() {
        // return network status
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Method to show settings alert dialog
     */
    private void showSettingsAlert() {
        boolean alreadyShown = false;
        try {
            // Reads and sets the flag in one step, so the alert shows at most once per
            // MainActivity. If mContext is not a MainActivity, the cast throws, alreadyShown stays
            // false, and the alert shows on every refresh.
            alreadyShown = ((MainActivity) mContext).hasShownGPSAlert;
            ((MainActivity) mContext).hasShownGPSAlert = true;
        } catch (Exception e) {

        }

        if (alreadyShown) {
            return;
        }

        BleTools.showGPSSettingsAlert(mContext);
    }

    /**
     * Empty, so later updates never change the stored location.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status,
                                Bundle extras) {

    }

    /**
     * Not meant to be bound; binding clients get no interface.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
