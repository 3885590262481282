/*
 * Fine record with a cost and a Joda DateTime, mapped to JSON by LoganSquare and declared
 * Parcelable. equals and hashCode compare the date by instant, so the same moment expressed in two
 * time zones counts as equal.
 */
package com.selvivan.glide.models.notification;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.selvivan.glide.utils.converter.StringFromDateTimeConverter;

import java.util.Objects;

import org.joda.time.DateTime;

@SuppressLint("ParcelCreator")
@JsonObject
public class FineInfo implements Parcelable {

	@JsonField
	public double cost;

	@JsonField(typeConverter = StringFromDateTimeConverter.class)
	public DateTime date;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || FineInfo.class != o.getClass()) {
			return false;
		}
		final FineInfo fineInfo = (FineInfo) o;
		// Objects.equals boxes both costs to Double, so NaN matches NaN while 0.0 and -0.0 differ.
		// The dates match when both are null or both name the same instant, so 10:00 UTC and 12:00
		// at +02:00 are equal.
		return Objects.equals(cost, fineInfo.cost) && (this.date == null && fineInfo.date == null
				|| this.date != null && fineInfo.date != null && Objects.equals(this.date.toInstant(), fineInfo.date.toInstant()));
	}

	public double getCost() {
		return cost;
	}

	public DateTime getDate() {
		return date;
	}

	@Override
	public int hashCode() {
		// Hashes the instant rather than the DateTime so the result agrees with equals across time
		// zones.
		return Objects.hash(cost, date == null ? null : date.toInstant());
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public void setDate(DateTime date) {
		this.date = date;
	}

	@NonNull
	@Override
	public String toString() {
		return "FineInfo{" +
				"cost=" + cost +
				", date='" + date + '\'' +
				'}';
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}
}
