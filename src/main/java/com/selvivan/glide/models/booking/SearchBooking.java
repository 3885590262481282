/*
 * Holds the filters of one booking search: start and end points, each a SearchDateLocation with a
 * date, several string lists of wanted types, a passenger count and a few ids and codes. The JSON
 * mapper reads and writes the @JsonField fields through the setters and getters below. The same
 * twelve fields make up equals, hashCode and toString. lastSearchEmpty sits outside all of these,
 * and getDurationInMinutes derives a length from the start and end dates.
 */
package com.selvivan.glide.models.booking;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.ArrayList;
import java.util.Objects;

import org.joda.time.Minutes;

@SuppressLint("ParcelCreator")
@JsonObject
public class SearchBooking implements Parcelable {

    // Main Filters & Search Options
    @JsonField
    public SearchDateLocation start;
    @JsonField
    public SearchDateLocation end;
    @JsonField
    public ArrayList<String> usageTypes;
    @JsonField
    public ArrayList<String> accessories;
    @JsonField
    public ArrayList<String> categories;
    @JsonField
    public ArrayList<String> fuelTypes;
    @JsonField
    public ArrayList<String> transmissionTypes;
    @JsonField
    public String startParkingId;
    @JsonField
    public String originalBookingId;
    @JsonField
    public int passengers;
    @JsonField
    public String voucherCode;
    @JsonField
    public String companyId;


    public boolean lastSearchEmpty;

    /**
     * Getters
     **/
    public ArrayList<String> getAccessories() {
        return this.accessories;
    }

    public ArrayList<String> getCategories() {
        return this.categories;
    }

    public String getCompanyId() {
        return this.companyId;
    }

    /**
     * Yields 0 when either end point or its date is missing; otherwise it gives the whole minutes
     * from start to end, which is negative when end comes first. For example, a start at 10:00 and
     * an end at 11:30 on the same day gives 90, and 10:00 to 10:00:59 gives 0.
     */
    public int getDurationInMinutes() {
        return start == null || start.getDate() == null
                || end == null || end.getDate() == null
                ? 0
                : Minutes.minutesBetween(start.getDate(), end.getDate()).getMinutes();
    }

    public SearchDateLocation getEnd() {
        return end;
    }

    public ArrayList<String> getFuelTypes() {
        return fuelTypes;
    }

    public String getOriginalBookingId() {
        return this.originalBookingId;
    }

    public int getPassengers() {
        return passengers;
    }

    public SearchDateLocation getStart() {
        return start;
    }

    public String getStartParkingId() {
        return startParkingId;
    }

    public ArrayList<String> getTransmissionTypes() {
        return transmissionTypes;
    }

    public ArrayList<String> getUsageTypes() {
        return usageTypes;
    }

    public String getVoucherCode() {
        return voucherCode;
    }

    public boolean isLastSearchEmpty() {
        return lastSearchEmpty;
    }

    /**
     * Setters
     */
    public void setAccessories(ArrayList<String> accessories) {
        this.accessories = accessories;
    }

    public void setCategories(ArrayList<String> categories) {
        this.categories = categories;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setEnd(SearchDateLocation end) {
        this.end = end;
    }

    public void setFuelTypes(ArrayList<String> fuelTypes) {
        this.fuelTypes = fuelTypes;
    }

    public void setLastSearchEmpty(boolean lastSearchEmpty) {
        this.lastSearchEmpty = lastSearchEmpty;
    }

    public void setOriginalBookingId(String originalBookingId) {
        this.originalBookingId = originalBookingId;
    }

    public void setPassengers(int passengers) {
        this.passengers = passengers;
    }

    public void setStart(SearchDateLocation start) {
        this.start = start;
    }

    public void setStartParkingId(String startParkingId) {
        this.startParkingId = startParkingId;
    }

    public void setTransmissionTypes(ArrayList<String> transmissionTypes) {
        this.transmissionTypes = transmissionTypes;
    }

    public void setUsageTypes(ArrayList<String> usageTypes) {
        this.usageTypes = usageTypes;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    /**
     * Requires the exact class, so an instance of a subclass never equals a SearchBooking. Lists
     * are compared element by element in order, so the same types in a different order make two
     * searches unequal, and a null list differs from an empty one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || SearchBooking.class != o.getClass()) return false;
        SearchBooking that = (SearchBooking) o;
        return passengers == that.passengers &&
                Objects.equals(accessories, that.accessories) &&
                Objects.equals(categories, that.categories) &&
                Objects.equals(end, that.end) &&
                Objects.equals(fuelTypes, that.fuelTypes) &&
                Objects.equals(originalBookingId, that.originalBookingId) &&
                Objects.equals(start, that.start) &&
                Objects.equals(startParkingId, that.startParkingId) &&
                Objects.equals(transmissionTypes, that.transmissionTypes) &&
                Objects.equals(usageTypes, that.usageTypes) &&
                Objects.equals(voucherCode, that.voucherCode) &&
                Objects.equals(companyId, that.companyId);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so a field added to one must be added to
        // the other.
        return Objects.hash(accessories, categories, end, fuelTypes, originalBookingId, passengers, start, startParkingId,
                transmissionTypes, usageTypes, voucherCode, companyId);
    }

    @Override
    @NonNull
    public String toString() {
        // Only the two ids are wrapped in quotes; any null field prints as null.
        return "SearchBooking{" +
                "accessories=" + accessories +
                ", categories=" + categories +
                ", end=" + end +
                ", fuelTypes=" + fuelTypes +
                ", originalBookingId='" + originalBookingId + '\'' +
                ", passengers=" + passengers +
                ", start=" + start +
                ", startParkingId='" + startParkingId + '\'' +
                ", transmissionTypes=" + transmissionTypes +
                ", usageTypes=" + usageTypes +
                ", voucherCode=" + voucherCode +
                ", companyId=" + companyId +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}
