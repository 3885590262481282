/*
 * Describes a pick-up point as an address, its coordinates and a date-time, compared by value over
 * all three fields.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.selvivan.glide.models.account.Address;
import com.selvivan.glide.utils.converter.StringFromDateHourMinuteConverter;

import java.util.Objects;

import org.joda.time.DateTime;

@JsonObject
public class PickUp {

	@JsonField
	public Address address;

	@JsonField
	public Coordinates coordinates;

	@JsonField(typeConverter = StringFromDateHourMinuteConverter.class)
	public DateTime date;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The exact-class check means an instance of a subclass never equals a PickUp, which keeps
		// equals symmetric.
		if (obj == null || PickUp.class != obj.getClass()) {
			return false;
		}
		PickUp pickUp = (PickUp) obj;
		// Joda DateTime equality compares both the instant and the chronology, so the same moment
		// in two time zones counts as different.
		return Objects.equals(address, pickUp.address) &&
				Objects.equals(coordinates, pickUp.coordinates) &&
				Objects.equals(date, pickUp.date);
	}

	public Address getAddress() {
		return address;
	}

	public Coordinates getCoordinates() {
		return coordinates;
	}

	public DateTime getDate() {
		return date;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal objects share a hash code.
		return Objects.hash(address, coordinates, date);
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
}
