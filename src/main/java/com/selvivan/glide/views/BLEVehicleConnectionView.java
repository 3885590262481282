/*
 * A compound view that takes a user through a vehicle connection with four panels: permissions,
 * connecting, success and failure. Construction inflates the layout into this view and caches its
 * children. setState shows exactly one panel, while the other setters fill in texts, the vehicle
 * details and the progress indicator. Both OK buttons share one listener set through
 * setOkButtonOnClickListener.
 */
package com.selvivan.glide.views;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.selvivan.glide.R;
import com.selvivan.glide.models.booking.Vehicle;

public class BLEVehicleConnectionView extends RelativeLayout {
    public View viewPermissions;
    public View viewConnection;
    public View viewSuccess;
    public View viewFailure;
    public TextView tvConnection;
    public TextView tvSuccess;
    public TextView tvSuccessSubtitle;

    public TextView tvVehicleModel;
    public TextView tvPlateNumber;
    public WebImageView ivVehicle;

    public View progressBar;

    public BLEVehicleConnectionView(Context context) {
        super(context);
        inflate(context);
    }

    public BLEVehicleConnectionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public BLEVehicleConnectionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BLEVehicleConnectionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context);
    }

    private void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_ble_vehicle_connection, this, true);
        viewPermissions = findViewById(R.id.layout_bluetooth_gps);
        viewConnection = findViewById(R.id.layout_connecting);
        viewSuccess = findViewById(R.id.layout_success);
        viewFailure = findViewById(R.id.layout_failure);
        progressBar = findViewById(R.id.progress_bar);
        tvConnection = findViewById(R.id.tv_connection);
        tvSuccess = findViewById(R.id.tv_success);
        tvSuccessSubtitle = findViewById(R.id.tv_success_subtitle);
        tvVehicleModel = findViewById(R.id.tv_vehicle_model);
        tvPlateNumber = findViewById(R.id.tv_vehicle_plate_number);
        ivVehicle = findViewById(R.id.iv_vehicle);
    }

    public void setConnectionText(String connectionText) {
        tvConnection.setText(connectionText);
    }

    public void setOkButtonOnClickListener(View.OnClickListener onClickListener) {
        // The buttons are looked up on each call rather than cached. The same listener goes to
        // both buttons, and the clicked View passed to it tells them apart.
        findViewById(R.id.btn_ok_success).setOnClickListener(onClickListener);
        findViewById(R.id.btn_ok_failure).setOnClickListener(onClickListener);
    }

    public void setState(State state) {
        // Only an Activity context is handled; with any other context the call does nothing.
        // Posting through runOnUiThread lets callers use this from a background thread, and it
        // runs at once when already on the UI thread.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).runOnUiThread(() -> {
                // Each case sets all four panels, so exactly one is visible afterwards whatever
                // the previous state was.
                switch (state) {
                    case PERMISSION:
                        viewPermissions.setVisibility(VISIBLE);
                        viewConnection.setVisibility(GONE);
                        viewSuccess.setVisibility(GONE);
                        viewFailure.setVisibility(GONE);
                        break;
                    case CONNECTING:
                        viewPermissions.setVisibility(GONE);
                        viewConnection.setVisibility(VISIBLE);
                        viewSuccess.setVisibility(GONE);
                        viewFailure.setVisibility(GONE);
                        break;
                    case SUCCESS:
                        viewPermissions.setVisibility(GONE);
                        viewConnection.setVisibility(GONE);
                        viewSuccess.setVisibility(VISIBLE);
                        viewFailure.setVisibility(GONE);
                        break;
                    case FAILURE:
                        viewPermissions.setVisibility(GONE);
                        viewConnection.setVisibility(GONE);
                        viewSuccess.setVisibility(GONE);
                        viewFailure.setVisibility(VISIBLE);
                        break;
                }
            });
        }
    }

    public void setSuccessSubtitleText(String subtitleText) {
        tvSuccessSubtitle.setText(subtitleText);
    }

    public void setSuccessText(String successText) {
        tvSuccess.setText(successText);
    }

    public void setVehicle(Vehicle vehicle) {
        // A null vehicle clears both texts and the image, where resource id 0 means no image, so
        // details from an earlier vehicle are not left on screen.
        if (vehicle != null) {
            tvVehicleModel.setText(vehicle.getVehicleName());
            tvPlateNumber.setText(vehicle.getRegistrationNumber());
            ivVehicle.setImageUrl(vehicle.getPictureUrl());
        } else {
            tvVehicleModel.setText(null);
            tvPlateNumber.setText(null);
            ivVehicle.setImageResource(0);
        }
    }

    public void showHideProgress(boolean show) {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so hiding it does not
        // shift neighbouring views.
        progressBar.setVisibility(show ? VISIBLE : INVISIBLE);
    }


    /**
     * Each value selects the single panel that setState leaves visible.
     */
    public enum State {
        PERMISSION, CONNECTING, SUCCESS, FAILURE
    }
}
