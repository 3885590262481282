/*
 * Runs the vehicle message exchange as a small state machine held in state. After the connection
 * reports AUTHENTICATED, it expects a result message, then either a status (insync) message or a
 * paired-list message, depending on the command in flight. On the pairing path it returns a
 * pairing request and then expects a virtual-key message. Each payload is parsed by the message
 * class that matches the current state, and the decoded data or error is published through the
 * base handler. Success, failure, timeout, disconnect and reset all return the state to IDLE.
 */
package com.jallazo.inblue.sdk.vehiclemanager.protocol;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.vehiclemanager.handler.BaseVehicleHandler;
import com.jallazo.inblue.sdk.vehiclemanager.access.Command;
import com.jallazo.inblue.sdk.vehiclemanager.pairing.PairingPayload;
import com.jallazo.inblue.sdk.vehiclemanager.protocol.message.InsyncPayload;
import com.jallazo.inblue.sdk.vehiclemanager.protocol.message.PairedListMessage;
import com.jallazo.inblue.sdk.vehiclemanager.protocol.message.PairingRequest;
import com.jallazo.inblue.sdk.vehiclemanager.protocol.message.ResultMessage;
import com.jallazo.inblue.sdk.vehiclemanager.protocol.message.VirtualKeyMessage;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKey;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.nio.charset.StandardCharsets;

/**
 * Provides handling for session messages.
 */
public class VehicleSessionHandler extends BaseVehicleHandler {

    /**
     * The internal states.
     */
    public enum SessionState {
        /**
         * Each WAIT_ state names the type code expected next: 0x04 result, 0x05 status, 0x0E
         * virtual key, 0x0F paired list.
         */
        IDLE, WAIT_MESSAGE_FOUR, WAIT_MESSAGE_FIVE, WAIT_MESSAGE_FOURTEEN, WAIT_MESSAGE_FIFTEEN
    }

    /**
     * Every handler below reads this to choose a parser and sets it back to IDLE once a sequence
     * ends or fails.
     */
    public SessionState state = SessionState.IDLE;

    /**
     * Handles the reception of a insync payload.
     *
     * @param insync the payload from the vehicle
     */
    private void handleInsyncData(InsyncPayload insync) {
        InsyncData.Builder builder = new InsyncData.Builder();

        // Copies every decoded status field into InsyncData, except ignition, which is passed as a
        // constant false.
        builder
                .setLockStatus(insync.isLockStatus())
                .setFuelLevel(insync.getFuelLevel())
                .setIgnitionStatus((false))
                .setEngineRunning(insync.isEngineRunning())
                .setBatteryLevel(insync.getBatteryLevel())
                .setServiceStatus(insync.isServiceStatus())
                .setFrontLeftDoorState(insync.isFrontLeftDoorState())
                .setFrontRightDoorState(insync.isFrontRightDoorState())
                .setRearLeftDoorState(insync.isRearLeftDoorState())
                .setRearRightDoorState(insync.isRearRightDoorState())
                .setTrunkState(insync.isTrunkState())
                .setHoodState(insync.isHoodState())
                .setRearWindowState(insync.isRearWindowState())
                .setTireFrontLeftPressure(insync.getTireFrontLeftPressure())
                .setTireFrontRightPressure(insync.getTireFrontRightPressure())
                .setTireRearRightPressure(insync.getTireRearRightPressure())
                .setTireRearLeftPressure(insync.getTireRearLeftPressure())
                .setDistanceToNextMaintenanceService(insync.getDistanceToNextMaintenanceService())
                .setTotalDistanceDriven(insync.getTotalDistanceDriven())
                .setLatitude(insync.getLatitude())
                .setLongitude(insync.getLongitude());
        // Data is published before NO_ERROR, and the return to IDLE drops further payloads until
        // onConnectionChanged or processPairing arms a new sequence.
        publishInsyncData(builder.build());
        publishError(InBlueLibError.NO_ERROR);
        state = SessionState.IDLE;
    }

