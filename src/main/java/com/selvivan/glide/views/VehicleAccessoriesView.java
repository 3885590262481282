/*
 * Fills a fixed table of twelve text-and-icon slots with a vehicle's characteristics. setVehicle()
 * first builds an ordered list of items: fuel (when known), transmission, seats and color, then
 * each recognized accessory tag in the vehicle's order. Items fill the slots in order and unused
 * slots are hidden. Items beyond the twelfth are not shown.
 */
package com.selvivan.glide.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.selvivan.glide.R;
import com.selvivan.glide.models.booking.FuelType;
import com.selvivan.glide.models.booking.TransmissionType;
import com.selvivan.glide.models.booking.Vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VehicleAccessoriesView extends TableLayout {

    /**
     * Twelve text/icon pairs in display order, from slot 1 to slot 12. They are built once in
     * inflate(), and the list index is the position an item takes.
     */
    public ArrayList<Pair<TextView, ImageView>> accessoryRows;

    public VehicleAccessoriesView(Context context) {
        super(context);
        inflate(context);
    }

    public VehicleAccessoriesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    private void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_vehicle_accessories, this, true);
        accessoryRows = new ArrayList<>();
        accessoryRows.add(new Pair<>((TextView) findViewById(R.id.va_tv_1), (ImageView) findViewById(R.id.va_iv_1)));
        accessoryRows.add(new Pair<>((TextView) findViewById(R.id.va_tv_2), (ImageView) findViewById(R.id.va_iv_2)));
        accessoryRows.add(new Pair<>((TextView) findViewById(R.id.va_tv_3), (ImageView) findViewById(R.id.va_iv_3)));
        accessoryRows.add(new Pair<>((TextView) findViewById(R.id.va_tv_4), (ImageView) findViewById(R.id.va_iv_4)));
        accessoryRows.add(new Pair<>((TextView) findViewById(R.id.va_tv_5), (ImageView) findViewById(R.id.va_iv_5)));
        accessoryRows.add(new Pair<>((TextView) findViewById(R.id.va_tv_6), (ImageView) findViewById(R.id.va_iv_6)));
        accessoryRows.add(new Pair<>((TextView) findViewById(R.id.va_tv_7), (ImageView) findViewById(R.id.va_iv_7)));
        accessoryRows.add(new Pair<>((TextView) findViewById(R.id.va_tv_8), (ImageView) findViewById(R.id.va_iv_8)));
        accessoryRows.add(new Pair<>((TextView) findViewById(R.id.va_tv_9), (ImageView) findViewById(R.id.va_iv_9)));
        accessoryRows.add(new Pair<>((TextView) findViewById(R.id.va_tv_10), (ImageView) findViewById(R.id.va_iv_10)));
        accessoryRows.add(new Pair<>((TextView) findViewById(R.id.va_tv_11), (ImageView) findViewById(R.id.va_iv_11)));
        accessoryRows.add(new Pair<>((TextView) findViewById(R.id.va_tv_12), (ImageView) findViewById(R.id.va_iv_12)));
    }

    public void setVehicle(Vehicle vehicle) {
        // Each item is a map with a "text" String and an "image" drawable resource Integer. Both
        // are read back by those keys when the rows are filled.
        if (accessoryRows != null && !accessoryRows.isEmpty()) {
            ArrayList<Map<String, Object>> accessoryValues = new ArrayList<>();
            if (vehicle != null) {
                if (vehicle.getFuelType() != null) {
                    Map<String, Object> fuelItem = new HashMap<>();
                    fuelItem.put("text", vehicle.getFuelType().stringify(getContext()));
                    // Electric and hybrid both get the electric icon. Any other fuel type gets the
                    // gas icon.
                    fuelItem.put("image", vehicle.getFuelType() == FuelType.ELECTRIC || vehicle.getFuelType() == FuelType.HYBRID ? R.drawable.ic_fuel_electric : R.drawable.ic_fuel_gas);
                    accessoryValues.add(fuelItem);
                }

                Map<String, Object> transmissionItem = new HashMap<>();
                // Anything other than AUTOMATIC, including a null transmission, is shown as
                // manual.
                transmissionItem.put("text", vehicle.getTransmissionType() == TransmissionType.AUTOMATIC ? getContext().getString(R.string.book_transmission_type_auto) : getContext().getString(R.string.book_transmission_type_manual));
                transmissionItem.put("image", vehicle.getTransmissionType() == TransmissionType.AUTOMATIC ? R.drawable.ic_gear_automatic : R.drawable.ic_gear_manual);
                accessoryValues.add(transmissionItem);

                Map<String, Object> seatItem = new HashMap<>();
                // The seat count both picks the plural form and fills its placeholder. For
                // example, 5 seats selects the "other" form, formatted with 5.
                seatItem.put("text", getContext().getResources().getQuantityString(R.plurals.car_seats, vehicle.getSeats(), vehicle.getSeats()));
                seatItem.put("image", R.drawable.ic_seat);
                accessoryValues.add(seatItem);

                Map<String, Object> colorItem = new HashMap<>();
                // A null color gives a null text. The row is still shown, with just the icon.
                colorItem.put("text", vehicle.getColor());
                colorItem.put("image", R.drawable.ic_paint_color);
                accessoryValues.add(colorItem);

                // map to store the relationship between a tag and the correspondent resources. 1 => String resource, 2 => Drawable
                final HashMap<String, Pair<Integer, Integer>> accessoryMap = new HashMap<String, Pair<Integer, Integer>>(){{
                    put(getContext().getString(R.string.tag_air_conditioning), new Pair<>(R.string.filtered_tag_cb_air_conditioning,R.drawable.ic_air_conditioning));
                    put(getContext().getString(R.string.tag_large_trunk), new Pair<>(R.string.filtered_tag_cb_large_truck, R.drawable.ic_car_trunk));
                    put(getContext().getString(R.string.tag_folding_seat), new Pair<>(R.string.filtered_tag_cb_folding_seat, R.drawable.ic_folding_seats));
                    put(getContext().getString(R.string.tag_radio_cd), new Pair<>(R.string.filtered_tag_cb_radio_cd, R.drawable.ic_radio_cd));
                    put(getContext().getString(R.string.tag_ble), new Pair<>(R.string.filtered_tag_cb_bluetooth, R.drawable.ic_bluetooth));
                    put(getContext().getString(R.string.tag_gps), new Pair<>(R.string.filtered_tag_cb_gps, R.drawable.ic_gps));
                }};

                if (vehicle.getAccessories() != null && !vehicle.getAccessories().isEmpty()) {
                    for (int i = 0; i < vehicle.getAccessories().size(); i++) {
                        // Tags with no entry in the map are skipped. A tag listed twice produces
                        // two identical rows.
                        Pair<Integer, Integer> accessory = accessoryMap.get(vehicle.getAccessories().get(i));
                        if (accessory != null) {
                            Map<String, Object> accessoryItem = new HashMap<>();
                            accessoryItem.put("text", getContext().getString(accessory.first));
                            accessoryItem.put("image", accessory.second);
                            accessoryValues.add(accessoryItem);
                        }
                    }
                }
            }

            // show accessories
            for (int i = 0; i < accessoryRows.size(); i++) {
                Pair<TextView, ImageView> accessoryTableRow = accessoryRows.get(i);
                if (i < accessoryValues.size()) {
                    Map<String, Object> item = accessoryValues.get(i);
                    accessoryTableRow.first.setText((String) item.get("text"));
                    accessoryTableRow.second.setImageResource((Integer) item.get("image"));
                    accessoryTableRow.first.setVisibility(VISIBLE);
                    accessoryTableRow.second.setVisibility(VISIBLE);
                } else {
                    // Text and image are cleared as well as hidden, so nothing from an earlier
                    // setVehicle() call lingers in a slot.
                    accessoryTableRow.first.setText(null);
                    accessoryTableRow.second.setImageDrawable(null);
                    accessoryTableRow.first.setVisibility(GONE);
                    accessoryTableRow.second.setVisibility(GONE);
                }
            }
        }
    }
}
