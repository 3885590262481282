package com.jallazo.inblue.splocalization.sdk;

/**
 * Some settings to tweak the performance of the localization algorithm.
 */
public class LocSettings {
    public float approachOffset;
    public float leaveOffset;
    public float ponderatorMin;
    public float ponderatorMax;


    /**
     * All four values start at 0. SpLocalizationLib.getSettings returns this instance when the
     * algorithm is not INBLUE.
     */
    public LocSettings() {
        this.approachOffset = 0;
        this.leaveOffset = 0;
        this.ponderatorMin = 0;
        this.ponderatorMax = 0;
    }

    /**
     * Creates an instance and set the optional values.
     * @param approachOffset Offset added to the approach threshold.
     * @param leaveOffset Offset added to the leave threshold.
     * @param ponderatorMin The minimum ponderation value.
     * @param ponderatorMax The maximum ponderation value.
     */
    public LocSettings(float approachOffset, float leaveOffset, float ponderatorMin, float ponderatorMax) {
        // Values are stored as given, with no range check and no check that ponderatorMin is at
        // most ponderatorMax.
        this.approachOffset = approachOffset;
        this.leaveOffset = leaveOffset;
        this.ponderatorMin = ponderatorMin;
        this.ponderatorMax = ponderatorMax;
    }

    public float getApproachOffset() {
        return approachOffset;
    }

    public void setApproachOffset(float approachOffset) {
        this.approachOffset = approachOffset;
    }

    public float getLeaveOffset() {
        return leaveOffset;
    }

    public void setLeaveOffset(float leaveOffset) {
        this.leaveOffset = leaveOffset;
    }

    public float getPonderatorMax() {
        return ponderatorMax;
    }

    public void setPonderatorMax(float ponderatorMax) {
        this.ponderatorMax = ponderatorMax;
    }

    public float getPonderatorMin() {
        return ponderatorMin;
    }

    public void setPonderatorMin(float ponderatorMin) {
        this.ponderatorMin = ponderatorMin;
    }
}
