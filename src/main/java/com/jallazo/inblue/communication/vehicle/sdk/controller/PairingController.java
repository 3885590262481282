/*
 * Runs the vehicle connection handshake as a state machine in `state`, driven by transport events,
 * incoming payloads and timeouts. On CONNECTED it waits in WAIT_MESSAGE_TWO for a challenge
 * message. It answers that challenge with a RESPONSE message, then treats the first application
 * message as the challenge acknowledgement before passing it and every later payload to the
 * application. onDerivationParameters sends derivation data as a TRANS message. Disconnects, OS
 * errors, unpairing, malformed packets and unretried timeouts all return to IDLE and end the
 * current operation.
 */
package com.jallazo.inblue.communication.vehicle.sdk.controller;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.ble.BleConnection;
import com.jallazo.inblue.communication.vehicle.sdk.device.DeviceScanner;
import com.jallazo.inblue.communication.vehicle.sdk.session.BaseConnection;
import com.jallazo.inblue.communication.vehicle.sdk.message.ChallengeMessage;
import com.jallazo.inblue.communication.vehicle.sdk.message.ResponseMessage;
import com.jallazo.inblue.communication.vehicle.sdk.message.TransMessage;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

/**
 * Drives the challenge/response handshake and the application messages exchanged
 * over the transport connection.
 */
public final class PairingController extends BaseConnection {
    /**
     * Selects how onDataReceived and onTimeout treat input, and is reset to IDLE on every failure
     * path.
     */
    public ControllerState state = ControllerState.IDLE;

    /**
     * Last parsed challenge; it stays null until a message two parses, and onTimeout reuses it to
     * request a new response in WAIT_APP_MESSAGE_TWO.
     */
    public ChallengeMessage challenge;


    public PairingController(DeviceScanner deviceScanner, BleConnection bleConnection,
                             Credential credential) {
        super(deviceScanner, bleConnection, credential, true);
    }

    /**
     * Maps each transport event to a status callback, timeout changes and a state change; events
     * not listed in the switch are ignored.
     */
    @Override
    public void onTransportEvent(InBlueConnection.TransportProtocolEvent event) {
        LogManager.i(TAG, "handleTPEvent: TPEvent = " + event.toString() + ", " +
                "controllerState = " + state.toString());

        switch (event) {
            case CONNECTING:
                onConnectionStatusChanged(InBlueComLib.ConnectionStatus.CONNECTING);
                // A connect that is part of pairing gets a longer 15 s window and restarts the
                // running timer; a plain connect starts a new 5 s timer.
                if (getCurrentOperation().equals(Operation.PAIRING_RUNNING)) {
                    restartTimeout(15000);
                } else {
                    startTimeout(5000);
                }
                break;
            case CONNECTED:
                onConnectionStatusChanged(InBlueComLib.ConnectionStatus.CONNECTED);
                // Each successful connect resets the retry budget used by onTimeout.
                retryCount = 0;
                if (getCurrentOperation().equals(Operation.PAIRING_RUNNING)) {
                    // During pairing the handshake is not started here; the 60 s timer covers the
                    // pairing step, which ends in PAIRED or a failure event.
                    restartTimeout(60000);
                } else {
                    restartTimeout(5000);

                    //set the state of the class
                    state = ControllerState.WAIT_MESSAGE_TWO;

                    // Only devices whose scan version is not -125 start the derivation flow here;
                    // the others remain in WAIT_MESSAGE_TWO under the 5 s timer.
                    if (currentDevice.getScanInfo().getVersion() != -125) {
                        startDerivationFlow();
                    }
                }
                break;
            case DISCONNECTED:
                onConnectionStatusChanged(InBlueComLib.ConnectionStatus.DISCONNECTED);

                bleConnection.getStateObservable();

                // A drop before the first application message is handled, WAIT_APP_MESSAGE_ONE
                // included, counts as an interrupted connection; later drops raise no error.
                if (state != ControllerState.IDLE && state != ControllerState.WAIT_APP_MESSAGE_TWO && state != ControllerState.WAIT_APP_MESSAGE_OTHERS) {
                    LogManager.i(TAG, "Trigger timeout: " + state);
                    emitError(InBlueComLib.Error.CONNECTION_INTERRUPTED);
                    if (getCurrentOperation().equals(Operation.PAIRING_RUNNING)) {
                        emitPairingEvent(InBlueComLib.PairingEvent.FAILED);
                    }
                }

                // In every state a disconnect ends the operation, resets the state and cancels the
                // timer.
                setCurrentOperation(Operation.IDLE);
                state = ControllerState.IDLE;
                stopTimeout();
                break;
            case PAIRED:
                // PAIRED is ignored unless a pairing device is set.
                if (pairingDevice != null) {
                    emitPairingEvent(InBlueComLib.PairingEvent.SUCCESS);
                    emitError(InBlueComLib.Error.NO_ERROR);
                    // For these devices a 750 ms timer starts in WAIT_APP_MESSAGE_OTHERS;
                    // onTimeout makes no retries in that state, so when it fires it reports a
                    // timeout and disconnects.
                    if (currentDevice.getScanInfo().getVersion() != -125) {
                        state = ControllerState.WAIT_APP_MESSAGE_OTHERS;
                        restartTimeout(750);
                    } else {
                        setCurrentOperation(Operation.IDLE);
                        state = ControllerState.IDLE;
                    }
                }
                break;
            case UNPAIRED:
                setCurrentOperation(Operation.IDLE);
                state = ControllerState.IDLE;
                emitPairingEvent(InBlueComLib.PairingEvent.UNPAIRED);
                break;
            case OS_CONNECTION_ERROR:
                stopTimeout();
                state = ControllerState.IDLE;

                // During pairing an OS error is reported only as a failed pairing; otherwise it is
                // reported as an error.
                if (getCurrentOperation().equals(Operation.PAIRING_RUNNING)) {
                    emitPairingEvent(InBlueComLib.PairingEvent.FAILED);
                } else {
                    emitError(InBlueComLib.Error.OS_CONNECTION_ERROR);
                }
                setCurrentOperation(Operation.IDLE);
                break;
        }
    }

