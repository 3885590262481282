/*
 * Wraps the metadata and result list of a booking search reply as a value object whose equality
 * and hash depend on both fields.
 */
package com.selvivan.glide.models.booking;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;
import java.util.Objects;

@SuppressLint("ParcelCreator")
@JsonObject
public class SearchBookingResponse implements Parcelable {

    @JsonField
    public BookingMetaData metadata;

    /**
     * Stays null when the key is missing, and is set to null when the value is not an array.
     */
    @JsonField
    public List<SearchBookingResult> results;

    public SearchBookingResponse(){
        // Default constructor for json mapping
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || SearchBookingResponse.class != o.getClass()) {
            return false;
        }

        SearchBookingResponse that = (SearchBookingResponse) o;

        if (!Objects.equals(metadata, that.metadata)) {
            return false;
        }
        // List equality is element-wise and order-sensitive, so the same results in another order
        // make two responses unequal.
        return Objects.equals(results, that.results);
    }

    public BookingMetaData getMetadata() {
        return metadata;
    }

    public List<SearchBookingResult> getResults() {
        return results;
    }

    @Override
    public int hashCode() {
        return Objects.hash(metadata, results);
    }

    public void setMetadata(BookingMetaData metadata) {
        this.metadata = metadata;
    }

    public void setResults(List<SearchBookingResult> results) {
        this.results = results;
    }

    @NonNull
    @Override
    public String toString() {
        return "SearchBookingResponse{" +
                "metadata=" + metadata +
                ", results=" + results +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0, marking no file descriptors among the parcelled contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
