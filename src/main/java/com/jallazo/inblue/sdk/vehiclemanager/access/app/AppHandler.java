package com.jallazo.inblue.sdk.vehiclemanager.access.app;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.vehiclemanager.access.Command;
import com.jallazo.inblue.sdk.vehiclemanager.appmessage.AppMessage;
import com.jallazo.inblue.sdk.vehiclemanager.appmessage.PinRequestMessage;
import com.jallazo.inblue.sdk.vehiclemanager.appmessage.RemoteDiagnosticMessage;
import com.jallazo.inblue.sdk.vehiclemanager.appmessage.ResultMessage;
import com.jallazo.inblue.sdk.vehiclemanager.appmessage.SynchroRequestMessage;
import com.jallazo.inblue.sdk.vehiclemanager.appmessage.SynchroResponseMessage;
import com.jallazo.inblue.sdk.vehiclemanager.appmessage.TrxInfoMessage;
import com.jallazo.inblue.sdk.vehiclemanager.handler.BaseVehicleHandler;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKey;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

/**
 * The access layer of the standard (version 4) protocol, over the appmessage formats: once
 * authenticated the TRX answers the command with a RESULT; it may also ask for the PIN or for a
 * synchronisation, and report its TRX info or its remote diagnostic.
 */
public class AppHandler extends BaseVehicleHandler {

    private boolean waitingResult;

    @Override
    public void onConnectionChanged(InBlueConnection connection) {
        setConnection(connection);
        if (connection.getConnectionStatus() == InBlueComLib.ConnectionStatus.AUTHENTICATED) {
            waitingResult = true;
            startTimeout(TIMEOUT_MILLIS);
        } else if (connection.getConnectionStatus() == InBlueComLib.ConnectionStatus.DISCONNECTED) {
            reset();
        }
    }

    @Override
    public byte[] processMessage(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, Command command, byte[] data) {
        setConnection(connection);
        try {
            AppMessage.MessageType type = AppMessage.MessageType.fromCode(data[AppMessage.TYPE_INDEX]);
            if (type == AppMessage.MessageType.RESULT) {
                stopTimeout();
                waitingResult = false;
                publishError(toError(new ResultMessage(data).getResultCode()));
            } else if (type == AppMessage.MessageType.PIN_REQUEST) {
                publishOutput(new PinRequestMessage(data).getPin());
            } else if (type == AppMessage.MessageType.SYNCHRO_REQUEST) {
                publishData(new SynchroRequestMessage(data).getChallenge());
            } else if (type == AppMessage.MessageType.TRX_INFO) {
                TrxInfoMessage message = new TrxInfoMessage(data);
                publishTrxInfo(new TrxInfo(Utils.getIntFromByteArray(message.getFirstField()),
                        Utils.getIntFromByteArray(message.getSecondField())));
            } else if (type == AppMessage.MessageType.REMOTE_DIAGNOSTIC) {
                publishDiagnosticData(new RemoteDiagnosticMessage(data).getDiagnosticData());
            }
        } catch (Exception e) {
            LogManager.e(logTag, "Error in message parsing", e);
            publishError(InBlueLibError.RECEIVED_PACKET_WITH_WRONG_FORMAT);
        }
        return new byte[0];
    }

    private InBlueLibError toError(ResultMessage.ResultCode code) {
        switch (code) {
            case OK:
                return InBlueLibError.NO_ERROR;
            case TSR_EXPIRED:
            case KEY_OUTDATED:
                return InBlueLibError.KEY_IS_EXPIRED;
            case KEY_NOT_YET_ACTIVE:
                return InBlueLibError.KEY_NOT_YET_ACTIVE;
            case PIN_CODE_EXCEEDED:
                return InBlueLibError.PIN_CODE_EXCEEDED;
            case SYNC_ALREADY_ONGOING:
                return InBlueLibError.SYNC_ALREADY_ONGOING;
            case COMMAND_RIGHTS_REFUSED:
                return InBlueLibError.RIGHTS_REFUSED;
            case WRONG_CHALLENGE:
            case REPEATED_CHALLENGE:
                return InBlueLibError.INVALID_CREDENTIALS;
            default:
                return InBlueLibError.OTHER_ERROR;
        }
    }

    @Override
    public byte[] processPairing(InBlueConnection connection, String name, InBlueComLib.PairingEvent event, VirtualKey key) {
        return new byte[0];
    }

    /** The platform's synchronisation data, as one SYNCHRO_RESPONSE. */
    @Override
    public byte[][] deriveKeys(VirtualKey key) {
        return new byte[][]{new SynchroResponseMessage.SynchroResponseBuilder().setPayload(key.getKey()).buildResponse().getData()};
    }

    @Override
    public void onTimeout() {
        waitingResult = false;
        publishError(InBlueLibError.TIMEOUT_OCCURRED);
    }

    @Override
    public void resetState() {
        if (waitingResult) {
            publishError(InBlueLibError.CONNECTION_INTERRUPTED_BLE);
        }
        waitingResult = false;
    }
}