    @Override
    public void writeAppData(InBlueComLib.ApplicationId appId, byte[] appData) {
        // The bytes are sent as given, with no message framing.
        sendPacket(appData);
    }


    @Override
    public void onDerivationParameters(byte[] challenge) {
        // The TRANS payload is 33 bytes: type 0x01, then the first 32 bytes of the argument; a
        // shorter array makes the copy throw.
        byte[] trans = new TransMessage.TransBuilder().withData(challenge).buildTrans().getPayload();
        sendPacket(trans);
    }

    @Override
    public void onChallengeResponse(byte[] response, byte extraByte) {
        // the trailing byte comes from the connection, not from the argument
        byte[] responseMessage = new ResponseMessage.ResponseBuilder().withResponseData(response)
                .withExtraByte(keyIndex).buildResponse().getPayload();
        // Payload is 0x03, the response bytes, then keyIndex; a 16-byte response gives 18 bytes.
        sendPacket(responseMessage);
        // Set after sending, so the next payload is taken as the first application message.
        state = ControllerState.WAIT_APP_MESSAGE_ONE;
    }

    @Override
    public void onDataReceived(byte[] payload) {
        // Payloads are interpreted by the current state; the state can change while a payload is
        // handled.
        switch (state) {
            case WAIT_MESSAGE_TWO:
                onConnectionStatusChanged(InBlueComLib.ConnectionStatus.AUTHENTICATING);
                try {
                    // Throws unless the first byte is 0x02; the challenge is every byte after it,
                    // so a 17-byte payload yields a 16-byte challenge.
                    challenge = new ChallengeMessage(payload);
                    // answer the challenge message
                    requestChallenge(challenge.getChallenge(), (byte) 0x00);
                } catch (Exception e) {
                    LogManager.e(TAG, "Error in message two, " + "going to Idle", e);
                    emitError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
                    // The link is dropped 750 ms later, and setting IDLE makes onDataReceived
                    // ignore any payload that arrives meanwhile.
                    bleConnection.postDisconnectDelayed(750);

                    state = ControllerState.IDLE;
                }
                break;
            case WAIT_APP_MESSAGE_ONE:
                // AUTHENTICATED is reported once, then control falls through to the shared
                // application-message handling.
                onConnectionStatusChanged(InBlueComLib.ConnectionStatus.AUTHENTICATED);
            case WAIT_APP_MESSAGE_TWO:
            case WAIT_APP_MESSAGE_OTHERS:
                handleAppMessage(payload);
                break;
            case IDLE:
            // Payloads in IDLE, or in any state not listed, are dropped.
            default:
                // Do nothing
        }
        LogManager.d(TAG, "State: " + state);
    }

