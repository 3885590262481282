package com.jallazo.inblue.splocalization.sdk.inblue.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells whether the phone moves, from the accelerometer: it moves while the acceleration differs
 * from gravity by more than a threshold, and is immobile once it has not for IMMOBILE_DELAY_MS.
 * Without an accelerometer the phone counts as immobile.
 */
public class MotionDetector implements SensorEventListener {

    public static final float MOVING_THRESHOLD = 0.6f;
    public static final long IMMOBILE_DELAY_MS = 3000;

    private long lastMovementMs;
    private boolean moving;

    public MotionDetector(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public boolean isMoving() {
        return moving && System.currentTimeMillis() - lastMovementMs < IMMOBILE_DELAY_MS;
    }

    public boolean isImmobile() {
        return !isMoving();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        double acceleration = Math.sqrt(x * x + y * y + z * z);
        if (Math.abs(acceleration - SensorManager.GRAVITY_EARTH) > MOVING_THRESHOLD) {
            moving = true;
            lastMovementMs = System.currentTimeMillis();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
