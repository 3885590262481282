/*
 * Describes one end of a search: an address, a date-time and a site id, all mapped to JSON, plus a
 * site time interval that is not mapped.
 */
package com.selvivan.glide.models.booking;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.selvivan.glide.utils.converter.SearchBookingStringFromDateHourMinuteConverter;

import java.util.Objects;

import org.joda.time.DateTime;

@JsonObject
public class SearchDateLocation {

    /**
     * Sentinel meaning no booking time unit; siteTimeInterval holds this value until
     * setSiteTimeInterval is called.
     */
    public static final int TIME_UNIT_OF_BOOKING_NONE = -1;
    /**
     * An alternative interval value offered beside the sentinel; nothing in this class applies it.
     */
    public static final int TIME_UNIT_OF_BOOKING_DEFAULT = 15;

    @JsonField
    public SearchAddress address;
    @JsonField(typeConverter = SearchBookingStringFromDateHourMinuteConverter.class)
    public DateTime date;
    @JsonField
    public String siteId;
    /**
     * Without a JsonField annotation this is neither parsed nor serialized, and it is left out of
     * equals, hashCode and toString, so locations differing only in interval are equal.
     */
    public int siteTimeInterval = TIME_UNIT_OF_BOOKING_NONE;

    public SearchAddress getAddress() {
        return address;
    }

    public DateTime getDate() {
        return date;
    }

    public String getSiteId() {
        return siteId;
    }

    public int getSiteTimeInterval() {
        return siteTimeInterval;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || SearchDateLocation.class != o.getClass()) {
            return false;
        }

        SearchDateLocation that = (SearchDateLocation) o;

        if (!Objects.equals(address, that.address)) {
            return false;
        }
        // Joda DateTime equality also compares chronology and time zone, so the same instant in
        // two zones counts as unequal.
        if (!Objects.equals(date, that.date)) {
            return false;
        }
        return Objects.equals(siteId, that.siteId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, date, siteId);
    }

    public void setAddress(SearchAddress address) {
        this.address = address;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public void setSiteTimeInterval(int siteTimeInterval) {
        this.siteTimeInterval = siteTimeInterval;
    }

    @NonNull
    @Override
    public String toString() {
        return "SearchDateLocation{" +
                "address=" + address +
                ", date=" + date +
                ", siteId='" + siteId + '\'' +
                '}';
    }
}
