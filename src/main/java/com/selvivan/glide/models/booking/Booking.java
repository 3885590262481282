/*
 * Holds one booking as read from JSON. It adds allowed actions, Bluetooth data, comment, id, state
 * and status to the AbstractBooking fields, and derives display, analytics and key-type answers
 * from them. The virtual key ids and the Invers, MIB and VK checks look up a Bluetooth token
 * through PreferenceHelper by booking id, not the bluetoothToken field; isNonBLEBooking reads the
 * field itself. Price text and vehicle location combine this class's state with inherited fields
 * such as type, vehicle, shuttleInfo and carSharingInfo.
 */
package com.selvivan.glide.models.booking;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.selvivan.glide.utils.PreferenceHelper;

import java.util.Locale;
import java.util.Objects;

@SuppressLint("ParcelCreator")
@JsonObject
public class Booking extends AbstractBooking {

    /**
     * Count of leading id characters that getReservationNumber returns; for id abcde123 the result
     * is abcde.
     */
    public static final int RESERVATION_NUMBER_ID_SUBSTRING = 5;

    @JsonField
    public BookingActions allowedActions;

    @JsonField
    public BluetoothInfo bluetoothInfoEnd;

    @JsonField
    public BluetoothInfo bluetoothInfoStart;

    /**
     * Token as parsed from the booking JSON; of the derived queries below, only isNonBLEBooking
     * reads it.
     */
    @JsonField
    public BluetoothToken bluetoothToken;

    @JsonField
    public String comment;

    @JsonField
    public String id;

    @JsonField(typeConverter = BookingState.EnumConverter.class)
    public BookingState state;

    @JsonField(typeConverter = BookingStatus.EnumConverter.class)
    public BookingStatus status;

    /**
     * Returns the part before the first dash: abc-12-x gives abc, an id with no dash comes back
     * whole, and an id starting with a dash gives an empty string. A null or empty id also gives
     * an empty string.
     */
    public static String getShortId(String bookingId) {
        if (TextUtils.isEmpty(bookingId)) {
            return "";
        }
        return bookingId.split("-")[0];
    }

    /**
     * The coordinate test treats a position as present when latitude or longitude is not zero.
     * So (0, 0) counts as no position.
     */
    public boolean canLocateVehicle() {
        // Each condition short-circuits the next, so the vehicle and its coordinates are read only
        // after they are known to be non-null. The booking must be UPCOMING car sharing with start
        // or lock/unlock allowed.
        return allowedActions != null &&
                (allowedActions.isStart() || allowedActions.isLockUnlock()) &&
                (BookingState.UPCOMING == state) &&
                SharingType.CAR_SHARING.equals(type) &&
                vehicle != null &&
                vehicle.getCoordinates() != null &&
                (vehicle.getCoordinates().getLatitude() != 0 || vehicle.getCoordinates().getLongitude() != 0);

    }

    @Override
    public boolean equals(Object o) {
        // Only objects of exactly class Booking can be equal, not subclasses. It compares comment,
        // id, state, status and allowed actions plus whatever AbstractBooking.equals compares; the
        // Bluetooth fields are not compared.
        if (this == o)
            return true;
        if (o == null || Booking.class != o.getClass())
            return false;
        Booking that = (Booking) o;
        return Objects.equals(comment, that.comment) &&
                Objects.equals(id, that.id) &&
                state == that.state &&
                status == that.status &&
                Objects.equals(allowedActions, that.allowedActions) &&
                super.equals(o);
    }

    public BookingActions getAllowedActions() {
        return allowedActions;
    }

    /**
     * Checks run in priority order: start beats update or cancel, and those beat lock/unlock
     * combined with end. In that last case the unlocked flag PreferenceHelper holds for this id
     * picks Finish or Unlock. With no actions, or none of these combinations, the result is the
     * literal string Null.
     */
    public String getAnalyticsMainAction() {
        if (allowedActions != null) {
            if (allowedActions.isStart()) {
                return "Start";
            } else if (allowedActions.isUpdate() || allowedActions.isCancel()) {
                return "CancelModify";
            } else if (allowedActions.isLockUnlock() && allowedActions.isEnd()) {
                if(PreferenceHelper.getInstance().isBookingVehicleUnlocked(id)) {
                    return "Finish";
                } else {
                    return "Unlock";
                }
            }
        }

        return "Null";
    }

    public BluetoothInfo getBluetoothInfoEnd() {
        return bluetoothInfoEnd;
    }

    public BluetoothInfo getBluetoothInfoStart() {
        return bluetoothInfoStart;
    }

    public BluetoothToken getBluetoothToken() {
        return bluetoothToken;
    }