    /**
     * The first application message stops the handshake timer and is acknowledged before the state
     * advances; the second moves to WAIT_APP_MESSAGE_OTHERS. Every message, the first included, is
     * then dispatched, and an exception from either step disconnects as a malformed packet.
     */
    private void handleAppMessage(byte[] payload) {
        try {
            if (state == ControllerState.WAIT_APP_MESSAGE_ONE) {
                stopTimeout();
                acknowledgeChallenge(payload);
                state = ControllerState.WAIT_APP_MESSAGE_TWO;
            } else if (state == ControllerState.WAIT_APP_MESSAGE_TWO) {
                state = ControllerState.WAIT_APP_MESSAGE_OTHERS;
            }
            dispatchAppData(applicationId, payload);
        } catch (Exception e) {
            LogManager.e(TAG, "Error in app message, " + "going to Idle", e);
            emitError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
            bleConnection.postDisconnectDelayed(750);

            state = ControllerState.IDLE;
        }
    }

    @Override
    public byte[] encodeData(byte[] data) {
        // Data is returned unchanged, with no encoding.
        return data;
    }

    public void sendPacket(byte[] data) {
        // Sends whatever it is given in any state; callers keep the state in step.
        transportProtocol.send(data);
    }

    @Override
    public void onTimeout() {
        // A retry happens only in WAIT_MESSAGE_TWO or WAIT_APP_MESSAGE_TWO and only while
        // retryCount is negative; each retry increments it and returns without resetting state.
        if (state == ControllerState.WAIT_MESSAGE_TWO || state == ControllerState.WAIT_APP_MESSAGE_TWO) {
            if (retryCount < 0) {
                retryCount++;
                if (state == ControllerState.WAIT_MESSAGE_TWO) {
                    startDerivationFlow();
                    LogManager.d(TAG, "retrying sendTrans : " + retryCount);
                } else if (state == ControllerState.WAIT_APP_MESSAGE_TWO) {
                    requestChallenge(challenge.getChallenge(), (byte) 0x00);
                    LogManager.d(TAG, "retrying handleChallenge : " + retryCount);
                } else {
                    return;
                }
                return;
            }
        }

        // Every other case is final: report the timeout, reset the retry count, state and
        // operation, then drop the link.
        LogManager.i(TAG, "Timeout: ");
        if (getCurrentOperation().equals(Operation.PAIRING_RUNNING)) {
            emitPairingEvent(InBlueComLib.PairingEvent.FAILED);
        }

        retryCount = 0;
        // Notify user about internal timeout
        emitError(InBlueComLib.Error.TIMEOUT_OCCURRED);

        // State and operation are reset before the DISCONNECTED event is pushed, so if that event
        // reaches onTransportEvent the interrupted-connection error is skipped.
        state = ControllerState.IDLE;
        setCurrentOperation(Operation.IDLE);
        // When connection is null, only the BLE link is dropped.
        if (connection != null) {
            connection.updateEvent(InBlueConnection.TransportProtocolEvent.DISCONNECTED);
        }

        bleConnection.disconnect();
    }

    @Override
    public void onDisconnected() {
        LogManager.i(TAG, "set to idle");
        // Unlike the DISCONNECTED transport event, this only resets the state; the timer and the
        // operation stay as they are.
        state = ControllerState.IDLE;
    }

    /**
     * Handshake stages in the order they are entered after a connect.
     */
    public enum ControllerState {
        IDLE,
        WAIT_MESSAGE_TWO,
        WAIT_APP_MESSAGE_ONE,
        WAIT_APP_MESSAGE_TWO,
        WAIT_APP_MESSAGE_OTHERS,
    }
}
