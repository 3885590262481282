package com.selvivan.glide.utils.converter;

import com.bluelinelabs.logansquare.typeconverters.StringBasedTypeConverter;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Day dates (birth date, driving licence dates) as "yyyy-MM-dd". A JSON null or an empty string
 * gives null, and null is written as JSON null.
 */
public class StringFromDateConverter extends StringBasedTypeConverter<LocalDate> {

    public static final DateTimeFormatter FORMATTER = ISODateTimeFormat.date();

    @Override
    public LocalDate getFromString(String string) {
        return string == null || string.isEmpty() ? null : FORMATTER.parseLocalDate(string);
    }

    @Override
    public String convertToString(LocalDate object) {
        return object == null ? null : FORMATTER.print(object);
    }
}
