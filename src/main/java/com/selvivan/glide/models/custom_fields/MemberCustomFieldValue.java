/*
 * Data holder for one custom field value of a member. LoganSquare maps the three annotated fields
 * to JSON, while localFilePath exists only in memory. equals and hashCode cover all four fields,
 * so two values parsed from identical JSON differ when only one has a local path set.
 */
package com.selvivan.glide.models.custom_fields;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.Objects;

@JsonObject
public class MemberCustomFieldValue {

	@JsonField
	public String companyCustomFieldId;

	@JsonField
	public CompanyCustomField companyCustomField;

	@JsonField
	public String value;

	public String localFilePath;

	public CompanyCustomField getCompanyCustomField() {
		return companyCustomField;
	}

	public String getCompanyCustomFieldId() {
		return companyCustomFieldId;
	}

	public String getLocalFilePath() {
		return localFilePath;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal objects hash alike. companyCustomField
		// contributes through its own hashCode.
		return Objects.hash(companyCustomFieldId, companyCustomField, value, localFilePath);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Uses an exact class check rather than instanceof, so a subclass instance is never equal
		// to a plain one.
		if (o == null || getClass() != o.getClass()) return false;
		MemberCustomFieldValue that = (MemberCustomFieldValue) o;
		return Objects.equals(companyCustomFieldId, that.companyCustomFieldId)
				&& Objects.equals(companyCustomField, that.companyCustomField)
				&& Objects.equals(value, that.value)
				&& Objects.equals(localFilePath, that.localFilePath);
	}

	public void setCompanyCustomField(CompanyCustomField companyCustomField) {
		this.companyCustomField = companyCustomField;
	}

	public void setCompanyCustomFieldId(String companyCustomFieldId) {
		this.companyCustomFieldId = companyCustomFieldId;
	}

	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@NonNull
	@Override
	public String toString() {
		return "CustomFieldValue{" +
				"companyCustomFieldId=" + companyCustomFieldId +
				"companyCustomField=" + companyCustomField +
				", value='" + value +
				", localFilePath='" + localFilePath +
				'}';
	}

}
