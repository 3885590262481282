/*
 * A compound view that shows a checklist of vehicle items, with an icon for each item that
 * reflects a state check. Construction inflates the layout into this view, caches the child views
 * in public fields and hides the clean switch. updateVehicleInfo first sets which rows are visible
 * from the docked and top-case flags. When info is present, it then maps each check value to an
 * icon through getStateIconRes.
 */
package com.selvivan.glide.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.selvivan.glide.R;
import com.dalvirex.ble.VehicleInfo;
import com.google.android.material.switchmaterial.SwitchMaterial;

public class BLEChecksView extends RelativeLayout {
    public ImageView ivEngine;
    public ImageView ivCharger;
    public ImageView ivHelmet;
    public ImageView ivHandlebar;
    public ImageView ivKey;
    public ImageView ivDoors;
    public TextView tvDoors;
    public ImageView ivCards;

    public TextView tvTitle;
    public View layoutHelmet;
    public View layoutHandlebar;
    public View layoutKey;
    public View layoutCards;
    public View layoutCharger;

    public SwitchMaterial swCarClean;

    public BLEChecksView(Context context) {
        super(context);
        inflate(context);
    }

    public BLEChecksView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public BLEChecksView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BLEChecksView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context);
    }

    private void inflate(Context context) {
        // attachToRoot true makes this view the parent, so the findViewById calls below search the
        // inflated children.
        LayoutInflater.from(context).inflate(R.layout.layout_ble_checks, this, true);
        tvTitle = findViewById(R.id.tv_ble_checks_title);
        ivEngine = findViewById(R.id.iv_engine);
        ivKey = findViewById(R.id.iv_key);
        layoutKey = findViewById(R.id.layout_key);
        ivCards = findViewById(R.id.iv_cards);
        layoutCards = findViewById(R.id.layout_cards);
        ivDoors = findViewById(R.id.iv_doors);
        tvDoors = findViewById(R.id.tv_doors);
        ivHelmet = findViewById(R.id.iv_helmet);
        layoutHelmet = findViewById(R.id.layout_helmet);
        ivHandlebar = findViewById(R.id.iv_handdlebar);
        layoutHandlebar = findViewById(R.id.layout_handdlebar);
        ivDoors = findViewById(R.id.iv_doors);
        ivCharger = findViewById(R.id.iv_charger);
        layoutCharger = findViewById(R.id.layout_charger);
        swCarClean = findViewById(R.id.sw_car_clean);
        // Hidden on every construction. isCarClean still reads the switch's checked state while it
        // is hidden.
        swCarClean.setVisibility(GONE);
    }

    @DrawableRes
    public int getStateIconRes(VehicleInfo.VehicleStateCheckValue stateCheck) {
        // A missing check value gets the same neutral icon as any value other than OK or NOT_OK.
        if (stateCheck == null) {
            return R.drawable.ic_inactive_check;
        }
        switch (stateCheck) {
            case OK:
                return R.drawable.ic_checked_green;
            case NOT_OK:
                return R.drawable.ic_unchecked_red;
            default:
                return R.drawable.ic_inactive_check;
        }
    }

    /**
     * check if car is clean
     */
    public boolean isCarClean() {
        return swCarClean.isChecked();
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void updateVehicleInfo(VehicleInfo vehicleInfo, boolean isDocked, boolean isTopCaseClosed) {
        // The charger row shows only when the vehicle is docked and the top case is open. For
        // example, docked with the case closed hides it.
        layoutCharger.setVisibility(isDocked && !isTopCaseClosed ? View.VISIBLE : View.GONE);
        // With the top case closed, the helmet and handlebar rows are shown, the key and cards
        // rows are hidden, and the doors row is relabelled with a top-case icon. Nothing resets
        // these when the flag is false, so they keep whatever state the layout or an earlier call
        // left.
        if (isTopCaseClosed) {
            layoutHelmet.setVisibility(View.VISIBLE);
            layoutHandlebar.setVisibility(View.VISIBLE);
            layoutKey.setVisibility(View.GONE);
            layoutCards.setVisibility(View.GONE);
            tvDoors.setText(R.string.ble_checks_top_case_closed);
            tvDoors.setCompoundDrawablesRelativeWithIntrinsicBounds(getContext().getDrawable(R.drawable.ic_scooter_topcase), null, null, null);
        }
        // Visibility is applied before this check, so a null info still updates the rows but
        // leaves every icon unchanged.
        if (vehicleInfo == null) {
            return;
        }
        ivEngine.setImageResource(getStateIconRes(vehicleInfo.getEngineState()));
        ivKey.setImageResource(getStateIconRes(vehicleInfo.getKeyState()));
        ivCards.setImageResource(getStateIconRes(vehicleInfo.getCardsState()));
        ivDoors.setImageResource(getStateIconRes(vehicleInfo.getDoorsState()));
        ivHelmet.setImageResource(getStateIconRes(vehicleInfo.getHelmetState()));
        ivHandlebar.setImageResource(getStateIconRes(vehicleInfo.getHandlebarState()));
        ivCharger.setImageResource(getStateIconRes(vehicleInfo.getChargerState()));
    }
}
