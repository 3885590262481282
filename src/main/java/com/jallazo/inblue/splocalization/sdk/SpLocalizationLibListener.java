package com.jallazo.inblue.splocalization.sdk;

/**
 * Receives positions, calibration events and errors from {@link SpLocalizationLib}.
 */
public interface SpLocalizationLibListener {

    void onNewPosition(LocDevice locDevice);

    void onCalibrationEvent(String cidpu, SpLocalizationLib.CalibrationEvent calibrationEvent);

    void onError(SpLocalizationLib.Error error);
}
