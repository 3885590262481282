package com.jallazo.inblue.splocalization.sdk.inblue;

/**
 * Receives positions, errors and calibration events from {@link IBSpLocalization}.
 */
public interface SpPositionListener {

    void onPosition(IBLocDevice device);

    void onError(IBSpLocalization.Error error);

    void onCalibrationEvent(String cidpu, IBSpLocalization.CalibrationEvent event);
}
