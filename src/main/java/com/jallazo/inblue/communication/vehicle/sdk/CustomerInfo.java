/*
 * Holds vehicle-reported customer parameters in three independent, optional sections, each of a
 * nested type: a byte array, a single key flag, and a set of door and ACC flags. Each section is
 * attached either by assigning its public field or by calling its setter, so any mix of sections
 * may be present. Unset sections stay null, which is why the getters are marked nullable. toString
 * joins all three sections in a fixed order.
 */
package com.jallazo.inblue.communication.vehicle.sdk;

import androidx.annotation.Nullable;

import com.jallazo.inblue.utils.sdk.Utils;

/**
 * CustomerInfo class.
 * This class contains information, received from vehicle, concern customer and vehicle conditions
 * in case of when customer parameters are required.
 */
public class CustomerInfo {

    /**
     * All three fields start as null and remain so until set, so readers must null-check each
     * section rather than assume one is present.
     */
    public DaimlerInfo daimlerInfo;
    public MIBInfo mibInfo;
    public GeelyInfo geelyInfo;

    /**
     * Returns the field as stored, so this is null unless the section was assigned directly or
     * through setDaimlerInfo.
     */
    @Nullable public DaimlerInfo getDaimlerInfo() {
        return daimlerInfo;
    }

    @Nullable
    public GeelyInfo getGeelyInfo() {
        return geelyInfo;
    }

    @Nullable
    public MIBInfo getMIBInfo() {
        return mibInfo;
    }

    public void setDaimlerInfo(DaimlerInfo daimlerInfo) {
        this.daimlerInfo = daimlerInfo;
    }

    public void setGeelyInfo(GeelyInfo geelyInfo) {
        this.geelyInfo = geelyInfo;
    }

    public void setMIBInfo(MIBInfo mibInfo) {
        this.mibInfo = mibInfo;
    }

    @Override
    public String toString() {
        // String concatenation prints an unset section as the text "null" instead of throwing, so
        // partially filled instances can still be logged.
        return "Daimler info: " + daimlerInfo + ", MIB info: " + mibInfo + ", Geely info: " + geelyInfo;
    }


    /**
     * DaimlerInfo class.
     * Daimler parameter is the rnd pairing array.
     */
    public static class DaimlerInfo {

        /**
         * The four-byte initializer runs before the constructor body, which then replaces it with
         * the argument, so an instance holds whatever array was passed, including null.
         */
        public byte[] rndPairingArray = {0x00, 0x00, 0x00, 0x00};

        public DaimlerInfo (final byte[] rndPairingArray) {
            // Only the array reference is stored, so later changes the caller makes to that array
            // show up in this object and its getter.
            this.rndPairingArray = rndPairingArray;
        }

        public byte[] getRndPairingArray() {
            return rndPairingArray;
        }

        @Override
        public String toString() {
            // The array is rendered through Utils.getHexString, so the log text depends on that
            // helper's formatting.
            return "Rnd pairing array: " + Utils.getHexString(rndPairingArray);
        }
    }


    /**
     * MIBInfo class.
     * MIB parameter is key fixed variable.
     */
    public static class MIBInfo {

        /**
         * Public and non-final, so it can be changed after construction without using a setter.
         */
        public boolean keyFixed;

        public MIBInfo (final boolean keyFixed) {
            this.keyFixed = keyFixed;
        }

        public boolean isKeyFixed() {
            return keyFixed;
        }

        @Override
        public String toString() {
            return "Is key fixed: " + keyFixed;
        }
    }


    /**
     * GeelyInfo class.
     * Geely parameters are: doors and acc state.
     * doors - opened and locked flags for frontLeft, frontRight, rearLeft and rearRight doors.
     * acc - boolean: true - ACC module is on.
     */
    public static class GeelyInfo {

        public boolean frontLeftDoorOpened;
        public boolean frontRightDoorOpened;
        public boolean rearLeftDoorOpened;
        public boolean rearRightDoorOpened;

        public boolean frontLeftDoorLocked;
        public boolean frontRightDoorLocked;
        public boolean rearLeftDoorLocked;
        public boolean rearRightDoorLocked;

        /**
         * Not a constructor parameter, so it stays false until setAccStatus is called, and isAccOn
         * reports false up to that point.
         */
        public boolean accStatus;

        /**
         * The first four arguments are the opened flags and the last four are the locked flags,
         * each group in the order front left, front right, rear left, rear right. All eight are
         * boolean, so arguments passed in the wrong order still compile.
         */
        public GeelyInfo(final boolean frontLeftDoorOpened, final boolean frontRightDoorOpened,
                  final boolean rearLeftDoorOpened, final boolean rearRightDoorOpened,
                  final boolean frontLeftDoorLocked, final boolean frontRightDoorLocked,
                  final boolean rearLeftDoorLocked, final boolean rearRightDoorLocked) {

            this.frontLeftDoorOpened = frontLeftDoorOpened;
            this.frontRightDoorOpened = frontRightDoorOpened;
            this.rearLeftDoorOpened = rearLeftDoorOpened;
            this.rearRightDoorOpened = rearRightDoorOpened;

            this.frontLeftDoorLocked = frontLeftDoorLocked;
            this.frontRightDoorLocked = frontRightDoorLocked;
            this.rearLeftDoorLocked = rearLeftDoorLocked;
            this.rearRightDoorLocked = rearRightDoorLocked;
        }

        public boolean isAccOn() {
            return accStatus;
        }

        public boolean isFrontLeftDoorLocked() {
            return frontLeftDoorLocked;
        }

        public boolean isFrontLeftDoorOpened() {
            return frontLeftDoorOpened;
        }

        public boolean isFrontRightDoorLocked() {
            return frontRightDoorLocked;
        }

        public boolean isFrontRightDoorOpened() {
            return frontRightDoorOpened;
        }

        public boolean isRearLeftDoorLocked() {
            return rearLeftDoorLocked;
        }

        public boolean isRearLeftDoorOpened() {
            return rearLeftDoorOpened;
        }

        public boolean isRearRightDoorLocked() {
            return rearRightDoorLocked;
        }

        public boolean isRearRightDoorOpened() {
            return rearRightDoorOpened;
        }

        /**
         * The only setter in this type, since the ACC flag is the one value the constructor does
         * not take.
         */
        public void setAccStatus(final boolean accStatus) {
            this.accStatus = accStatus;
        }

        @Override
        public String toString() {
            // Prints the opened flags, then the locked flags, then the ACC flag, matching the
            // constructor's argument order.
            return "Front left door opened: " + frontLeftDoorOpened
                    + ", Front right door opened: " + frontRightDoorOpened
                    + ", Rear left door opened: " + rearLeftDoorOpened
                    + ", Rear right door opened: " + rearRightDoorOpened
                    + ", Front left door locked: " + frontLeftDoorLocked
                    + ", Front right door locked: " + frontRightDoorLocked
                    + ", Rear left door locked: " + rearLeftDoorLocked
                    + ", Rear right door locked: " + rearRightDoorLocked
                    + ", Acc Status: " + accStatus;
        }
    }
}
