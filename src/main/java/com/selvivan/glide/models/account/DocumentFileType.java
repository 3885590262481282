package com.selvivan.glide.models.account;

import com.bluelinelabs.logansquare.typeconverters.StringBasedTypeConverter;

/**
 * Side of a document that an uploaded file shows.
 */
public enum DocumentFileType {
    FRONT,
    BACK;

    /**
     * Null-safe both ways; an unknown name reads as null.
     */
    public static class EnumConverter extends StringBasedTypeConverter<DocumentFileType> {

        @Override
        public DocumentFileType getFromString(String string) {
            for (DocumentFileType value : values()) {
                if (value.name().equals(string)) {
                    return value;
                }
            }
            return null;
        }

        @Override
        public String convertToString(DocumentFileType object) {
            return object == null ? null : object.name();
        }
    }
}
