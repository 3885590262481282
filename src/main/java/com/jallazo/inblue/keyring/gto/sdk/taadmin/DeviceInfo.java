package com.jallazo.inblue.keyring.gto.sdk.taadmin;

/**
 * The  Device Info structure.
 */
public enum DeviceInfo {

    /**
     * Values run from 0x00 to 0x0D in declaration order with no gaps, so each constant's value
     * equals its ordinal.
     */
    TYPE_BOOTSTRAP(0x00),

    LENGTH_BOOTSTRAP(0x01),

    BOOTSTRAP_STATUS_VALUE(0x02),

    TYPE_SDK_VERSION(0x03),

    LENGTH_SDK_VERSION(0x04),

    MAJOR_SDK_VERSION(0x05),

    MINOR_SDK_VERSION(0x06),

    BUG_FIX_SDK_VERSION(0x07),

    TARGET_PLATFORM_SDK_VERSION_VALUE(0x08),

    SDK_BUILD_NUMBER_NAME(0x09),

    SDK_BUILD_NUMBER_ROTATION(0x0A),

    TYPE_ROOT_DETECTION(0x0B),

    LENGTH_ROOT_DETECTION(0x0C),

    ROOT_DETECTION_VALUE(0x0D),

    ;
    /**
     * Public and final; getValue returns this same number.
     */
    public final int deviceInfoValue;

    /**
     * @param deviceinfovalue The value of {@link DeviceInfo}.
     */
    DeviceInfo(int deviceinfovalue) {
        this.deviceInfoValue = deviceinfovalue;
    }

    /**
     * @return the DeviceInfo value
     */
    public int getValue() {
        return deviceInfoValue;
    }

    /**
     * The DEVICE BOOTSTRAP_STATUS.
     */
    public enum BOOTSTRAP_STATUS {

        /**
         * Status codes exposed through getBootStrapValue.
         */
        BOOTSTRAP_NOT_YET_DONE(0x00),

        KEY_ROTATION_NEEDED(0x01),

        BOOTSTRAP_ALREADY_DONE(0x02),

        ;

        public final int bootStrapValue;

        /**
         * @param bootStrapVal The bootstrap value of {@link DeviceInfo}.
         */
        BOOTSTRAP_STATUS(int bootStrapVal) {
            this.bootStrapValue = bootStrapVal;
        }

        /**
         * @return the bootstrap value
         */
        public int getBootStrapValue() {
            return bootStrapValue;
        }
    }

    /**
     * The target platform
     */
    public enum TARGET_PLATFORM {

        PRODUCTION_SERVER(0x00),

        PRE_PRODUCTION_SERVER(0x01),

        DEVELOPMENT_SERVER(0x02),

        ;

        public final int targetPlatformValue;

        /**
         * @param targetPlatformVal The TargetPlatform value of {@link DeviceInfo}.
         */
        TARGET_PLATFORM(int targetPlatformVal) {
            this.targetPlatformValue = targetPlatformVal;
        }

        /**
         * @return the target platform value
         */
        public int getTargetPlatformValue() {
            return targetPlatformValue;
        }
    }

    /**
     * The ROOT_DETECTION
     */
    public enum ROOT_DETECTION {

        /**
         * These constants share names and numbers with TARGET_PLATFORM but form a separate type,
         * so one cannot be passed where the other is expected.
         */
        PRODUCTION_SERVER(0x00),

        PRE_PRODUCTION_SERVER(0x01),

        DEVELOPMENT_SERVER(0x02),

        ;

        public final int rootValue;

        /**
         * @param rootValue The root value of {@link DeviceInfo}.
         */
        ROOT_DETECTION(int rootValue) {
            this.rootValue = rootValue;
        }

        /**
         * @return the root detection value
         */
        public int getRootDetectionValue() {
            return rootValue;
        }
    }
}
