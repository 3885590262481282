package com.selvivan.glide.models.custom_fields;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Makes a custom field visible or mandatory while the field at another position holds a value.
 */
@JsonObject
public class CustomFieldCondition {

    @JsonField
    public int dependsOnPosition;

    @JsonField
    public String expectedValueForPosition;

    public CustomFieldCondition() {
    }

    public int getDependsOnPosition() {
        return dependsOnPosition;
    }

    public String getExpectedValueForPosition() {
        return expectedValueForPosition;
    }
}
