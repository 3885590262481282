/*
 * Holds one vehicle's details as read from JSON, with getters and setters used by its mapper and
 * helpers that build display text. Names come from brand and model, accessory tags become a
 * comma-separated list of localized labels, and the transmission becomes a localized label. equals
 * and hashCode compare the same set of fields, which leaves out type.
 */
package com.selvivan.glide.models.booking;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.selvivan.glide.R;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

@JsonObject
public class Vehicle {
    /**
     * Any reference field may be null after parsing, since absent or null JSON values leave or set
     * it to null; the helpers below must cope with that.
     */
    @JsonField
    public String brand, category, color, id, model, pictureUrl, registrationNumber, serviceLevel, version, fuelCardPinCode, type;
    @JsonField(typeConverter = FuelType.EnumConverter.class)
    public FuelType fuelType;
    @JsonField(typeConverter = TransmissionType.EnumConverter.class)
    public TransmissionType transmissionType;
    /**
     * Stays 0 when the JSON has no seat count.
     */
    @JsonField
    public int seats;
    @JsonField
    public List<String> accessories;
    @JsonField
    public Coordinates coordinates;
    @JsonField
    public FuelLevel fuelLevel;

    public String getBrand() {
        return brand;
    }

    public String getCategory() {
        return category;
    }

