/*
 * Models a booking: start and end DateLocations, sharing type, seats, vehicle and per-mode details
 * for car sharing, ride sharing and shuttle, all filled by the JSON mapper through the setters.
 * Derived getters turn that raw data into display values. These include descriptions built from
 * Android string resources, minute durations computed with Joda-Time, and free kilometres, prices
 * and formatted amounts taken from the car sharing cost. Most of them return 0, an empty string or
 * null when a piece they need is missing, rather than throwing. Subclasses supply getPriceText.
 */
package com.selvivan.glide.models.booking;

import android.content.Context;

import androidx.annotation.NonNull;

import shared.util.outline.helper.BitMath;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.selvivan.glide.R;
import com.selvivan.glide.models.custom_fields.CustomFieldValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

@JsonObject
public abstract class AbstractBooking
{
    @JsonField
    public CarSharingInfo  carSharingInfo;
    @JsonField
    public DateLocation    end;
    /**
     * The seat count also chooses the plural form and number shown by getDescription.
     */
    @JsonField
    public int             reservedSeats;
    @JsonField
    public RideSharingInfo rideSharingInfo;
    @JsonField
    public ShuttleInfo     shuttleInfo;
    @JsonField
    public DateLocation    start;
    @JsonField(typeConverter = SharingType.EnumConverter.class)
    public SharingType     type;
    @JsonField
    public Vehicle         vehicle;
    @JsonField
    public String          voucherCode;
    /**
     * Stays null when the JSON holds no array for it, and is then left out on output.
     */
    @JsonField
    public ArrayList<CustomFieldValue> bookingCustomValues;
    @JsonField
    public String          comment;

    // <editor-fold desc= "Getters">
    public ArrayList<CustomFieldValue> getBookingCustomValues()
    {
        return bookingCustomValues;
    }

    public CarSharingInfo getCarSharingInfo()
    {
        return carSharingInfo;
    }

    public String         getComment()
    {
        return this.comment;
    }
    public String getCurrencySymbol()
    {
        // A fixed default symbol is used unless car sharing details carry a cost; the cost's own
        // symbol then wins, even if it is null.
        String currencySymbol = "\u20ac";
        if (null != carSharingInfo && null != carSharingInfo.getCost())
        {
            currencySymbol = carSharingInfo.getCost().getCurrencySymbol();
        }
        return currencySymbol;
    }

    public String getDescription(Context context)
    {
        String sharingType;

        // A car sharing booking with details gets the private label only for UsageType.PRIVATE;
        // any other usage type, null included, gets the business label. Other bookings, and car
        // sharing without details, use the type's own stringify text.
        if (SharingType.CAR_SHARING == type && null != carSharingInfo)
        {
            sharingType = UsageType.PRIVATE == carSharingInfo.getUsageType() ? context.getString(R.string.PRIVATE) : context.getString(R.string.BUSINESS);
        }
        else
        {
            sharingType = type.stringify(context);
        }

        sharingType += context.getString(R.string.colon_separator);

        // The trip wording follows isRoundTrip and is lowercased with the default locale before a
        // space is appended.
        String roundTrip = context.getString(isRoundTrip() ? R.string.search_return : R.string.search_one_way);
        sharingType += roundTrip.toLowerCase() + " ";

        // getQuantityString picks the plural form for reservedSeats and also formats the number
        // in. The result reads as label, separator, trip kind, then the "for" text and the persons
        // count.
        sharingType += context.getString(R.string._for) + " " + context.getResources().getQuantityString(R.plurals.persons, reservedSeats, reservedSeats);
        return sharingType;
    }

    public int    getDurationInMinutes()
    {
        if (null != start && null != start.getDate() && null != end && null != end.getDate())
        {
            // minutesBetween counts whole minutes and drops the rest, so 10:00 to 11:30:45 gives
            // 90; it is negative when end precedes start, and any missing date gives 0.
            return Minutes.minutesBetween(start.getDate(), end.getDate()).getMinutes();
        }
        return 0;
    }

    /**
     *
     * @return Remaining duration to the end of the current booking
     */
    public int    getDurationToEndMinutes()
    {
        if (null != end && null != end.getDate())
        {
            // Measured from the current time, so the value turns negative once the end has passed;
            // a missing end also gives 0, which looks the same as an end less than a minute away.
            return Minutes.minutesBetween(new DateTime(), end.getDate()).getMinutes();
        }
        return 0;
    }