    private void handlePairedList(PairedListMessage message) {
        publishData(Utils.tableByteToByteArray(message.getEntries()));
        publishError(InBlueLibError.NO_ERROR);
        state = SessionState.IDLE;
    }

    /**
     * Only OK keeps the sequence going, choosing the next wait from the current command and
     * restarting the timeout with 750. fromCode turns any unlisted byte into UNKNOWN_ERROR, which
     * ends the sequence with OTHER_ERROR.
     */
    private void handleResultMessage(ResultMessage result, Command currentMessage) {
        ResultMessage.Result msgResult = result.getResult();
        LogManager.d(tag, "handleMessageFour result: " + msgResult.toString());
        switch (msgResult) {
            case OK:
                // Example: OK while the command is GET_PAIRED_LIST waits for the 101-byte paired
                // list; any other command waits for the 22-byte status message.
                state = (currentMessage == Command.GET_PAIRED_LIST) ?
                        SessionState.WAIT_MESSAGE_FIFTEEN : SessionState.WAIT_MESSAGE_FIVE;
                restartTimeout(750);
                break;
            case COMMAND_RIGHTS_REFUSED:
                state = SessionState.IDLE;
                publishError(InBlueLibError.RIGHTS_REFUSED);
                break;
            case UNUSED_1:
            case UNUSED_2:
            case UNUSED_3:
            case UNUSED_4:
            case UNUSED_5:
            case UNUSED_6:
            case UNKNOWN_ERROR:
                state = SessionState.IDLE;
                publishError(InBlueLibError.OTHER_ERROR);
                LogManager.e(tag, "Unknown error in Message 4: result = " + msgResult.toString());
                break;
            default:
                break;
        }
    }

    private void handleVirtualKeyMessage(VirtualKeyMessage message) {
        // Key two, key three and the 61-byte body go out as a PairingPayload state; key one and
        // the nonce are not passed on.
        publishState(new PairingPayload(message.getKeyTwo(), message.getKeyThree(), message.getPayload()));

        // this state machine has finished, set idle state
        state = SessionState.IDLE;

        publishError(InBlueLibError.NO_ERROR);
    }

    /**
     * Stores the connection for the base handler, then parses. The message constructors throw on a
     * wrong length or leading type byte; any exception resets to IDLE and reports
     * RECEIVED_PACKET_WITH_WRONG_FORMAT instead of propagating. The returned array is empty in
     * every path.
     */
    @Override
    public byte[] processMessage(InBlueConnection connection, InBlueComLib.ApplicationId applicationId,
                                 Command pCommand, byte[] payload) {

        setConnection(connection);

        byte[] returnMessage = {};
        try {
            returnMessage = processMessage(applicationId, pCommand, payload);
        } catch (Exception e) {
            LogManager.e(tag, "Error in message parsing, going to idle", e);
            state = SessionState.IDLE;
            publishError(InBlueLibError.RECEIVED_PACKET_WITH_WRONG_FORMAT);
        }

        LogManager.d(tag, "processReceivedData ending state: " + state);
        return returnMessage;
    }

    private byte[] processMessage(
            InBlueComLib.ApplicationId applicationId, Command pCommand, byte[] payload
    ) throws Exception {

        byte[] returnMessage = {};

        // Each waiting branch calls stopTimeout before parsing, so it runs even when the payload
        // then fails to parse.
        switch (state) {
            case WAIT_MESSAGE_FOUR:
                stopTimeout();
                handleResultMessage(new ResultMessage(payload), pCommand);
                break;
            case WAIT_MESSAGE_FIVE:
                stopTimeout();
                handleInsyncData(new InsyncPayload(payload));
                break;
            case WAIT_MESSAGE_FIFTEEN:
                stopTimeout();
                handlePairedList(new PairedListMessage(payload));
                break;
            case WAIT_MESSAGE_FOURTEEN:
                stopTimeout();
                handleVirtualKeyMessage(new VirtualKeyMessage(payload));
                break;
            case IDLE:
            default:
                break;
        }
        return returnMessage;
    }

