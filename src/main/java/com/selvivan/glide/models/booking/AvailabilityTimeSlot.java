/*
 * Holds one availability window with a start time, an end time and a flag for closed parking. The
 * matching mapper reads and writes it through the setters and getters below. The start and end
 * dates pass through FlexibleSearchDateConverter instead of a default date format.
 */
package com.selvivan.glide.models.booking;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.selvivan.glide.utils.converter.FlexibleSearchDateConverter;

import org.joda.time.DateTime;

@SuppressLint("ParcelCreator")
@JsonObject()
public class AvailabilityTimeSlot implements Parcelable{

    @JsonField(typeConverter = FlexibleSearchDateConverter.class)
    public DateTime end;

    /**
     * Stays false when the JSON omits the field, because parsing starts from a new instance.
     */
    @JsonField
    public boolean parkingClosed;

    @JsonField(typeConverter = FlexibleSearchDateConverter.class)
    public DateTime start;

    public DateTime getEnd() {
        return end;
    }

    public DateTime getStart() {
        return start;
    }

    public boolean isParkingClosed() {
        return parkingClosed;
    }

    public void setEnd(DateTime end) {
        this.end = end;
    }

    public void setParkingClosed(boolean parkingClosed) {
        this.parkingClosed = parkingClosed;
    }

    public void setStart(DateTime start) {
        this.start = start;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors or other special objects are flattened into the
        // parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
