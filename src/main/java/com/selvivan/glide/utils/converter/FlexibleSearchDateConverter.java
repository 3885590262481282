package com.selvivan.glide.utils.converter;

import com.bluelinelabs.logansquare.typeconverters.StringBasedTypeConverter;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Availability slot bounds of the flexible search. Any ISO 8601 form is read (with or without
 * seconds or an offset; an offset is kept); written as "yyyy-MM-dd'T'HH:mm", as the search sends
 * its dates.
 */
public class FlexibleSearchDateConverter extends StringBasedTypeConverter<DateTime> {

    @Override
    public DateTime getFromString(String string) {
        return string == null || string.isEmpty() ? null
                : ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(string);
    }

    @Override
    public String convertToString(DateTime object) {
        return object == null ? null : SearchBookingStringFromDateHourMinuteConverter.FORMATTER.print(object);
    }
}
