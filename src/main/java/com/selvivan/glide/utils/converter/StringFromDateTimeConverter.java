package com.selvivan.glide.utils.converter;

import com.bluelinelabs.logansquare.typeconverters.StringBasedTypeConverter;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Full ISO 8601 date-times (notifications, fines), e.g. "2024-05-02T09:30:00.000+02:00". Any ISO
 * form is read; the offset it was sent with is kept.
 */
public class StringFromDateTimeConverter extends StringBasedTypeConverter<DateTime> {

    @Override
    public DateTime getFromString(String string) {
        return string == null || string.isEmpty() ? null
                : ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(string);
    }

    @Override
    public String convertToString(DateTime object) {
        return object == null ? null : ISODateTimeFormat.dateTime().print(object);
    }
}
