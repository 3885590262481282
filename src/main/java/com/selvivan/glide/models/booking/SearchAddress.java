/*
 * Pairs a formatted address string with coordinates, with value equality and a readable toString.
 */
package com.selvivan.glide.models.booking;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.Objects;

@JsonObject
public class SearchAddress {

	@JsonField
	public Coordinates coordinates;

	@JsonField
	public String formattedAddress;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Requires the exact class, so a subclass instance never compares equal to a
		// SearchAddress.
		if (obj == null || SearchAddress.class != obj.getClass()) {
			return false;
		}
		SearchAddress that = (SearchAddress) obj;
		// Both fields may be null: Objects.equals treats two nulls as equal, and coordinates are
		// compared by their own equals.
		return Objects.equals(formattedAddress, that.formattedAddress) &&
				Objects.equals(coordinates, that.coordinates);
	}

	public Coordinates getCoordinates() {
		return coordinates;
	}

	public String getFormattedAddress() {
		return formattedAddress;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal instances hash alike.
		return Objects.hash(formattedAddress, coordinates);
	}

	public void setCoordinates(Coordinates coordinates) {
		this.coordinates = coordinates;
	}

	public void setFormattedAddress(String formattedAddress) {
		this.formattedAddress = formattedAddress;
	}

	@NonNull
	@Override
	public String toString() {
		return "SearchAddress{" +
				"formattedAddress='" + formattedAddress + '\'' +
				", coordinates=" + coordinates +
				'}';
	}
}
