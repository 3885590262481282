/*
 * Header view for booking search results that splits one search response into car-sharing,
 * ride-sharing and shuttle lists, shows tabs for the types the session company's contract allows,
 * and narrows the selected list by parking, map marker and vehicle checkboxes, reporting every
 * resulting list to a listener. init(SearchBookingResponse) must run first, because the type lists
 * stay null until then and both filtering and marker drawing read them. Tab changes go through
 * init(SharingType), which clears every selection and reports the whole list for that type, while
 * checkbox, spinner and marker events go through filterResult, which applies the current
 * selections. A hosted map fragment becomes usable only after onGoogleApiClientConnected gets the
 * map; markers are then drawn from the selected type's unfiltered list, and marker taps and
 * info-window closes set or clear the selections that filterResult reads.
 */
package com.selvivan.glide.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.selvivan.glide.R;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.account.Contract;
import com.selvivan.glide.models.booking.FuelType;
import com.selvivan.glide.models.booking.Parking;
import com.selvivan.glide.models.booking.RideSharingInfo;
import com.selvivan.glide.models.booking.SearchBookingResponse;
import com.selvivan.glide.models.booking.SearchBookingResult;
import com.selvivan.glide.models.booking.SharingType;
import com.selvivan.glide.models.booking.ShuttleInfo;
import com.selvivan.glide.models.booking.TransmissionType;
import com.selvivan.glide.utils.DateHelper;
import com.selvivan.glide.utils.ThemeUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Also listens to its own filter checkboxes, so one onCheckedChanged handles all of them and tells
 * them apart by view id.
 */
