package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.typeconverters.StringBasedTypeConverter;

/**
 * Whether a booking is still to come (or running) or over. Its name is what member booking
 * queries filter on.
 */
public enum BookingState {
    UPCOMING,
    PAST;

    /**
     * Null-safe both ways; an unknown name reads as null.
     */
    public static class EnumConverter extends StringBasedTypeConverter<BookingState> {

        @Override
        public BookingState getFromString(String string) {
            for (BookingState value : values()) {
                if (value.name().equals(string)) {
                    return value;
                }
            }
            return null;
        }

        @Override
        public String convertToString(BookingState object) {
            return object == null ? null : object.name();
        }
    }
}