    public String getColor() {
        return color;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public String getFuelCardPinCode() {
        return fuelCardPinCode;
    }

    public String getId() {
        return id;
    }

    public String getModel() {
        return model;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public String getServiceLevel() {
        return serviceLevel;
    }

    public String getType() {
        return type;
    }

    public FuelType getFuelType() {
        return fuelType;
    }

    public FuelLevel getFuelLevel() {
        return fuelLevel;
    }

    /**
     * Plain concatenation turns a missing part into the text null: brand "B" with no model gives
     * "B null". getVehicleName avoids this.
     */
    public String getName() {
        return brand + " " + model;
    }

    public String getVersion() {
        return version;
    }

    public int getSeats() {
        return seats;
    }

    public List<String> getAccessories() {
        return accessories;
    }

    public TransmissionType getTransmissionType() {
        return transmissionType;
    }

    /**
     * Exact, case-sensitive match on type, as in isScooter; a null type gives false.
     */
    public boolean isCommercial() {
        return Objects.equals(type, "COMMERCIAL");
    }

    /**
     * An unset fuelType simply gives false.
     */
    public boolean isElectric() {
        return Objects.equals(FuelType.ELECTRIC, fuelType);
    }

    public boolean isScooter() {
        return Objects.equals(type, "MOTOR_SCOOTER");
    }

    public void setAccessories(List<String> accessories) {
        this.accessories = accessories;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public void setFuelCardPinCode(String fuelCardPinCode) {
        this.fuelCardPinCode = fuelCardPinCode;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    public void setServiceLevel(String serviceLevel) {
        this.serviceLevel = serviceLevel;
    }

    public void setTransmissionType(TransmissionType transmissionType) {
        this.transmissionType = transmissionType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFuelType(FuelType fuelType) {
        this.fuelType = fuelType;
    }

    public void setFuelLevel(FuelLevel fuelLevel) {
        this.fuelLevel = fuelLevel;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSeats(int seats) {
        this.seats = seats;
    }

    /**
     * Leaves out whichever part is null but keeps the trailing space after a brand with no model:
     * brand "B" with model null gives "B ", and both null give an empty string.
     */
    public String getVehicleName() {
        String vehicleName = "";
        if (Objects.nonNull(brand)) {
            vehicleName += brand + " ";
        }
        if (Objects.nonNull(model)) {
            vehicleName += model;
        }

        return vehicleName;
    }

    /**
     * Builds a comma-separated list of display labels for the accessories the map knows, in list
     * order. The map keys are the context's own tag strings, so an accessory matches only when it
     * equals that text exactly; entries with no match are skipped. For accessories [gps tag, "roof
     * box", air-conditioning tag], the result is "<gps label>, <air conditioning label>". A null
     * or empty list, or one with no matches, yields an empty string, and a repeated tag repeats
     * its label.
     */
    public String formatAccessories(final Context context) {
        // The map is rebuilt on every call because its keys are the strings the given context
        // resolves.
        final HashMap<String, Integer> accessoryMap = new HashMap<String, Integer>() {{
            put(context.getString(R.string.tag_air_conditioning), R.string.filtered_tag_cb_air_conditioning);
            put(context.getString(R.string.tag_large_trunk), R.string.filtered_tag_cb_large_truck);
            put(context.getString(R.string.tag_folding_seat), R.string.filtered_tag_cb_folding_seat);
            put(context.getString(R.string.tag_radio_cd), R.string.filtered_tag_cb_radio_cd);
            put(context.getString(R.string.tag_ble), R.string.filtered_tag_cb_bluetooth);
            put(context.getString(R.string.tag_gps), R.string.filtered_tag_cb_gps);
        }};

        StringBuilder accessoryNames = new StringBuilder();

        if (this.accessories != null && !this.accessories.isEmpty()) {
            for (int i = 0; i < this.accessories.size(); i++) {

                Integer accessoryName = accessoryMap.get(this.accessories.get(i));

                // A null result means the tag is not in the map; the positive check also rules out
                // a zero resource id.
                if (accessoryName != null && accessoryName > 0) {

                    // The separator goes before a matched tag only when an earlier tag has matched.
                    if (accessoryNames.length() > 0) {
                        accessoryNames.append(", ");
                    }

                    accessoryNames.append(context.getString(accessoryName));
                }
            }
        }

        return accessoryNames.toString();
    }

    /**
     * Only MANUAL gets the manual label; every other value, null included, is shown as automatic.
     */
    public String formatTransmission(final Context context) {

        if (transmissionType == TransmissionType.MANUAL) {
            return context.getString(R.string.book_transmission_type_manual);
        }

        return context.getString(R.string.book_transmission_type_auto);
    }

    /**
     * Hashes the same fields that equals compares, so equal vehicles hash alike; type is in
     * neither.
     */
    @Override
    public int hashCode() {
        return Objects.hash(brand, category, color, fuelType, fuelLevel, id, model, pictureUrl, registrationNumber, seats, serviceLevel, transmissionType, version, accessories, coordinates, fuelCardPinCode);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // An exact class match is required, so an instance of a subclass never equals a plain
        // Vehicle.
        if (obj == null || (Vehicle.class != obj.getClass()))
            return false;
        Vehicle test = (Vehicle) obj;
        // True only when every listed field matches by Objects.equals, which treats two nulls as
        // equal; seats is boxed for the comparison.
        return !(!Objects.equals(this.brand, test.brand) || !Objects.equals(this.category, test.category) || !Objects.equals(this.color, test.color) ||
                !Objects.equals(this.fuelType, test.fuelType) || !Objects.equals(this.fuelLevel, test.fuelLevel) || !Objects.equals(this.id, test.id) ||
                !Objects.equals(this.model, test.model) || !Objects.equals(this.pictureUrl, test.pictureUrl) || !Objects.equals(this.registrationNumber, test.registrationNumber) ||
                !Objects.equals(this.seats, test.seats) || !Objects.equals(this.serviceLevel, test.serviceLevel) || !Objects.equals(this.transmissionType, test.transmissionType) ||
                !Objects.equals(this.version, test.version) || !Objects.equals(this.accessories, test.accessories) || !Objects.equals(this.coordinates, test.coordinates) ||
                !Objects.equals(this.fuelCardPinCode, test.fuelCardPinCode));
    }

    @Override
    @NonNull
    public String toString() {
        // Lists each field with its value; null references print as null.
        return "Vehicle{" +
                "brand='" + brand + '\'' +
                ", category='" + category + '\'' +
                ", color='" + color + '\'' +
                ", fuelType='" + fuelType + '\'' +
                ", fuelLevel='" + fuelLevel + '\'' +
                ", id='" + id + '\'' +
                ", model='" + model + '\'' +
                ", pictureUrl='" + pictureUrl + '\'' +
                ", registrationNumber='" + registrationNumber + '\'' +
                ", seats=" + seats +
                ", serviceLevel='" + serviceLevel + '\'' +
                ", transmissionType='" + transmissionType + '\'' +
                ", version='" + version + '\'' +
                ", accessories=" + accessories + '\'' +
                ", coordinates=" + coordinates + '\'' +
                ", fuelCardPinCode=" + fuelCardPinCode +
                '}';
    }
}