public class BookingSearchFiltersHeader extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    /**
     * Each tab carries its SharingType as its tag, and the selection listener reads that tag.
     */
    private TabLayout tlBookingType;
    private ViewGroup layoutBookingTypeTabs;
    private TextView tvResultCount;
    private TextView tvMoreFilters;
    private View layoutMoreFilters;
    /**
     * Parking picker used only for car sharing; choosing an entry sets selectedParkingId and opens
     * that parking's marker window.
     */
    private GlideSpinner spinnerParking;
    private ArrayAdapter<Parking> parkingsAdapter;
    private CustomMapFragment mapFragment;

    /**
     * Optional; every callback is guarded by a null check, so the header works without one.
     */
    private OnSearchFilterHeaderListener onSearchFilterHeaderListener;
    /**
     * Drives which list is shown, filtered and drawn as markers; it stays null until the first
     * init(SharingType) runs.
     */
    private SharingType selectedBookingType;
    /**
     * Selection fields read by filterResult, each applying to one type only; null or empty means
     * no restriction, and init(SharingType) and the info-window close listener reset all three.
     */
    private String selectedParkingId;
    private String selectedRideSharingBookingId;
    private String selectedShuttleRouteId;

    /**
     * The three type lists and the parking facet list are rebuilt on each
     * init(SearchBookingResponse) and never filtered in place; filterResult always works on
     * copies.
     */
    private ArrayList<SearchBookingResult> carSharings;
    private ArrayList<SearchBookingResult> rideSharings;
    private ArrayList<SearchBookingResult> shuttles;
    private ArrayList<Parking> parkings;

    /**
     * Created lazily on the first checkbox change; null and empty both mean the group does not
     * restrict results.
     */
    private ArrayList<TransmissionType> selectedGearTypes;
    private ArrayList<FuelType> selectedFuelTypes;
    /**
     * Accessory filters are kept as resource strings and compared by equality with each vehicle's
     * accessory strings.
     */
    private ArrayList<String> selectedAccessories;

    /**
     * Holds every filter checkbox so init(SharingType) can reset them in one loop.
     */
    private ArrayList<CheckBox> checkBoxes;

    private GoogleMap mapView;
    /**
     * Markers currently on the map; addMarkers replaces this list, and the parking spinner
     * searches it to open a parking's info window.
     */
    private ArrayList<Marker> markers = new ArrayList<>();

    /**
     * Marker tag that feeds both the info-window adapter and the marker click listener; addMarkers
     * sets exactly one of parking, rideSharingInfo or shuttleInfo, and that field decides which
     * window layout and which selection is used.
     */
    private class ParkingMarkerInfo {
        public String title;
        public String address;
        /**
         * Counted only for car-sharing parking markers, one increment per booking starting at that
         * parking.
         */
        public int vehicleCount = 0;
        public Parking parking;
        public RideSharingInfo rideSharingInfo;
        public ShuttleInfo shuttleInfo;
    }

    /**
     * In init(SharingType) the listener receives the header's own list for the type, while
     * filterResult passes a newly built list.
     */
    public interface OnSearchFilterHeaderListener {
        void onFiltersChanged(ArrayList<SearchBookingResult> filteredResult);
        /**
         * Relayed from the map fragment's touch callback.
         */
        void onMapViewTouched();
    }

    /**
     * Each constructor hands straight to inflate, so every way of creating the view ends up with
     * the same children and listeners.
     */
    public BookingSearchFiltersHeader(Context context) {
        super(context);

        inflate(context);
    }

    public BookingSearchFiltersHeader(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        inflate(context);
    }

    public BookingSearchFiltersHeader(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BookingSearchFiltersHeader(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        inflate(context);
    }

    /**
     * Builds the child views and wires the listeners that do not depend on search data; the
     * context must be an Activity, because the map fragment is attached through its fragment
     * manager.
     */
    private void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_booking_search_filters_header, this, true);

        this.tlBookingType = findViewById(R.id.tl_booking_type);
        this.layoutBookingTypeTabs = findViewById(R.id.layout_booking_type_tabs);
        this.tvResultCount = findViewById(R.id.tv_result_count);
        this.tvMoreFilters = findViewById(R.id.tv_more_filters);
        this.layoutMoreFilters = findViewById(R.id.layout_more_filters);
        this.spinnerParking = findViewById(R.id.spinner_parking);

        // Clearing first keeps a single selection listener on the tab layout.
        this.tlBookingType.clearOnTabSelectedListeners();
        this.tlBookingType.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tab without a SharingType tag is treated as car sharing.
                SharingType newType = (tab.getTag() != null && tab.getTag() instanceof SharingType ? (SharingType) tab.getTag() : SharingType.CAR_SHARING);
                selectedBookingType = newType;
                // Re-running init for the new type discards every filter chosen under the previous
                // tab.
                init(selectedBookingType);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // Puts a new map fragment into the search_result_map_view container; the map itself is
        // fetched later in onGoogleApiClientConnected.
        this.mapFragment = new CustomMapFragment();
        ((Activity) context).getFragmentManager().beginTransaction().replace(R.id.search_result_map_view, this.mapFragment).commitAllowingStateLoss();

        this.mapFragment.setListener(() -> {
            if (onSearchFilterHeaderListener != null)
                onSearchFilterHeaderListener.onMapViewTouched();
        });

        this.tvMoreFilters.setOnClickListener(v -> {
            // Works as a toggle: when the panel is visible it is hidden and the link returns to
            // "more" with a down arrow, otherwise it is shown and the link reads "less" with an up
            // arrow.
            boolean isVisible = layoutMoreFilters.getVisibility() == View.VISIBLE;
            tvMoreFilters.setText(isVisible ? R.string.more_filters : R.string.less_filters);
            Drawable drawable = ThemeUtils.getTintedDrawableFromRes(getContext(), isVisible ? R.drawable.ic_keyboard_arrow_down_dark_grey_24dp : R.drawable.ic_keyboard_arrow_up_dark_grey_24dp);
            tvMoreFilters.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
            layoutMoreFilters.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        });

        // Init checkboxes
        this.checkBoxes = new ArrayList<>();
        this.checkBoxes.add((CheckBox) findViewById(R.id.filters_cb_automatic));
        this.checkBoxes.add((CheckBox) findViewById(R.id.filters_cb_manual));
        this.checkBoxes.add((CheckBox) findViewById(R.id.filters_cb_electric));
        this.checkBoxes.add((CheckBox) findViewById(R.id. filters_cb_hybrid));
        this.checkBoxes.add((CheckBox) findViewById(R.id.filters_cb_diesel));
        this.checkBoxes.add((CheckBox) findViewById(R.id.filters_cb_petrol));
        this.checkBoxes.add((CheckBox) findViewById(R.id.filters_cb_lpg));
        this.checkBoxes.add((CheckBox) findViewById(R.id.filters_cb_air_conditioning));
        this.checkBoxes.add((CheckBox) findViewById(R.id.filters_cb_large_trunk));
        this.checkBoxes.add((CheckBox) findViewById(R.id.filters_cb_folding_seats));
        this.checkBoxes.add((CheckBox) findViewById(R.id.filters_cb_radio_cd));
        this.checkBoxes.add((CheckBox) findViewById(R.id.filters_cb_bluetooth));
        this.checkBoxes.add((CheckBox) findViewById(R.id.filters_cb_gps));
    }

    /**
     * Splits the response by SharingType into the three lists and keeps results of any other type
     * out of all of them; a null response or null results give empty lists, so every later step
     * sees non-null lists.
     */
    public void init(SearchBookingResponse response) {
        this.carSharings = new ArrayList<>();
        this.rideSharings = new ArrayList<>();
        this.shuttles = new ArrayList<>();
        this.parkings = new ArrayList<>();

        if (response != null) {
            if (response.getResults() != null) {
                for (SearchBookingResult booking : response.getResults()) {
                    if (SharingType.CAR_SHARING.equals(booking.getType())) {
                        this.carSharings.add(booking);
                    } else if (SharingType.RIDE_SHARING.equals(booking.getType())) {
                        this.rideSharings.add(booking);
                    } else if (SharingType.SHUTTLE.equals(booking.getType())) {
                        this.shuttles.add(booking);
                    }
                }
            }

            // Without a start-parkings facet the parking list stays empty, which hides the spinner
            // and makes spinner clicks do nothing.
            if (response.getMetadata() != null && response.getMetadata().getFacets() != null && response.getMetadata().getFacets().getStartParkings() != null) {
                this.parkings = response.getMetadata().getFacets().getStartParkings();
            }
        }

        boolean showCarSharingTab = !this.carSharings.isEmpty();
        boolean showRideSharingTab = !this.rideSharings.isEmpty();
        boolean showShuttleTab = !this.shuttles.isEmpty();

        // Selecting a tab here or below goes through the listener set in inflate, which calls
        // init(SharingType) as well; the call at the end of this method then applies the chosen
        // type again.
        this.tlBookingType.removeAllTabs();

        int tabCount = 1;
        // The car-sharing tab is always present, even with no car-sharing results, so tab index 0
        // is always car sharing.
        this.tlBookingType.addTab(this.tlBookingType.newTab().setText(R.string.mybookings_type_car_sharing).setTag(SharingType.CAR_SHARING));

        // Without a company or contract only car sharing is offered, whatever the response holds.
        Contract contract = null;
        if (SessionData.getInstance().getCompany() != null) {
            contract = SessionData.getInstance().getCompany().getContract();
        }


        if (contract != null) {
            // When ride sharing is allowed its tab is always at index 1, which the initial tab
            // selection below relies on.
            if (contract.isRideSharing()) {
                tabCount++;
                this.tlBookingType.addTab(this.tlBookingType.newTab().setText(R.string.mybookings_type_ride_sharing).setTag(SharingType.RIDE_SHARING));
            } else {
                showRideSharingTab = false;
            }

            // The shuttle tab, when added, is always the last one, so its index is tabCount - 1.
            if (contract.isShuttle()) {
                tabCount++;
                this.tlBookingType.addTab(this.tlBookingType.newTab().setText(R.string.mybookings_type_shuttle).setTag(SharingType.SHUTTLE));
            } else {
                showShuttleTab = false;
            }
        } else {
            showRideSharingTab = false;
            showShuttleTab = false;
        }

        // With only the car-sharing tab the whole tab strip is hidden.
        this.layoutBookingTypeTabs.setVisibility(tabCount > 1 ? View.VISIBLE : View.GONE);

        this.parkingsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, this.parkings);
        this.spinnerParking.setAdapter(this.parkingsAdapter);
        // Opens the matching parking marker's info window, if one is on the map, then filters by
        // that parking; a parking without an id still resets the spinner text and refilters with
        // its null id.
        this.spinnerParking.setOnItemClickListener((adapterView, view, index, l) -> {
            Parking selectedParking = parkingsAdapter.getItem(index);
            Marker selectedMarker = null;
            if (selectedParking != null && selectedParking.getId() != null) {
                for(Marker marker : markers) {
                    if (marker.getTag() != null && marker.getTag() instanceof ParkingMarkerInfo && selectedParking.getId().equals(((ParkingMarkerInfo) marker.getTag()).parking.getId())) {
                        selectedMarker = marker;
                        break;
                    }
                }
            }
            if (selectedMarker != null)
                selectedMarker.showInfoWindow();
            selectedParkingId = (selectedParking != null ? selectedParking.getId() : null);
            spinnerParking.setText((selectedParking != null ? selectedParking.getName() : null));
            spinnerParking.dismissDropDown();
            filterResult();
        });
        // With no parkings a click does nothing; otherwise the dropdown is filtered with a null
        // constraint and then opened.
        this.spinnerParking.setOnClickListener(view -> {
            if (parkings.size() > 0) {
                spinnerParking.getFilter().filter(null);
                spinnerParking.showDropDown();
            }
        });

        // Falls back from car sharing only when it has no results, preferring ride sharing, then
        // shuttle; for example, with a contract allowing both and only shuttle results the tabs
        // are car, ride, shuttle, tabCount is 3, and index 2 is selected.
        SharingType initTab = SharingType.CAR_SHARING;
        if (!showCarSharingTab) {
            if (showRideSharingTab) {
                initTab = SharingType.RIDE_SHARING;
                try {
                    Objects.requireNonNull(this.tlBookingType.getTabAt(1)).select();
                } catch (Exception e) {
                }
            } else if (showShuttleTab) {
                initTab = SharingType.SHUTTLE;
                try {
                    Objects.requireNonNull(this.tlBookingType.getTabAt(tabCount - 1)).select();
                } catch (Exception e) {
                }
            }
        }

        this.init(initTab);
    }

    public void setOnSearchFilterHeaderListener(OnSearchFilterHeaderListener listener) {
        this.onSearchFilterHeaderListener = listener;
    }

    /**
     * Resets all selections for the given type and reports the type's full list; a null type
     * becomes car sharing.
     */
    private void init(SharingType type) {
        this.selectedBookingType = (type != null ? type : SharingType.CAR_SHARING);
        this.selectedParkingId = null;
        this.spinnerParking.setText(null);
        this.spinnerParking.dismissDropDown();
        this.selectedRideSharingBookingId = null;
        this.selectedShuttleRouteId = null;
        if (this.selectedGearTypes != null) this.selectedGearTypes.clear();
        if (this.selectedFuelTypes != null) this.selectedFuelTypes.clear();
        if (this.selectedAccessories != null) this.selectedAccessories.clear();

        // Each listener is removed before unchecking so that resetting the boxes does not fire
        // onCheckedChanged and filterResult once per box, then it is attached again.
        for (CheckBox checkbox : this.checkBoxes) {
            checkbox.setOnCheckedChangeListener(null);
            checkbox.setChecked(false);
            checkbox.setOnCheckedChangeListener(this);
        }

        ArrayList<SearchBookingResult> filteredResult = null;
        // A tab change needs no filtering because every selection was just cleared, so the
        // unfiltered list is the result.
        switch (this.selectedBookingType) {
            case RIDE_SHARING:
                filteredResult = this.rideSharings;
                break;
            case SHUTTLE:
                filteredResult = this.shuttles;
                break;
            case CAR_SHARING: default:
                filteredResult = this.carSharings;
                break;
        }

        int count = filteredResult.size();
        tvResultCount.setText(count > 0 ? getContext().getString(R.string.booking_search_result_count, count) : getContext().getString(R.string.booking_no_result));

        // The more-filters link appears only for car or ride sharing with at least one result,
        // since shuttles ignore the checkbox filters; inside that case the parking spinner appears
        // only for car sharing when parking facets exist.
        if (count > 0 && (SharingType.CAR_SHARING.equals(this.selectedBookingType) || SharingType.RIDE_SHARING.equals(this.selectedBookingType))) {
            this.tvMoreFilters.setText(R.string.more_filters);
            Drawable drawable = ThemeUtils.getTintedDrawableFromRes(getContext(), R.drawable.ic_keyboard_arrow_down_dark_grey_24dp);
            this.tvMoreFilters.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
            if (SharingType.CAR_SHARING.equals(this.selectedBookingType) && this.parkings != null && !this.parkings.isEmpty()) {
                this.spinnerParking.setVisibility(View.VISIBLE);
            } else {
                this.spinnerParking.setVisibility(View.GONE);
            }
            this.tvMoreFilters.setVisibility(View.VISIBLE);
        } else {
            this.tvMoreFilters.setVisibility(View.GONE);
        }
        // The filter panel always starts collapsed after a type change, matching the "more
        // filters" text set above.
        this.layoutMoreFilters.setVisibility(View.GONE);

        if (onSearchFilterHeaderListener != null) onSearchFilterHeaderListener.onFiltersChanged(filteredResult);

        // Before the map is ready this returns at once, and onGoogleApiClientConnected draws the
        // markers later.
        addMarkers();
    }

    /**
     * Rebuilds the result for the selected type from its full list using every current selection,
     * updates the count text and notifies the listener.
     */
    private void filterResult() {
        ArrayList<SearchBookingResult> filteredResult = null;
        if (SharingType.SHUTTLE == this.selectedBookingType) {
            // Shuttles are filtered only by the tapped marker's route id; checkbox and parking
            // filters do not apply to them.
            if (!TextUtils.isEmpty(this.selectedShuttleRouteId)) {
                filteredResult = new ArrayList<>(Collections2.filter(this.shuttles, input -> input.getShuttleInfo() != null && Objects.equals(selectedShuttleRouteId, input.getShuttleInfo().getRouteId())));
            } else {
                filteredResult = new ArrayList<>(this.shuttles);
            }
        } else {
            // Collections2.filter returns a lazy live view, so it is copied into a new list below
            // to keep the result fixed.
            Collection<SearchBookingResult> filtered = Collections2.filter(SharingType.RIDE_SHARING == this.selectedBookingType ? this.rideSharings : this.carSharings, input -> {
                boolean keep = true;
                // A car-sharing booking whose start has no parking always passes the parking
                // filter, and so does every booking while no parking is chosen.
                if (selectedBookingType == SharingType.CAR_SHARING && input.getStart() != null && input.getStart().getParking() != null) {
                    keep = selectedParkingId == null || (input.getStart().getParking().getId().equals(selectedParkingId));
                } else if (selectedBookingType == SharingType.RIDE_SHARING && !TextUtils.isEmpty(selectedRideSharingBookingId) && input.getRideSharingInfo() != null) {
                    keep = Objects.equals(selectedRideSharingBookingId, input.getRideSharingInfo().getBookingId());
                }

                // Bookings without a vehicle skip every checkbox filter; gear and fuel match any
                // one selected value, while accessories must include every selected one, e.g. gear
                // {AUTOMATIC} with fuel {ELECTRIC, HYBRID} and accessories {gps, bluetooth} keeps
                // an automatic hybrid with gps, bluetooth and radio but drops the same car listing
                // only gps.
                if (keep && Objects.requireNonNull(input).getVehicle() != null) {
                    keep = (selectedGearTypes == null || selectedGearTypes.isEmpty() || selectedGearTypes.contains(input.getVehicle().getTransmissionType()));
                    keep = keep && (selectedFuelTypes == null || selectedFuelTypes.isEmpty() || selectedFuelTypes.contains(input.getVehicle().getFuelType()));
                    keep = keep && (selectedAccessories == null || selectedAccessories.isEmpty() || (input.getVehicle().getAccessories() != null && input.getVehicle().getAccessories().containsAll(selectedAccessories)));
                }
                return keep;
            });
            filteredResult = new ArrayList<>(filtered);
        }

        int count = filteredResult.size();
        tvResultCount.setText(count > 0 ? getContext().getString(R.string.booking_search_result_count, count) : getContext().getString(R.string.booking_no_result));

        if (onSearchFilterHeaderListener != null) onSearchFilterHeaderListener.onFiltersChanged(filteredResult);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The selection lists are created on first use, so filterResult must treat null the same
        // as empty.
        if (this.selectedGearTypes == null) this.selectedGearTypes = new ArrayList<>();
        if (this.selectedFuelTypes == null) this.selectedFuelTypes = new ArrayList<>();
        if (this.selectedAccessories == null) this.selectedAccessories = new ArrayList<>();

        // Adds or removes the value tied to the box, with transmission and fuel stored as enums
        // and accessories as their resource strings; remove takes out one matching entry, so each
        // box keeps at most one copy of its value.
        switch (compoundButton.getId()) {
            case R.id.filters_cb_automatic:
                if (isChecked) this.selectedGearTypes.add(TransmissionType.AUTOMATIC);
                else this.selectedGearTypes.remove(TransmissionType.AUTOMATIC);
                break;
            case R.id.filters_cb_manual:
                if (isChecked) this.selectedGearTypes.add(TransmissionType.MANUAL);
                else this.selectedGearTypes.remove(TransmissionType.MANUAL);
                break;
            case R.id.filters_cb_electric:
                if (isChecked) this.selectedFuelTypes.add(FuelType.ELECTRIC);
                else this.selectedFuelTypes.remove(FuelType.ELECTRIC);
                break;
            case R.id.filters_cb_diesel:
                if (isChecked) this.selectedFuelTypes.add(FuelType.DIESEL);
                else this.selectedFuelTypes.remove(FuelType.DIESEL);
                break;
            case R.id.filters_cb_hybrid:
                if (isChecked) this.selectedFuelTypes.add(FuelType.HYBRID);
                else this.selectedFuelTypes.remove(FuelType.HYBRID);
                break;
            case R.id.filters_cb_petrol:
                if (isChecked) this.selectedFuelTypes.add(FuelType.PETROL);
                else this.selectedFuelTypes.remove(FuelType.PETROL);
                break;
            case R.id.filters_cb_lpg:
                if (isChecked) this.selectedFuelTypes.add(FuelType.LPG);
                else this.selectedFuelTypes.remove(FuelType.LPG);
                break;

            case R.id.filters_cb_air_conditioning: {
                if (isChecked) this.selectedAccessories.add(getContext().getString(R.string.tag_air_conditioning));
                else this.selectedAccessories.remove(getContext().getString(R.string.tag_air_conditioning));
                break;
            }
            case R.id.filters_cb_large_trunk: {
                if (isChecked) this.selectedAccessories.add(getContext().getString(R.string.tag_large_trunk));
                else this.selectedAccessories.remove(getContext().getString(R.string.tag_large_trunk));
                break;
            }
            case R.id.filters_cb_folding_seats: {
                if (isChecked) this.selectedAccessories.add(getContext().getString(R.string.tag_folding_seat));
                else this.selectedAccessories.remove(getContext().getString(R.string.tag_folding_seat));
                break;
            }
            case R.id.filters_cb_radio_cd: {
                if (isChecked) this.selectedAccessories.add(getContext().getString(R.string.tag_radio_cd));
                else this.selectedAccessories.remove(getContext().getString(R.string.tag_radio_cd));
                break;
            }
            case R.id.filters_cb_bluetooth: {
                if (isChecked) this.selectedAccessories.add(getContext().getString(R.string.tag_ble));
                else this.selectedAccessories.remove(getContext().getString(R.string.tag_ble));
                break;
            }
            case R.id.filters_cb_gps: {
                if (isChecked) this.selectedAccessories.add(getContext().getString(R.string.tag_gps));
                else this.selectedAccessories.remove(getContext().getString(R.string.tag_gps));
                break;
            }

            default:
                break;
        }

        // Each single box change refilters at once.
        filterResult();
    }

    /**
     * Fetches the map asynchronously and sets it up once; until the callback runs, mapView is null
     * and addMarkers and addMarkerClickListener return without doing anything.
     */
    public void onGoogleApiClientConnected() {
        if (mapFragment == null) {
            return;
        }

        this.mapFragment.getMapAsync(googleMap -> {
            mapView = googleMap;
            // The my-location layer is enabled only when fine or coarse location is already
            // granted; no permission is requested here.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mapView.setMyLocationEnabled(true);
            }

            // getInfoWindow supplies the whole window, so getInfoContents is never used for tagged
            // markers.
            mapView.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @SuppressLint("InflateParams")
                @Override
                public View getInfoWindow(Marker marker) {
                    // Markers without a ParkingMarkerInfo tag get an empty View; a tagged marker
                    // with none of its three fields set returns null here, which lets the map fall
                    // back to getInfoContents.
                    if (marker.getTag() != null && marker.getTag() instanceof ParkingMarkerInfo) {
                        View v = null;
                        ParkingMarkerInfo parkingMarkerInfo = (ParkingMarkerInfo) marker.getTag();
                        if (parkingMarkerInfo.parking != null) {
                            v = LayoutInflater.from(getContext()).inflate(R.layout.marker_info_window_parking, null);
                            TextView tvParkingName = v.findViewById(R.id.tv_parking_name);
                            TextView tvParkingVehicules = v.findViewById(R.id.tv_parking_vehicule);
                            TextView tvParkingAddress = v.findViewById(R.id.tv_parking_address);
                            tvParkingName.setText(parkingMarkerInfo.parking.getName());
                            tvParkingVehicules.setText(String.valueOf(parkingMarkerInfo.vehicleCount));
                            tvParkingAddress.setText(parkingMarkerInfo.address);
                        } else if (parkingMarkerInfo.rideSharingInfo != null || parkingMarkerInfo.shuttleInfo != null) {
                            v = LayoutInflater.from(getContext()).inflate(R.layout.marker_info_window_simple_address, null);
                            TextView tvInfoTitle = v.findViewById(R.id.tv_name);
                            TextView tvInfoAddress = v.findViewById(R.id.tv_address);
                            tvInfoTitle.setText(parkingMarkerInfo.title);
                            tvInfoAddress.setText(parkingMarkerInfo.address);
                        }
                        // Moves the camera centre north of the marker so the marker sits below the
                        // centre, leaving room for the window above it; the shift is 90 / 2^zoom
                        // degrees, e.g. about 0.088 at zoom 10 and about 0.0027 at zoom 15, so it
                        // shrinks as the map zooms in.
                        float zoom = mapView.getCameraPosition().zoom;
                        double latitude = marker.getPosition().latitude + 90/Math.pow(2, zoom);
                        CameraUpdate center =
                                CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, marker.getPosition().longitude), zoom);
                        mapView.animateCamera(center);
                        return v;
                    }
                    return new View(getContext());
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return null;
                }
            });

            // Markers are drawn here as well, because any init that ran before the map existed
            // skipped addMarkers.
            addMarkers();
            addMarkerClickListener();
        });
    }

    /**
     * Redraws every marker for the selected type from its full list, not from the filtered result,
     * so filtering never removes markers.
     */
    private void addMarkers() {
        if (mapView == null) {
            return;
        }

        ArrayList<SearchBookingResult> filteredResult;
        switch (selectedBookingType) {
            case RIDE_SHARING:
                filteredResult = rideSharings;
                break;
            case SHUTTLE:
                filteredResult = shuttles;
                break;
            case CAR_SHARING:
            default:
                filteredResult = carSharings;
                break;
        }

        // Clearing the map drops every marker, and markers is replaced so the spinner search never
        // reaches removed ones.
        mapView.clear();
        markers = new ArrayList<>();

        // The type lists are null until init(SearchBookingResponse) runs, in which case the map is
        // left empty.
        if (filteredResult == null) {
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // Ride-sharing and shuttle bookings get one marker each at their start coordinates, and
        // bookings missing any field the marker needs are skipped.
        if (SharingType.RIDE_SHARING == this.selectedBookingType) {
            for (SearchBookingResult booking : filteredResult) {
                if (booking.getRideSharingInfo() != null && booking.getStart() != null && booking.getStart().getCoordinates() != null && booking.getStart().getAddress() != null) {
                    ParkingMarkerInfo info = new ParkingMarkerInfo();
                    info.rideSharingInfo = booking.getRideSharingInfo();
                    info.title = DateHelper.prettyDateTime(getContext(), booking.getStart().getDate());
                    info.address = booking.getStart().getAddress().getAddressText();
                    BitmapDescriptor parkingIcon = BitmapDescriptorFactory.fromResource(ThemeUtils.getMapMarker());
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(new LatLng(booking.getStart().getCoordinates().getLatitude(), booking.getStart().getCoordinates().getLongitude()))
                            .icon(parkingIcon);
                    Marker marker = mapView.addMarker(markerOptions);
                    marker.setTag(info);
                    markers.add(marker);
                    builder.include(marker.getPosition());
                }
            }
        } else if (SharingType.SHUTTLE == this.selectedBookingType) {
            for (SearchBookingResult booking : filteredResult) {
                if (booking.getShuttleInfo() != null && booking.getShuttleInfo().getShuttleCompany() != null && booking.getStart() != null && booking.getStart().getCoordinates() != null && booking.getStart().getAddress() != null) {
                    ParkingMarkerInfo info = new ParkingMarkerInfo();
                    info.shuttleInfo = booking.getShuttleInfo();
                    info.title = booking.getShuttleInfo().getShuttleCompany().getName();
                    info.address = booking.getStart().getAddress().getAddressText();
                    BitmapDescriptor parkingIcon = BitmapDescriptorFactory.fromResource(ThemeUtils.getMapMarker());
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(new LatLng(booking.getStart().getCoordinates().getLatitude(), booking.getStart().getCoordinates().getLongitude()))
                            .icon(parkingIcon);
                    Marker marker = mapView.addMarker(markerOptions);
                    marker.setTag(info);
                    markers.add(marker);
                    builder.include(marker.getPosition());
                }
            }
        } else {
            // Car-sharing bookings are grouped by start parking id, one marker per parking placed
            // at the parking's own coordinates; e.g. three bookings, two at parking A and one at
            // B, give two markers with counts 2 and 1, and the local map hides the parkings field
            // of the same name.
            Map<String, ParkingMarkerInfo> parkings = new HashMap<>();
            for (SearchBookingResult booking: filteredResult) {
                if (booking.getStart() != null && booking.getStart().getParking() != null && booking.getStart().getParking().getId() != null) {
                    Parking p = booking.getStart().getParking();
                    ParkingMarkerInfo info = parkings.get(p.getId());
                    if (info == null) {
                        info = new ParkingMarkerInfo();
                        info.parking = p;
                        // The address comes from the first booking seen for that parking.
                        info.address = (booking.getStart().getAddress() != null ? booking.getStart().getAddress().getAddressText() : null);
                    }
                    info.vehicleCount++;
                    parkings.put(p.getId(), info);
                }
            }

            if (!parkings.isEmpty()) {
                BitmapDescriptor parkingIcon = BitmapDescriptorFactory.fromResource(ThemeUtils.getMapMarker());
                for (ParkingMarkerInfo info : parkings.values()) {
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(new LatLng(info.parking.getCoordinates().getLatitude(), info.parking.getCoordinates().getLongitude()))
                            .icon(parkingIcon);
                    Marker marker = mapView.addMarker(markerOptions);
                    marker.setTag(info);
                    markers.add(marker);
                    builder.include(marker.getPosition());
                }
            }
        }

        // LatLngBounds.Builder.build fails with no points, so the camera is fitted to the markers,
        // with the padding dimension, only when at least one marker exists.
        if (markers.size() > 0) {
            try {
                mapView.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), getContext().getResources().getDimensionPixelSize(R.dimen.search_result_map_padding)));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Marker taps set a selection and refilter, and closing any info window clears all selections
     * and refilters.
     */
    private void addMarkerClickListener() {
        if (mapView == null) {
            return;
        }

        mapView.setOnMarkerClickListener(marker -> {
            marker.showInfoWindow();

            if (marker.getTag() != null && marker.getTag() instanceof ParkingMarkerInfo) {
                ParkingMarkerInfo parkingMarkerInfo = (ParkingMarkerInfo) marker.getTag();
                // A tap sets only the selection matching the marker's kind, leaving the others as
                // they were.
                if (parkingMarkerInfo.parking != null) {
                    selectedParkingId = parkingMarkerInfo.parking.getId();
                    spinnerParking.setText(parkingMarkerInfo.parking.getName());
                    spinnerParking.dismissDropDown();
                } else if (parkingMarkerInfo.rideSharingInfo != null) {
                    selectedRideSharingBookingId = parkingMarkerInfo.rideSharingInfo.getBookingId();
                } else if (parkingMarkerInfo.shuttleInfo != null) {
                    selectedShuttleRouteId = parkingMarkerInfo.shuttleInfo.getRouteId();
                }
                filterResult();
            }

            // Returning true consumes the tap, so the map's default handling does not run and the
            // info window opens only through the showInfoWindow call above.
            return true;
        });

        // Closing the window clears every selection, not just the one the marker set, while the
        // checkbox filters stay in force.
        mapView.setOnInfoWindowCloseListener(marker -> {
            selectedParkingId = null;
            spinnerParking.setText(null);
            spinnerParking.dismissDropDown();
            selectedRideSharingBookingId = null;
            selectedShuttleRouteId = null;
            filterResult();
        });
    }

}
