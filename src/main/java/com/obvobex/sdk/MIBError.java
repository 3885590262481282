package com.obvobex.sdk;

import com.jallazo.inblue.sdk.InBlueLib;

/**
 * An error the inBlue library reported, under the SDK's name for it.
 */
public class MIBError {

    public enum Name {
        NO_ERROR,
        // arguments and SDK state
        BASE_CONTEXT_NULL, CALL_INIT_MIB_BEFORE, KEY_USER_NULL, MIB_SDK_NOT_INITIALIZED, OBVOBEX_LISTENER_NULL,
        TOKEN_EMPTY, VEHICLE_IS_NULL,
        // init, server, push
        API_ERROR, INBLUE_INIT_TIMEOUT, INBLUE_NETWORK_CNX_ERROR, INBLUE_SDK_TOKEN_EMPTY, INBLUE_SERVER_ERROR,
        JSON_PARSE_ERROR, NO_PUSH_RECEIVED, PUSH_ID_TIMEOUT,
        // TA installation
        DEBUGGER_DETECTED, TA_ACK_DEPLOYMENT_CONNECTION_ERROR, TA_CORRUPTED, TA_GTO_PROVIDER_ERROR_7,
        TA_GTO_PROVIDER_ERROR_NO_HOSTNAME, TA_GTO_PROVIDER_NETWORK_ERROR, TA_INIT_TIMEOUT, TA_INSTALLATION_5001_ERROR,
        TA_INSTALLATION_5003_ERROR, TA_INSTALLATION_5004_ERROR, TA_INSTALLATION_5006_ERROR,
        TA_PROVIDE_MONITORING_CONNECTION_ERROR, TA_SUBSCRIBE_AVAILABLE_CONNECTION_ERROR, TA_SUBSCRIBE_AVAILABLE_TIMEOUT,
        WRONG_APP_SIGNATURE,
        // BLE and commands
        BLE_CNX_ERROR, BLE_NOT_ENABLED_ON_DEVICE, CMD_ALREADY_PROCESSING, COMMAND_CANCELED_BY_SDK, IGNITION_ON,
        KEY_IS_EXPIRED, KEY_NOT_YET_AVAILABLE, MUST_WAIT_VEHICLE_READY, UNKNOWN_COMMAND,
        // the other inBlue errors, under their own names
        INVALID_CREDENTIALS, OS_CONNECTION_ERROR, RECEIVED_PACKET_WITH_WRONG_FORMAT, CONNECTION_INTERRUPTED_BLE,
        TIMEOUT_OCCURRED, NB_COMMAND_MAX_REACHED, REBOOT_NEEDED, SCANNING_FAILED, RIGHTS_REFUSED, PIN_CODE_EXCEEDED,
        SYNC_ALREADY_ONGOING, INSYNC_NOT_RECEIVED, DIAGNOSTIC_DATA_NOT_RECEIVED, CHECK_FOR_REMOTE_DIAGNOSTIC,
        PAIRING_FAILED, INCORRECT_DATA_FORMAT_FOR_PAIRING, TA_DEPLOYMENT, TA_PERSONALIZATION, TA_UPDATE_FAILED,
        TA_UNINSTALLATION_FAILED, OTHER_ERROR
    }

    private final Name name;

    public MIBError(InBlueLib.Error error) {
        switch (error) {
            case BLE_CONNECTION_ERROR:
                name = Name.BLE_CNX_ERROR;
                break;
            case KEY_NOT_YET_ACTIVE:
                name = Name.KEY_NOT_YET_AVAILABLE;
                break;
            default:
                name = Name.valueOf(error.name());
                break;
        }
    }

    public Name getName() {
        return name;
    }

    @Override
    public String toString() {
        return name.name();
    }
}
