package com.selvivan.glide.utils.converter;

import com.bluelinelabs.logansquare.typeconverters.StringBasedTypeConverter;
import com.selvivan.glide.utils.DateHelper;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Search dates in DateHelper.SEARCH_NO_TIME_ZONE_DATE_FORMAT: the wall-clock time the
 * member picked, without a zone, e.g. "2024-05-02T09:30". Read back in the device's zone.
 */
public class SearchBookingStringFromDateHourMinuteConverter extends StringBasedTypeConverter<DateTime> {

    public static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern(DateHelper.SEARCH_NO_TIME_ZONE_DATE_FORMAT);

    @Override
    public DateTime getFromString(String string) {
        return string == null || string.isEmpty() ? null : FORMATTER.parseDateTime(string);
    }

    @Override
    public String convertToString(DateTime object) {
        return object == null ? null : FORMATTER.print(object);
    }
}