    /**
     *
     * @return Remaining duration to the start of the booking
     */
    public int    getDurationToStartInMinutes()
    {
        if (null != start && null != start.getDate())
        {
            // Same scheme toward the start: negative after the start time, and 0 when the start
            // date is missing.
            return Minutes.minutesBetween(new DateTime(), start.getDate()).getMinutes();
        }
        return 0;
    }

    public DateLocation getEnd()
    {
        return end;
    }

    // Free kilometres granted for each started day of the booking
    public long getFreeKms()
    {
        // Needs a cost with a positive per-day allowance and both dates; otherwise 0.
        if (null != carSharingInfo && null != carSharingInfo.getCost() && carSharingInfo.getCost().getFreeKmPerDay() > 0
                && null != start && null != start.getDate() && null != end && null != end.getDate())
        {
            Date startDate = start.getDate().toDate();
            Date endDate = end.getDate().toDate();
            if (null != startDate && null != endDate)
            {
                long millis = endDate.getTime() - startDate.getTime();
                // Integer division drops seconds, then the day count is rounded up. For example,
                // 1500 minutes gives ceil(1.04) = 2 days, so 100 free km per day yields 200, while
                // exactly 1440 minutes gives 1 day and 100.
                long minutes = millis / 1000 / 60;
                long numberOfDays = (long) (Math.ceil(minutes / 1440.0));
                return numberOfDays * carSharingInfo.getCost().getFreeKmPerDay();
            }
        }
        return 0;
    }
    public String getPaymentStatus()
    {
        // Null both when there are no car sharing details and when they carry no payment status.
        return (null == carSharingInfo ) ? null : carSharingInfo.getStatusPayment();
    }
    public double getPrice()
    {
        // Shuttle details take precedence: when both shuttle and car sharing details are set, the
        // shuttle price is returned; with neither, the price is 0.
        if (null != shuttleInfo)
        {
            return shuttleInfo.getPrice();
        }
        else if (null != carSharingInfo && null != carSharingInfo.getCost())
        {
            return carSharingInfo.getCost().getEstimatedPriceForDuration();
        }
        return 0;
    }


    public double getPriceWithoutVoucher()
    {
        if (null != carSharingInfo && null != carSharingInfo.getCost())
        {
            return carSharingInfo.getCost().getEstimatedPriceWithoutVoucher();
        }
        return 0;
    }

    public abstract String getPriceText();

    public String getPriceWithoutVoucherText()
    {
        String priceString = null;
        // Text is produced only for private car sharing with a positive estimate; otherwise the
        // result is null. Formatting uses two decimals in the default locale, so 12.5 becomes
        // "12.50", or "12,50" with a decimal comma, followed by a space and the currency symbol.
        if (null != carSharingInfo && null != carSharingInfo.getCost() && UsageType.PRIVATE == carSharingInfo.getUsageType())
        {
            double priceWithoutVoucher = carSharingInfo.getCost().getEstimatedPriceWithoutVoucher();
            if (priceWithoutVoucher > 0)
            {
                priceString = String.format(Locale.getDefault(),
                        "%.2f %s",
                        priceWithoutVoucher,
                        getCurrencySymbol());
            }
        }
        return priceString;
    }

    public int getReservedSeats()
    {
        return reservedSeats;
    }

    public RideSharingInfo getRideSharingInfo()
    {
        return rideSharingInfo;
    }

    public String getSafetyDepositAmountText()
    {
        String amountText = null;
        // Same format as the price text; a missing cost or a zero or negative deposit gives null.
        if (null != carSharingInfo && null != carSharingInfo.getCost() && carSharingInfo.getCost().getSafetyDepositAmount() > 0)
        {
            double safetyDepositAmount = carSharingInfo.getCost().getSafetyDepositAmount();
            amountText = String.format(Locale.getDefault(), "%.2f %s", safetyDepositAmount, getCurrencySymbol());
        }
        return amountText;
    }

    public ShuttleInfo getShuttleInfo()
    {
        return shuttleInfo;
    }

    public DateLocation    getStart()
    {
        return start;
    }

    public String getStartParkingAdditionalInfo()
    {
        // Starts empty so a missing start or parking yields "", though a parking with no
        // additional information can still return null.
        String res = "";
        if (null != start && null != start.getParking())
        {
            res = this.start.getParking().getAdditionalInformation();
        }
        return res;
    }


