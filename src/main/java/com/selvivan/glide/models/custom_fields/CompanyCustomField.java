package com.selvivan.glide.models.custom_fields;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.selvivan.glide.models.booking.UsageType;

import java.util.List;

/**
 * A field a company adds to its members' profile or to its bookings.
 */
@JsonObject
public class CompanyCustomField {

    @JsonField
    public String id;

    @JsonField
    public String localizedLabel;

    @JsonField(typeConverter = CompanyCustomFieldType.EnumConverter.class)
    public CompanyCustomFieldType fieldType;

    /**
     * Order of the field in its form; conditions name fields by position.
     */
    @JsonField
    public int position;

    /**
     * Smallest value of a NUMERIC field, or shortest length of a TEXT field.
     */
    @JsonField
    public int min;

    /**
     * Largest value of a NUMERIC field, or longest length of a TEXT field.
     */
    @JsonField
    public int max;

    @JsonField
    public boolean visible;

    @JsonField
    public boolean visibleConditioned;

    @JsonField
    public CustomFieldCondition visibleCondition;

    @JsonField
    public boolean mandatory;

    @JsonField
    public boolean mandatoryConditioned;

    @JsonField
    public CustomFieldCondition mandatoryCondition;

    @JsonField
    public List<String> usageTypes;

    public CompanyCustomField() {
    }

    /**
     * A field with no usage types applies to every usage.
     */
    public boolean doesApplyToUsageType(UsageType usageType) {
        return usageTypes == null || usageTypes.isEmpty() || (usageType != null && usageTypes.contains(usageType.name()));
    }

    public String getId() {
        return id;
    }

    public String getLocalizedLabel() {
        return localizedLabel;
    }

    public CompanyCustomFieldType getFieldType() {
        return fieldType;
    }

    public int getPosition() {
        return position;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isVisibleConditioned() {
        return visibleConditioned;
    }

    public CustomFieldCondition getVisibleCondition() {
        return visibleCondition;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isMandatoryConditioned() {
        return mandatoryConditioned;
    }

    public CustomFieldCondition getMandatoryCondition() {
        return mandatoryCondition;
    }
}
