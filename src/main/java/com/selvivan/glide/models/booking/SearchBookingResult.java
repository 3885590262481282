/*
 * Represents one bookable search result built on AbstractBooking, adding a flag for results found
 * by flexible search and a price label chosen by service type. getPriceText reads the shuttle
 * price first and falls back to car-sharing cost data. Equality and hashing cover nine inherited
 * booking fields.
 */
package com.selvivan.glide.models.booking;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.Locale;
import java.util.Objects;

@JsonObject
@SuppressLint("ParcelCreator")
public class SearchBookingResult extends AbstractBooking {

    /**
     * Not annotated for JSON and left out of equals, hashCode and toString, so it must be set in
     * code, and two results differing only here are equal.
     */
    public boolean fromFlexibleSearch;

    public SearchBookingResult() {
        super();
        //Default constructor for json mapping
    }

    @Override
    public String getPriceText() {
        if (shuttleInfo != null) {
            double price = shuttleInfo.getPrice();
            // Shuttle info wins outright: once it is present, car-sharing data is never consulted,
            // and a price of 0 or less gives an empty label. For example, 12.5 becomes "12.50"
            // followed by the currency symbol, with the decimal separator taken from the default
            // locale.
            return price > 0 ? String.format(Locale.getDefault(), "%.2f %s", price, getCurrencySymbol()) : "";
        }

        if( carSharingInfo != null && carSharingInfo.getCost() != null ) {
            double price = carSharingInfo.getCost().getEstimatedPriceForDuration();

            // An estimated price of exactly 0 falls back to the total including taxes.
            if( price == 0 ) {
                price = carSharingInfo.getCost().getTotalPriceIncludingTaxes();
            }
            // Private usage shows the label even at zero, so two zero prices give "0.00" with the
            // symbol; other usage types at zero fall through to an empty string.
            if (price > 0 || UsageType.PRIVATE == carSharingInfo.getUsageType()) {
                return String.format(Locale.getDefault(), "%.2f %s", price, getCurrencySymbol());
            }
        }

        return "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || SearchBookingResult.class != o.getClass()) {
            return false;
        }

        // Typed as the parent so the comparison reads inherited fields; only these nine are
        // compared, matching hashCode.
        AbstractBooking that = (SearchBookingResult) o;
        if (!Objects.equals(carSharingInfo, that.carSharingInfo)) {
            return false;
        }
        if (!Objects.equals(comment, that.comment)) {
            return false;
        }
        if (!Objects.equals(end, that.end)) {
            return false;
        }
        if (!Objects.equals(reservedSeats, that.reservedSeats)) {
            return false;
        }
        if (!Objects.equals(rideSharingInfo, that.rideSharingInfo)) {
            return false;
        }
        if (!Objects.equals(shuttleInfo, that.shuttleInfo)) {
            return false;
        }
        if (!Objects.equals(start, that.start)) {
            return false;
        }
        if (!Objects.equals(type, that.type)) {
            return false;
        }
        return Objects.equals(vehicle, that.vehicle);
    }

    @Override
    public int hashCode() {
        return Objects.hash(carSharingInfo, comment, end, reservedSeats, rideSharingInfo, shuttleInfo, start, type, vehicle);
    }

    public boolean isFromFlexibleSearch() {
        return fromFlexibleSearch;
    }

    public void setFromFlexibleSearch(boolean fromFlexibleSearch) {
        this.fromFlexibleSearch = fromFlexibleSearch;
    }

    @NonNull
    @Override
    public String toString() {
        return "SearchBookingResult{" +
                "carSharingInfo=" + carSharingInfo +
                ", comment='" + comment + '\'' +
                ", end=" + end +
                ", reservedSeats=" + reservedSeats +
                ", rideSharingInfo=" + rideSharingInfo +
                ", shuttleInfo=" + shuttleInfo+
                ", start=" + start +
                ", type='" + type + '\'' +
                ", vehicle=" + vehicle +
                '}';
    }
}
