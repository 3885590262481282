package com.selvivan.glide.models.booking;

import android.text.TextUtils;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Photos of the vehicle's sides taken for a report: the local file until it is uploaded, then the
 * id the server gave it (the local path is then cleared).
 */
@JsonObject
public class DamageReportPhotos {

    @JsonField
    public String frontLeftPhotoLocalFilePath;

    @JsonField
    public String frontRightPhotoLocalFilePath;

    @JsonField
    public String backRightPhotoLocalFilePath;

    @JsonField
    public String backLeftPhotoLocalFilePath;

    @JsonField
    public String trunkPhotoLocalFilePath;

    @JsonField
    public String frontLeftPhotoId;

    @JsonField
    public String frontRightPhotoId;

    @JsonField
    public String backRightPhotoId;

    @JsonField
    public String backLeftPhotoId;

    @JsonField
    public String trunkPhotoId;

    public DamageReportPhotos() {
    }

    /**
     * True when at least one side has a photo, taken or uploaded.
     */
    public boolean hasPhotos() {
        for (String photo : new String[]{frontLeftPhotoLocalFilePath, frontRightPhotoLocalFilePath, backRightPhotoLocalFilePath,
                backLeftPhotoLocalFilePath, trunkPhotoLocalFilePath, frontLeftPhotoId, frontRightPhotoId, backRightPhotoId,
                backLeftPhotoId, trunkPhotoId}) {
            if (!TextUtils.isEmpty(photo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the four sides have a photo, and the trunk too for a commercial vehicle.
     */
    public boolean hasAllPhotos(boolean isCommercial) {
        return has(frontLeftPhotoLocalFilePath, frontLeftPhotoId) && has(frontRightPhotoLocalFilePath, frontRightPhotoId)
                && has(backRightPhotoLocalFilePath, backRightPhotoId) && has(backLeftPhotoLocalFilePath, backLeftPhotoId)
                && (!isCommercial || has(trunkPhotoLocalFilePath, trunkPhotoId));
    }

    private static boolean has(String localFilePath, String id) {
        return !TextUtils.isEmpty(localFilePath) || !TextUtils.isEmpty(id);
    }

    public String getFrontLeftPhotoLocalFilePath() {
        return frontLeftPhotoLocalFilePath;
    }

    public void setFrontLeftPhotoLocalFilePath(String frontLeftPhotoLocalFilePath) {
        this.frontLeftPhotoLocalFilePath = frontLeftPhotoLocalFilePath;
    }

    public String getFrontRightPhotoLocalFilePath() {
        return frontRightPhotoLocalFilePath;
    }

    public void setFrontRightPhotoLocalFilePath(String frontRightPhotoLocalFilePath) {
        this.frontRightPhotoLocalFilePath = frontRightPhotoLocalFilePath;
    }

    public String getBackRightPhotoLocalFilePath() {
        return backRightPhotoLocalFilePath;
    }

    public void setBackRightPhotoLocalFilePath(String backRightPhotoLocalFilePath) {
        this.backRightPhotoLocalFilePath = backRightPhotoLocalFilePath;
    }

    public String getBackLeftPhotoLocalFilePath() {
        return backLeftPhotoLocalFilePath;
    }

    public void setBackLeftPhotoLocalFilePath(String backLeftPhotoLocalFilePath) {
        this.backLeftPhotoLocalFilePath = backLeftPhotoLocalFilePath;
    }

    public String getTrunkPhotoLocalFilePath() {
        return trunkPhotoLocalFilePath;
    }

    public void setTrunkPhotoLocalFilePath(String trunkPhotoLocalFilePath) {
        this.trunkPhotoLocalFilePath = trunkPhotoLocalFilePath;
    }

    public void setFrontLeftPhotoId(String frontLeftPhotoId) {
        this.frontLeftPhotoId = frontLeftPhotoId;
    }

    public void setFrontRightPhotoId(String frontRightPhotoId) {
        this.frontRightPhotoId = frontRightPhotoId;
    }

    public void setBackRightPhotoId(String backRightPhotoId) {
        this.backRightPhotoId = backRightPhotoId;
    }

    public void setBackLeftPhotoId(String backLeftPhotoId) {
        this.backLeftPhotoId = backLeftPhotoId;
    }

    public void setTrunkPhotoId(String trunkPhotoId) {
        this.trunkPhotoId = trunkPhotoId;
    }
}
