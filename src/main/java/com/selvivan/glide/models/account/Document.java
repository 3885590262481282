package com.selvivan.glide.models.account;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * The member's identity document: the uploaded front photo and its review status.
 */
@JsonObject
public class Document {

    @JsonField
    public DocumentFile frontFile;

    /**
     * Review status, as Member's: APPROVED, NOT_APPROVED or another (pending) value.
     */
    @JsonField
    public String status;

    public Document() {
    }

    public boolean isApproved() {
        return Member.STATUS_APPROVED.equals(status);
    }

    public boolean isNotApproved() {
        return Member.STATUS_NOT_APPROVED.equals(status);
    }

    public DocumentFile getFrontFile() {
        return frontFile;
    }

    public void setFrontFile(DocumentFile frontFile) {
        this.frontFile = frontFile;
    }
}
