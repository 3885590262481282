package com.selvivan.glide.models.custom_fields;

import com.bluelinelabs.logansquare.typeconverters.StringBasedTypeConverter;

/**
 * Kind of input a company custom field takes.
 */
public enum CompanyCustomFieldType {
    TEXT,
    NUMERIC,
    BOOLEAN,
    PHONE_NUMBER,
    FILE;

    /**
     * Null-safe both ways; an unknown name reads as null.
     */
    public static class EnumConverter extends StringBasedTypeConverter<CompanyCustomFieldType> {

        @Override
        public CompanyCustomFieldType getFromString(String string) {
            for (CompanyCustomFieldType value : values()) {
                if (value.name().equals(string)) {
                    return value;
                }
            }
            return null;
        }

        @Override
        public String convertToString(CompanyCustomFieldType object) {
            return object == null ? null : object.name();
        }
    }
}