    /**
     * A missing device, or a scan-info version of -125, ends pairing at once with NO_ERROR and an
     * empty array. Otherwise the state moves to WAIT_MESSAGE_FOURTEEN and the request bytes are
     * returned to the caller.
     */
    private byte[] beginPairing(InBlueConnection connection, String pin, VirtualKey vk) {
        byte[] returnBytes = {};

        // check if virtual device is probed before paring
        if (connection.getDevice() == null ||
                connection.getDevice().getScanInfo().getVersion() == -125) {
            state = SessionState.IDLE;
            publishError(InBlueLibError.NO_ERROR);
        } else {
            state = SessionState.WAIT_MESSAGE_FOURTEEN;
            // send key for pairing
            returnBytes = buildPairingRequest(pin, vk);
        }
        return returnBytes;
    }

    /**
     * Build Pairing Requet
     *
     * @param pin the PIN code.
     * @param vk the Key.
     * @return the payload.
     */
    private byte[] buildPairingRequest(String pin, VirtualKey vk) {
        // Example: PIN "1234" becomes four UTF-8 bytes at offsets 17 to 20 after the 16 key bytes,
        // with 21 to 36 left zero.
        PairingRequest.PairingRequestBuilder builder = new PairingRequest.PairingRequestBuilder();

        return builder
                .setKey(vk.getKey())
                .setPayload(pin.getBytes(StandardCharsets.UTF_8))
                .finish()
                .getData();
    }

    @Override
    public byte[] processPairing(InBlueConnection pmd, String pin, InBlueComLib.PairingEvent pairingEvent, VirtualKey vk) {

        byte[] returnBytes = {};
        // Only SUCCESS starts the exchange; any other event drops to IDLE silently and returns an
        // empty array.
        switch (pairingEvent) {
            case SUCCESS:
                returnBytes = beginPairing(pmd, pin, vk);
                break;
            default:
                state = SessionState.IDLE;
                break;
        }
        return returnBytes;
    }

    @Override
    public byte[][] deriveKeys(VirtualKey keyMaterial) {
        // no keys to derive from key material in this step
        return new byte[0][];
    }

    @Override
    public void onConnectionChanged(InBlueConnection pmd) {
        // AUTHENTICATED replaces whatever state was current with the result-message wait. Any
        // other status clears it, and only a DISCONNECTED while the status message is pending is
        // reported.
        InBlueComLib.ConnectionStatus status = pmd.getConnectionStatus();
        if (status == InBlueComLib.ConnectionStatus.AUTHENTICATED) {
            startTimeout(750);
            state = SessionState.WAIT_MESSAGE_FOUR;
        } else {
            // check if this disconnect had an unexpected influence on the current running state machine
            if (status == InBlueComLib.ConnectionStatus.DISCONNECTED && state == SessionState.WAIT_MESSAGE_FIVE) {
                publishError(InBlueLibError.INSYNC_NOT_RECEIVED);
            }
            state = SessionState.IDLE;
        }
    }

    @Override
    public void onTimeout() {
        LogManager.i(tag, "Timeout: ");
        // A pending status message gives INSYNC_NOT_RECEIVED; any other state, IDLE included,
        // gives TIMEOUT_OCCURRED.
        publishError(state == SessionState.WAIT_MESSAGE_FIVE ?
                InBlueLibError.INSYNC_NOT_RECEIVED : InBlueLibError.TIMEOUT_OCCURRED);
        state = SessionState.IDLE;
    }

    @Override
    public void resetState() {
        LogManager.i(tag, "set to idle");
        // Unlike onTimeout, a reset from IDLE publishes nothing, and other pending waits report
        // CONNECTION_INTERRUPTED_BLE.
        if (state == SessionState.WAIT_MESSAGE_FIVE) {
            publishError(InBlueLibError.INSYNC_NOT_RECEIVED);
        } else if (state != SessionState.IDLE) {
            publishError(InBlueLibError.CONNECTION_INTERRUPTED_BLE);
        }
        state = SessionState.IDLE;
    }
}