    public String getStartParkingName()
    {
        String res = "";
        if (null != start)
        {
            // Car sharing uses the parking name; other types, and car sharing without a parking,
            // fall back to the start address text, and the result is "" when neither applies.
            if (SharingType.CAR_SHARING == type && null != start.getParking())
            {
                res = this.start.getParking().getName();
            }
            else if (null != start.getAddress())
            {
                res = start.getAddress().getAddressText();
            }
        }
        return res;
    }

    public SharingType getType()
    {
        return type;
    }

    public Vehicle         getVehicle()
    {
        return vehicle;
    }

    public String          getVehicleName()
    {
        String res = "";
        if (null != vehicle)
        {
            res = vehicle.getVehicleName();
        }
        return res;
    }

    public String getVoucherCode()
    {
        return voucherCode;
    }
    // </editor-fold>

    // <editor-fold desc= "Other">
    public boolean isRoundTrip()
    {
        // True only for car sharing where start and end both have a parking with equal ids;
        // Objects.equals treats two null ids as equal, so two parkings without ids also count.
        return SharingType.CAR_SHARING == type && null != start && null != start.getParking() && null != end && null != end.getParking() && Objects.equals(start.getParking().getId(), end.getParking().getId());
    }
    // </editor-fold>

    // <editor-fold desc= "Setters">
    public void setBookingCustomValues(ArrayList<CustomFieldValue> bookingCustomValues)
    {
        this.bookingCustomValues = bookingCustomValues;
    }

    public void setCarSharingInfo(CarSharingInfo carSharingInfo)
    {
        this.carSharingInfo = carSharingInfo;
    }

    public void           setComment(String comment)
    {
        this.comment = comment;
    }

    public void           setEnd(DateLocation end)
    {
        this.end = end;
    }

    public void setReservedSeats(int reservedSeats)
    {
        this.reservedSeats = reservedSeats;
    }

    public void setRideSharingInfo(RideSharingInfo rideSharingInfo)
    {
        this.rideSharingInfo = rideSharingInfo;
    }

    public void setShuttleInfo(ShuttleInfo shuttleInfo)
    {
        this.shuttleInfo = shuttleInfo;
    }

    public void           setStart(DateLocation start)
    {
        this.start = start;
    }

    public void setType(SharingType type)
    {
        this.type = type;
    }

    public void setVehicle(Vehicle vehicle)
    {
        this.vehicle = vehicle;
    }

    public void setVoucherCode(String voucherCode)
    {
        this.voucherCode = voucherCode;
    }
    // </editor-fold>

    // <editor-fold desc = "Overrides">
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        { return true; }
        // The exact class must match, so instances of two different subclasses are never equal
        // even with identical fields.
        if (o == null || getClass() != o.getClass())
        { return false; }
        AbstractBooking that = (AbstractBooking) o;
        // The comment takes part in neither equals nor hashCode, so two bookings that differ only
        // in their comment are equal and hash alike; hashCode uses the same field set as equals.
        return reservedSeats == that.reservedSeats &&
                Objects.equals(carSharingInfo, that.carSharingInfo) &&
                Objects.equals(end, that.end) &&
                Objects.equals(rideSharingInfo, that.rideSharingInfo) &&
                Objects.equals(shuttleInfo, that.shuttleInfo) &&
                Objects.equals(start, that.start) &&
                type == that.type &&
                Objects.equals(vehicle, that.vehicle) &&
                Objects.equals(bookingCustomValues, that.bookingCustomValues) &&
                Objects.equals(voucherCode, that.voucherCode);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(carSharingInfo, end, reservedSeats, rideSharingInfo, shuttleInfo, start, type, vehicle, bookingCustomValues, voucherCode);
    }

    @NonNull
    @Override
    public String toString()
    {
        // The comment is also left out of this text; each other field is appended after its label.
        StringBuilder sb = BitMath.toBuilder(", carSharingInfo=");
        sb.append(carSharingInfo);
        sb.append(", end=");
        sb.append(end);
        sb.append(", reservedSeats=");
        sb.append(reservedSeats);
        sb.append(", rideSharingInfo=");
        sb.append(rideSharingInfo);
        sb.append(", shuttleInfo=");
        sb.append(shuttleInfo);
        sb.append(", start=");
        sb.append(start);
        sb.append(", type=");
        sb.append(type);
        sb.append(", vehicle=");
        sb.append(vehicle);
        sb.append(", bookingCustomValues=");
        sb.append(bookingCustomValues);
        sb.append(", voucherCode=");
        sb.append(voucherCode);
        return sb.toString();
    }
    // </editor-fold>
}
