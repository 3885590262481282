/*
 * A pickup or drop-off point for a booking: a time, an address, map coordinates and parking
 * details, mapped to JSON by its generated LoganSquare mapper.
 */
package com.selvivan.glide.models.booking;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.selvivan.glide.models.account.Address;
import com.selvivan.glide.utils.converter.StringFromDateHourMinuteConverter;

import java.util.Objects;

import org.joda.time.DateTime;

@JsonObject
public class DateLocation {

    /**
     * Held as a Joda DateTime in memory; the converter turns it into a string in JSON and back.
     */
    @JsonField(typeConverter = StringFromDateHourMinuteConverter.class)
    public DateTime date;

    @JsonField
    public Address address;

    @JsonField
    public Coordinates coordinates;

    @JsonField
    public Parking parking;

    public Address getAddress() {
        return address;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public DateTime getDate() {
        return date;
    }

    public Parking getParking() {
        return parking;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public void setParking(Parking parking) {
        this.parking = parking;
    }

    /**
     * Two instances are equal when all four fields match under null-safe comparison. Because of
     * the exact class check, a subclass instance is never equal to a DateLocation.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || DateLocation.class != o.getClass()) {
            return false;
        }

        DateLocation that = (DateLocation) o;
        return Objects.equals(date, that.date) &&
                Objects.equals(address, that.address) &&
                Objects.equals(coordinates, that.coordinates) &&
                Objects.equals(parking, that.parking);
    }

    /**
     * Hashes the same four fields that equals compares, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(date, address, coordinates, parking);
    }

    @NonNull
    @Override
    public String toString() {
        return "DateLocation{" +
                "date=" + date +
                ", address=" + address +
                ", coordinates=" + coordinates +
                ", parking=" + parking +
                '}';
    }
}
