/*
 * Lists the two transmission kinds and converts them to and from their exact constant names for
 * LoganSquare string-based fields.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.typeconverters.StringBasedTypeConverter;

public enum TransmissionType {
    AUTOMATIC,
    MANUAL;

    public static class EnumConverter extends StringBasedTypeConverter<TransmissionType> {

        @Override
        public TransmissionType getFromString(String string) {
            // valueOf is case-sensitive and throws for any other string or null.
            return TransmissionType.valueOf(string);
        }

        @Override
        public String convertToString(TransmissionType object) {
            return object.toString();
        }
    }
}
