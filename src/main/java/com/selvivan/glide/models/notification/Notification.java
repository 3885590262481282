/*
 * Notification record holding an optional booking, a date, optional fine details, an id, a read
 * flag and a type, mapped to and from JSON by LoganSquare. The type is held twice, in the
 * deprecated notificationType and in type. getType returns type and falls back to the deprecated
 * field, so callers see one value whichever key the JSON used. equals and hashCode compare the
 * date by instant and every other field directly.
 */
package com.selvivan.glide.models.notification;

import android.os.Parcel;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.utils.converter.StringFromDateTimeConverter;

import java.util.Objects;

import org.joda.time.DateTime;

@JsonObject
public class Notification {

	@JsonField
	public Booking concernedBooking;

	@JsonField(typeConverter = StringFromDateTimeConverter.class)
	public DateTime date;

	@JsonField
	public FineInfo fineInfos;

	@JsonField
	public String id;

	/**
	 * Older form of type that is still read from and written to JSON. Reading code should go
	 * through getType.
	 */
	@Deprecated
	@JsonField(typeConverter = NotificationType.EnumConverter.class)
	public NotificationType notificationType;

	@JsonField
	public boolean read;

	@JsonField(typeConverter = NotificationType.EnumConverter.class)
	public NotificationType type;

	public Notification() {
	}

	/**
	 * Reads fields in a fixed order: booking, date, fineInfos, id, notificationType, read, type.
	 * Whatever wrote the parcel must use the same order. NotificationType.valueOf throws on a null
	 * or unknown name, and DateTime.parse throws on text it cannot parse. read comes from a single
	 * byte, where any nonzero value means true.
	 */
	public Notification(Parcel in) {
		this.concernedBooking = in.readParcelable(Booking.class.getClassLoader());
		this.date = DateTime.parse(in.readString());
		this.fineInfos = in.readParcelable(FineInfo.class.getClassLoader());
		this.id = in.readString();
		this.notificationType = NotificationType.valueOf(in.readString());
		this.read = in.readByte() != 0;
		this.type = NotificationType.valueOf(in.readString());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || Notification.class != o.getClass()) {
			return false;
		}
		final Notification that = (Notification) o;
		// Compares the stored fields, not getType. An object with only type set is therefore not
		// equal to one holding the same value only in notificationType. The dates match when both
		// are null or name the same instant.
		return Objects.equals(this.read, that.read) &&
				Objects.equals(this.concernedBooking, that.concernedBooking) &&
				(this.date == null && that.date == null
						|| this.date != null && that.date != null && Objects.equals(this.date.toInstant(), that.date.toInstant())) &&
				Objects.equals(this.fineInfos, that.fineInfos)
				&& Objects.equals(this.notificationType, that.notificationType)
				&& Objects.equals(this.id, that.id)
				&& Objects.equals(this.type, that.type);
	}

	public Booking getConcernedBooking() {
		return concernedBooking;
	}

	public DateTime getDate() {
		return date;
	}

	public FineInfo getFineInfos() {
		return fineInfos;
	}

	public String getId() {
		return id;
	}

	@Deprecated
	public NotificationType getNotificationType() {
		return notificationType;
	}

	public NotificationType getType() {
		// Example: JSON with only "notificationType":"FINE" leaves type null, and this returns
		// FINE.
		return type != null ? type : notificationType;
	}

	@Override
	public int hashCode() {
		// Hashes the date's instant so the result stays consistent with equals across time zones.
		return Objects.hash(concernedBooking, date == null ? null : date.toInstant(), fineInfos, id, notificationType, read, type);
	}

	public boolean isRead() {
		return read;
	}

	public void setConcernedBooking(Booking concernedBooking) {
		this.concernedBooking = concernedBooking;
	}

	public void setDate(DateTime date) {
		this.date = date;
	}

	public void setFineInfos(FineInfo fineInfos) {
		this.fineInfos = fineInfos;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Deprecated
	public void setNotificationType(NotificationType notificationType) {
		this.notificationType = notificationType;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public void setType(NotificationType type) {
		this.type = type;
	}

	@NonNull
	@Override
	public String toString() {
		return "Notification{" +
				"concernedBooking=" + concernedBooking +
				", date='" + date + '\'' +
				", fineInfos=" + fineInfos +
				", id='" + id + '\'' +
				", notificationType='" + notificationType + '\'' +
				", read=" + read +
				", type='" + type + '\'' +
				'}';
	}
}
