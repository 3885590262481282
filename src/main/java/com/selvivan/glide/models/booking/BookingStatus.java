package com.selvivan.glide.models.booking;

import android.content.Context;

import com.bluelinelabs.logansquare.typeconverters.StringBasedTypeConverter;
import com.selvivan.glide.R;

/**
 * Where a booking stands: booked, started, finished or cancelled.
 */
public enum BookingStatus {
    SCHEDULED(R.string.SCHEDULED),
    IN_PROGRESS(R.string.IN_PROGRESS),
    COMPLETED(R.string.COMPLETED),
    CANCELED(R.string.CANCELED);

    /**
     * String resource holding the display label.
     */
    public final int resId;

    BookingStatus(int resId) {
        this.resId = resId;
    }

    public String stringify(Context context) {
        String value = context.getString(resId);
        return "".equals(value) ? name() : value;
    }

    /**
     * Null-safe both ways; an unknown name reads as null.
     */
    public static class EnumConverter extends StringBasedTypeConverter<BookingStatus> {

        @Override
        public BookingStatus getFromString(String string) {
            for (BookingStatus value : values()) {
                if (value.name().equals(string)) {
                    return value;
                }
            }
            return null;
        }

        @Override
        public String convertToString(BookingStatus object) {
            return object == null ? null : object.name();
        }
    }
}
