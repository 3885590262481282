/*
 * Lists three update levels and maps each to and from its constant name in JSON.
 */
package com.selvivan.glide.models.application;

import com.bluelinelabs.logansquare.typeconverters.StringBasedTypeConverter;

import java.io.Serializable;

public enum UpdateType implements Serializable {
    MANDATORY,
    RECOMMENDED,
    OPTIONAL;



    public static class EnumConverter extends StringBasedTypeConverter<UpdateType>{

        @Override
        public UpdateType getFromString(String string)
        {
            // valueOf is case-sensitive: "MANDATORY" maps, while "mandatory" or an unknown name
            // throws IllegalArgumentException.
            return UpdateType.valueOf(string);
        }

        @Override
        public String convertToString(UpdateType updateType)
        {
            return updateType.toString();
        }
    }
}
