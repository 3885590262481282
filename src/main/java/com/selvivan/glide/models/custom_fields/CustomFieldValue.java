package com.selvivan.glide.models.custom_fields;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * The value given to a company custom field.
 */
@JsonObject
public class CustomFieldValue {

    @JsonField
    public String companyCustomFieldId;

    @JsonField
    public String value;

    public CustomFieldValue() {
    }

    public String getCompanyCustomFieldId() {
        return companyCustomFieldId;
    }

    public void setCompanyCustomFieldId(String companyCustomFieldId) {
        this.companyCustomFieldId = companyCustomFieldId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
