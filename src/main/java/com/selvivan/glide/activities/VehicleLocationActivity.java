package com.selvivan.glide.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selvivan.glide.R;
import com.selvivan.glide.utils.ThemeUtils;

/**
 * Shows where the booked vehicle is parked: a map centred on it with the app's marker. The
 * position comes in the KEY_LATITUDE and KEY_LONGITUDE double extras.
 */
public class VehicleLocationActivity extends BaseAppCompatActivity {

    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";

    /** Street level. */
    public static final float MAP_ZOOM = 16f;

    public LatLng vehiclePosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_location);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setUpActionBar();

        TextView tvTitle = findViewById(R.id.toolbar_tv_title);
        tvTitle.setText(R.string.mybookings_btn_locate_vehicle);
        tvTitle.setVisibility(View.VISIBLE);
        findViewById(R.id.toolbar_iv_logo).setVisibility(View.GONE);
        View btnBack = findViewById(R.id.btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(view -> onBackPressed());

        vehiclePosition = new LatLng(getIntent().getDoubleExtra(KEY_LATITUDE, 0), getIntent().getDoubleExtra(KEY_LONGITUDE, 0));

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.vehicle_location_map);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.vehicle_location_map, mapFragment).commitAllowingStateLoss();
        }
        mapFragment.getMapAsync(googleMap -> {
            googleMap.addMarker(new MarkerOptions()
                    .position(vehiclePosition)
                    .icon(BitmapDescriptorFactory.fromResource(ThemeUtils.getMapMarker())));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(vehiclePosition, MAP_ZOOM));
        });
    }

    @Override
    public Bundle getTrackingBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("pageTopCategory", "Booking");
        bundle.putString("pageCategory", "BookingDetails");
        bundle.putString("screenName", "VehicleLocation");
        return bundle;
    }
}
