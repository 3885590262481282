/*
 * Holds a booking search as a start and end SearchDateLocation, a passenger count and an id,
 * mapped to JSON by field name and compared by value across all four fields.
 */
package com.selvivan.glide.models.booking;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.Objects;

@JsonObject
@SuppressLint("ParcelCreator")
public class SearchBookingOld implements Parcelable {

    @JsonField
    public SearchDateLocation end;

    @JsonField
    public String id;

    @JsonField
    public int passengers;

    @JsonField
    public SearchDateLocation start;

    /**
     * All fields start null, and passengers starts at 0, until the mapper's setters fill them.
     */
    public SearchBookingOld(){
        // Default constructor for json mapping
    }

    /**
     * Equal only when both objects are exactly this class and passengers, start, end and id all
     * match, with null matching null; hashCode uses the same four fields, so equal objects hash
     * alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || SearchBookingOld.class != o.getClass()) {
            return false;
        }

        SearchBookingOld that = (SearchBookingOld) o;

        // The int is boxed for Objects.equals, which amounts to a plain numeric comparison.
        if (!Objects.equals(passengers, that.passengers)) {
            return false;
        }
        if (!Objects.equals(start, that.start)) {
            return false;
        }
        if (!Objects.equals(end, that.end)) {
            return false;
        }
        return Objects.equals(id, that.id);
    }

    public SearchDateLocation getEnd() {
        return end;
    }

    public String getId() {
        return id;
    }

    public int getPassengers() {
        return passengers;
    }

    public SearchDateLocation getStart() {
        return start;
    }

    @Override
    public int hashCode() {

        return Objects.hash(start, end, passengers, id);
    }

    public void setEnd(SearchDateLocation end) {
        this.end = end;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPassengers(int passengers) {
        this.passengers = passengers;
    }

    public void setStart(SearchDateLocation start) {
        this.start = start;
    }

    @NonNull
    @Override
    public String toString() {
        return  "SearchBooking{" +
                "end=" + end +
                ", start=" + start +
                ", passengers=" + passengers+
                ", id='" + id + '\'' +
                '}';
    }

    /** Parcelable part **/
    @Override
    public int describeContents() {
        // Returns 0, marking no file descriptors among the parcelled contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
