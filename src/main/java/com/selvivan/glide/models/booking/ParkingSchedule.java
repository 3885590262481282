/*
 * Holds a parking schedule as an always-open flag plus lists of one-time and recurring slots,
 * which its JSON mapper fills and reads through the accessors below.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.ArrayList;

@JsonObject
public class ParkingSchedule {

	@JsonField
	public boolean alwaysOpen;

	/**
	 * Null when the JSON has no array under this key, as opposed to an empty list for [].
	 */
	@JsonField
	public ArrayList<ParkingOneTimeSlot> oneTimeSlots;

	@JsonField
	public ArrayList<ParkingRecurringSlot> recurringSlots;

	public ArrayList<ParkingOneTimeSlot> getOneTimeSlots() {
		return oneTimeSlots;
	}

	public ArrayList<ParkingRecurringSlot> getRecurringSlots() {
		return recurringSlots;
	}

	public boolean isAlwaysOpen() {
		return alwaysOpen;
	}

	public void setAlwaysOpen(boolean alwaysOpen) {
		this.alwaysOpen = alwaysOpen;
	}

	public void setOneTimeSlots(ArrayList<ParkingOneTimeSlot> oneTimeSlots) {
		this.oneTimeSlots = oneTimeSlots;
	}

	public void setRecurringSlots(ArrayList<ParkingRecurringSlot> recurringSlots) {
		this.recurringSlots = recurringSlots;
	}
}
