package com.selvivan.glide.utils.converter;

import com.bluelinelabs.logansquare.typeconverters.StringBasedTypeConverter;
import com.selvivan.glide.utils.Constants;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Booking dates in {@link Constants#DEFAULT_BOOKING_DATE_FORMAT}, minutes with the zone offset,
 * e.g. "2024-05-02T09:30+02:00". The parsed DateTime keeps the offset it was sent with.
 */
public class StringFromDateHourMinuteConverter extends StringBasedTypeConverter<DateTime> {

    public static final DateTimeFormatter FORMATTER =
            DateTimeFormat.forPattern(Constants.DEFAULT_BOOKING_DATE_FORMAT).withOffsetParsed();

    @Override
    public DateTime getFromString(String string) {
        return string == null || string.isEmpty() ? null : FORMATTER.parseDateTime(string);
    }

    @Override
    public String convertToString(DateTime object) {
        return object == null ? null : FORMATTER.print(object);
    }
}
