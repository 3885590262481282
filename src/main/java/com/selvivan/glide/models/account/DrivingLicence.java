package com.selvivan.glide.models.account;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.selvivan.glide.utils.converter.StringFromDateConverter;

import org.joda.time.LocalDate;

/**
 * The member's driving licence: number, place and dates of issue, photos and review status.
 */
@JsonObject
public class DrivingLicence {

    @JsonField
    public String licenceNumber;

    @JsonField
    public String cityDeliverance;

    @JsonField(typeConverter = StringFromDateConverter.class)
    public LocalDate deliveranceDate;

    /**
     * Null for a licence without an expiration date.
     */
    @JsonField(typeConverter = StringFromDateConverter.class)
    public LocalDate expirationDate;

    @JsonField
    public DocumentFile frontFile;

    @JsonField
    public DocumentFile backFile;

    @JsonField
    public String status;

    public DrivingLicence() {
    }

    public boolean isApproved() {
        return Member.STATUS_APPROVED.equals(status);
    }

    public boolean isNotApproved() {
        return Member.STATUS_NOT_APPROVED.equals(status);
    }

    public String getLicenceNumber() {
        return licenceNumber;
    }

    public void setLicenceNumber(String licenceNumber) {
        this.licenceNumber = licenceNumber;
    }

    public String getCityDeliverance() {
        return cityDeliverance;
    }

    public void setCityDeliverance(String cityDeliverance) {
        this.cityDeliverance = cityDeliverance;
    }

    public LocalDate getDeliveranceDate() {
        return deliveranceDate;
    }

    public void setDeliveranceDate(LocalDate deliveranceDate) {
        this.deliveranceDate = deliveranceDate;
    }

    public LocalDate getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(LocalDate expirationDate) {
        this.expirationDate = expirationDate;
    }

    public DocumentFile getFrontFile() {
        return frontFile;
    }

    public void setFrontFile(DocumentFile frontFile) {
        this.frontFile = frontFile;
    }

    public DocumentFile getBackFile() {
        return backFile;
    }

    public void setBackFile(DocumentFile backFile) {
        this.backFile = backFile;
    }

    public String getStatus() {
        return status;
    }
}
