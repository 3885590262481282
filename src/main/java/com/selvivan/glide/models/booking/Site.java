/*
 * Holds one bookable site: an id, a name, its address and the time unit used for its bookings.
 * Value-based equals and hashCode cover all four fields, and getBookingTimeIntervalRoundedTo5
 * turns the stored unit into a usable interval.
 */
package com.selvivan.glide.models.booking;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.selvivan.glide.models.account.Address;

import java.util.Objects;

@JsonObject
public class Site {
    @JsonField
    public Address address;

    @JsonField
    public String id;

    @JsonField
    public String name;

    @JsonField
    public int timeUnitOfBooking;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Site site = (Site) o;
        return Objects.equals(address, site.address) &&
                Objects.equals(id, site.id) &&
                Objects.equals(name, site.name) &&
                Objects.equals(timeUnitOfBooking, site.timeUnitOfBooking);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, id, name, timeUnitOfBooking);
    }

    @Override
    @NonNull
    public String toString() {
        return "Site{" +
                "address=" + address +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", timeUnitOfBooking='" + timeUnitOfBooking + '\'' +
                '}';
    }

    public Address getAddress() {
        return address;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getTimeUnitOfBooking() {
        return timeUnitOfBooking;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimeUnitOfBooking(int timeUnitOfBooking) {
        this.timeUnitOfBooking = timeUnitOfBooking;
    }

    /**
     * Time unit of booking rounded to the nearest multiple of 5, or 15 when that is not positive.
     */
    public int getBookingTimeIntervalRoundedTo5() {
        // The float division keeps the fraction before rounding: 12 gives 2.4, rounds to 2 and
        // returns 10; 13 gives 2.6, rounds to 3 and returns 15. Integer division would have turned
        // 13 into 10.
        final int rounded = (Math.round(((float) timeUnitOfBooking / 5)) * 5);
        // Small or negative units fall back here: 2 gives 0.4, rounds to 0; -7 gives -1.4, rounds
        // to -1 and so -5. Both return 15.
        return rounded <= 0 ? 15 : rounded;
    }
}
