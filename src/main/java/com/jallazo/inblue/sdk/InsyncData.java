package com.jallazo.inblue.sdk;

/**
 * The vehicle status a TRX sends after a command: locks, levels, openings, tyres, distances and
 * position.
 */
public class InsyncData {
    public boolean lockStatus, ignitionStatus, engineRunning, serviceStatus;
    public boolean frontLeftDoorState, frontRightDoorState, rearLeftDoorState, rearRightDoorState;
    public boolean trunkState, hoodState, rearWindowState;
    public float fuelLevel;
    public byte batteryLevel;
    public float tireFrontLeftPressure, tireFrontRightPressure, tireRearLeftPressure, tireRearRightPressure;
    public int distanceToNextMaintenanceService;
    public long totalDistanceDriven;
    public float latitude, longitude;

    public boolean isLocked() {
        return lockStatus;
    }

    public float getFuelLevel() {
        return fuelLevel;
    }

    public byte getBatteryLevel() {
        return batteryLevel;
    }

    public long getTotalDistanceDriven() {
        return totalDistanceDriven;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public static class Builder {
        private final InsyncData d = new InsyncData();

        public Builder setLockStatus(boolean v) {
            d.lockStatus = v;
            return this;
        }

        public Builder setFuelLevel(float v) {
            d.fuelLevel = v;
            return this;
        }

        public Builder setIgnitionStatus(boolean v) {
            d.ignitionStatus = v;
            return this;
        }

        public Builder setEngineRunning(boolean v) {
            d.engineRunning = v;
            return this;
        }

        public Builder setBatteryLevel(byte v) {
            d.batteryLevel = v;
            return this;
        }

        public Builder setServiceStatus(boolean v) {
            d.serviceStatus = v;
            return this;
        }

        public Builder setFrontLeftDoorState(boolean v) {
            d.frontLeftDoorState = v;
            return this;
        }

        public Builder setFrontRightDoorState(boolean v) {
            d.frontRightDoorState = v;
            return this;
        }

        public Builder setRearLeftDoorState(boolean v) {
            d.rearLeftDoorState = v;
            return this;
        }

        public Builder setRearRightDoorState(boolean v) {
            d.rearRightDoorState = v;
            return this;
        }

        public Builder setTrunkState(boolean v) {
            d.trunkState = v;
            return this;
        }

        public Builder setHoodState(boolean v) {
            d.hoodState = v;
            return this;
        }

        public Builder setRearWindowState(boolean v) {
            d.rearWindowState = v;
            return this;
        }

        public Builder setTireFrontLeftPressure(float v) {
            d.tireFrontLeftPressure = v;
            return this;
        }

        public Builder setTireFrontRightPressure(float v) {
            d.tireFrontRightPressure = v;
            return this;
        }

        public Builder setTireRearLeftPressure(float v) {
            d.tireRearLeftPressure = v;
            return this;
        }

        public Builder setTireRearRightPressure(float v) {
            d.tireRearRightPressure = v;
            return this;
        }

        public Builder setDistanceToNextMaintenanceService(int v) {
            d.distanceToNextMaintenanceService = v;
            return this;
        }

        public Builder setTotalDistanceDriven(long v) {
            d.totalDistanceDriven = v;
            return this;
        }

        public Builder setLatitude(float v) {
            d.latitude = v;
            return this;
        }

        public Builder setLongitude(float v) {
            d.longitude = v;
            return this;
        }

        public InsyncData build() {
            return d;
        }
    }
}
