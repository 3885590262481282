/*
 * Pairs a booking id with an owner, with value equality over both fields and a readable toString.
 */
package com.selvivan.glide.models.booking;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.Objects;

@JsonObject
public class RideSharingInfo {

	@JsonField
	public String bookingId;

	@JsonField
	public Owner owner;

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Only exact RideSharingInfo instances compare equal; a subclass instance never does.
		if (obj == null || RideSharingInfo.class != obj.getClass()) {
			return false;
		}
		final RideSharingInfo that = (RideSharingInfo) obj;
		// Compares the same two fields that hashCode hashes, in a different order, which does not
		// affect consistency between the two.
		return Objects.equals(this.owner, that.owner) &&
				Objects.equals(this.bookingId, that.bookingId);
	}

	public String getBookingId() {
		return this.bookingId;
	}

	public Owner getOwner() {
		return this.owner;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.bookingId, this.owner);
	}

	public void setBookingId(final String bookingId) {
		this.bookingId = bookingId;
	}

	public void setOwner(final Owner owner) {
		this.owner = owner;
	}

	@NonNull
	@Override
	public String toString() {
		return "RideSharingInfo{" +
				"bookingId='" + this.bookingId + '\'' +
				", owner=" + this.owner +
				'}';
	}
}