    @Override
    public String getComment() {
        return comment;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getPriceText() {
        String priceText = "";

        // A non-null shuttleInfo decides alone, so car-sharing cost is never looked at for a
        // shuttle booking, and a shuttle price of zero or less leaves the text empty.
        if (shuttleInfo != null) {
            double tripPrice = shuttleInfo.getPrice();
            if (tripPrice > 0) {
                // Two decimals in the device locale, then a space and the currency symbol: 12.5
                // becomes 12.50, or 12,50 under a locale with a decimal comma.
                priceText = String.format(Locale.getDefault(), "%.2f %s", tripPrice, getCurrencySymbol());
            }
        } else if (carSharingInfo != null && carSharingInfo.getCost() != null) {
            double cost;
            // Past bookings show the final total including taxes; any other state, null included,
            // shows the estimate for the booked duration.
            if (BookingState.PAST.equals(state)) {
                cost = carSharingInfo.getCost().getTotalPriceIncludingTaxes();
            } else {
                cost = carSharingInfo.getCost().getEstimatedPriceForDuration();
            }

            // Private usage shows the price even at zero, as 0.00 and the symbol; other usage
            // types with zero cost give an empty string.
            if (cost > 0 || UsageType.PRIVATE == carSharingInfo.getUsageType()) {
                priceText = String.format(Locale.getDefault(), "%.2f %s", cost, getCurrencySymbol());
            }
        }
        return priceText;
    }

    public String getReservationNumber() {
        // A null id gives null; a non-null id needs at least five characters, or substring throws
        // StringIndexOutOfBoundsException.
        return id == null ? null : id.substring(0, RESERVATION_NUMBER_ID_SUBSTRING);
    }

    public BookingState getState() {
        return state;
    }

    public BookingStatus getStatus() {
        return status;
    }

    public String getVirtualKeyDeviceId() {
        final String result;
        // Uses the token PreferenceHelper returns for this id, not the bluetoothToken field, and
        // gives null when there is none.
        BluetoothToken bluetoothToken = PreferenceHelper.getInstance().getBluetoothTokenForBooking(id);
        if (bluetoothToken != null) {
            result = bluetoothToken.getVirtualKeyDeviceId();
        } else {
            result = null;
        }

        return result;
    }

    public String getVirtualKeyRightId() {
        final String result;
        BluetoothToken bluetoothToken = PreferenceHelper.getInstance().getBluetoothTokenForBooking(id);
        if (bluetoothToken != null) {
            result = bluetoothToken.getVirtualKeyRightId();
        } else {
            result = null;
        }

        return result;
    }

    public boolean hasActions() {
        // True only when the booking is not pre-booked, not canceled, and allows at least one of
        // start, lock/unlock, update, cancel or end; the report flags do not count.
        return !isPreBooked()
                && !BookingStatus.CANCELED.equals(status)
                && allowedActions != null
                && (allowedActions.isStart() || allowedActions.isLockUnlock() || allowedActions.isUpdate() || allowedActions.isCancel() || allowedActions.isEnd());
    }

    @Override
    public int hashCode() {
        // Hashes the same own fields that equals compares, so objects that are equal always share
        // these fields and therefore hash the same.
        return Objects.hash(comment, id, state, status, allowedActions);
    }

    public boolean isInversBooking() {
        // False when PreferenceHelper has no token for this id; the same holds for the MIB and VK
        // checks below.
        BluetoothToken bluetoothToken = PreferenceHelper.getInstance().getBluetoothTokenForBooking(id);
        return bluetoothToken != null && bluetoothToken.isInvers();
    }

    public boolean isMIBBooking() {
        BluetoothToken bluetoothToken = PreferenceHelper.getInstance().getBluetoothTokenForBooking(id);
        return bluetoothToken != null && bluetoothToken.isMIB();
    }

    public boolean isNonBLEBooking() {
        // Reads the parsed field, so a booking whose JSON had no token counts as non-BLE.
        return bluetoothToken == null || bluetoothToken.isNonBLE();
    }

    public boolean isPreBooked() {
        return carSharingInfo != null && carSharingInfo.isPreBooked();
    }

    public boolean isPrivate() {
        return carSharingInfo != null && UsageType.PRIVATE == carSharingInfo.getUsageType();
    }

    public boolean isVKBooking() {
        BluetoothToken bluetoothToken = PreferenceHelper.getInstance().getBluetoothTokenForBooking(id);
        return bluetoothToken != null && bluetoothToken.isVK();
    }

    public boolean isVehicleScooter() {
        return vehicle != null && vehicle.isScooter();
    }

    public void setAllowedActions(BookingActions allowedActions) {
        this.allowedActions = allowedActions;
    }

    public void setBluetoothInfoEnd(BluetoothInfo bluetoothInfoEnd) {
        this.bluetoothInfoEnd = bluetoothInfoEnd;
    }

    public void setBluetoothInfoStart(BluetoothInfo bluetoothInfoStart) {
        this.bluetoothInfoStart = bluetoothInfoStart;
    }

    public void setBluetoothToken(BluetoothToken bluetoothToken) {
        this.bluetoothToken = bluetoothToken;
    }

    @Override
    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setState(BookingState state) {
        this.state = state;
    }

    public void setStatus(BookingStatus status) {
        this.status = status;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Booking{");
        sb.append("allowedActions=").append(allowedActions);
        sb.append(", comment='").append(comment).append('\'');
        sb.append(", id='").append(id).append('\'');
        sb.append(", state=").append(state);
        sb.append(", status=").append(status);
        sb.append(super.toString()).append('}');
        return sb.toString();
    }

}
