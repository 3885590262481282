package com.jallazo.inblue.sdk;

import com.jallazo.inblue.sdk.virtualkeymanager.KeyMetaData;

/**
 * A vehicle the user holds a virtual key for, as the SDK reports it.
 */
public interface Vehicle {

    enum CommunicationStatus {
        IN_RANGE,
        NOT_IN_RANGE,
        IN_CONNECTION,
        UNAVAILABLE
    }

    enum CalibrationStatus {
        DONE,
        IN_PROGRESS,
        NOT_DONE,
        NOT_POSSIBLE
    }

    enum TrxSynchronizationState {
        NOT_SYNCHRONIZING,
        TRX_ASK_FOR_SYNCHRONIZATION,
        SEARCHING_NETWORK,
        NETWORK_FOUND,
        SYNCHRONIZATION_STARTED,
        RETRIEVING_DATAS_FROM_SERVER,
        RETRIEVING_DATAS_FROM_SERVER_DONE,
        SENDING_DATAS_TO_TRX,
        SYNCHRONIZATION_DONE,
        SYNCHRONIZATION_INTERRUPTED
    }

    /** The vehicle models the localisation has settings for. */
    enum InBlueLibVehicleModel {
        DEFAULT
    }

    /** How the last command went: success, authentication time (ms, -1 if it failed), sent and ended at. */
    class CommandInfo {
        public final boolean success;
        public final float authenticationDuration;
        public final long sentTime;
        public final long endTime;

        public CommandInfo(boolean success, float authenticationDuration, long sentTime, long endTime) {
            this.success = success;
            this.authenticationDuration = authenticationDuration;
            this.sentTime = sentTime;
            this.endTime = endTime;
        }

        @Override
        public String toString() {
            return "CommandInfo[success=" + success + ", auth=" + authenticationDuration + "ms]";
        }
    }

    String getCidpu();

    KeyMetaData getVirtualKey();

    CommunicationStatus getCommunicationStatus();

    CalibrationStatus getCalibrationStatus();

    TrxSynchronizationState getTrxSynchronizationState();

    InsyncData getInsyncData();

    /** Whether the vehicle's key is in its holder, as it last advertised it (MIB vehicles), else null. */
    Boolean isKeyFixed();
}
