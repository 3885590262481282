/*
 * Runs the session handshake and application messaging with the vehicle over the BLE transport,
 * driven by transport events, incoming packets and timeouts. On CONNECTED it moves to
 * WAIT_MESSAGE_TWO and requests derivation parameters, and onDerivationParameters sends the
 * resulting trans message. The next packet is parsed as a challenge, whose response is requested
 * and sent back by onChallengeResponse, moving to WAIT_APP_MESSAGE_ONE. The first ACCESS
 * application message then acknowledges the challenge and moves to WAIT_APP_MESSAGE_OTHERS, and
 * every application payload is dispatched. Each outgoing packet starts with one application-id
 * byte, and each incoming packet's first byte is read as one.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session.controller;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.ble.BleConnection;
import com.jallazo.inblue.communication.vehicle.sdk.device.DeviceScanner;
import com.jallazo.inblue.communication.vehicle.sdk.session.BaseConnection;
import com.jallazo.inblue.communication.vehicle.sdk.session.BaseConnection.Operation;
import com.jallazo.inblue.communication.vehicle.sdk.session.message.ApplicationMessage;
import com.jallazo.inblue.communication.vehicle.sdk.session.message.ChallengeMessage;
import com.jallazo.inblue.communication.vehicle.sdk.session.message.ResponseMessage;
import com.jallazo.inblue.communication.vehicle.sdk.session.message.TransMessage;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

/**
 * This class is managing the currently established connection, triggering sending of packets,
 * receiving of packets. Its states track the handshake and the application messaging with the vehicle.
 */
public final class SessionController extends BaseConnection {

    /**
     * Decides how onDataReceived reads a packet and which waiting steps onTimeout may retry; error
     * paths, disconnects and timeouts put it back to IDLE.
     */
    public SessionState state = SessionState.IDLE;
    /**
     * Static, so one value is used by every instance, both as the trans message mode byte and in
     * challenge response requests.
     */
    public static byte protocolVersion = 4;
    /**
     * Read here only as the counter byte of the trans message.
     */
    public static byte sequenceNumber = (byte) 0;

    /**
     * Lets AUTHENTICATED be reported once per connection; it is cleared only on CONNECTING.
     */
    public boolean authenticated = false;
    /**
     * Kept so onTimeout can request the challenge response again with the same nonce and version.
     */
    public ChallengeMessage challenge;
    /**
     * MAC of the last challenge as hex, turned back into bytes when the response message is built.
     */
    public String lastChallengeHex;

    /**
     * Constructor with the needed parameters
     *
     * @param scanner       the device scanner
     * @param bleController the BLE connection used to exchange packets
     * @param credential    the credential of the vehicle
     */
    public SessionController(DeviceScanner scanner, BleConnection bleController, Credential credential) {
        super(scanner, bleController, credential, true);
    }

    @Override
    public void onTransportEvent(InBlueConnection.TransportProtocolEvent event) {
        LogManager.i(TAG, "handleTPEvent: TPEvent = " + event.toString() + ", controllerState = " + state.toString());
        switch (event) {
            case CONNECTING:
                authenticated = false;
                onConnectionStatusChanged(InBlueComLib.ConnectionStatus.CONNECTING);
                // Pairing gets 15 s to connect, a normal session 5 s.
                if (getCurrentOperation().equals(Operation.PAIRING_RUNNING))
                    restartTimeout(15000); //give ble enough time to establish  a connection
                else
                    startTimeout(5000); //give ble enough time to establish  a connection
                break;
            case CONNECTED:
                onConnectionStatusChanged(InBlueComLib.ConnectionStatus.CONNECTED);
                retryCount = 0;
                if (getCurrentOperation().equals(Operation.PAIRING_RUNNING)) {
                    // A pairing connection waits up to 60 s for PAIRED and starts no handshake.
                    restartTimeout(60000);
                    break;
                }

                restartTimeout(5000);

                // Set before the request goes out so that the vehicle's reply is parsed as the
                // challenge.
                state = SessionState.WAIT_MESSAGE_TWO;
                // no trans message is sent for scan info version -125
                if (currentDevice.getScanInfo().getVersion() != -125) {
                    requestDerivationParameters(protocolVersion);
                }
                break;
            case DISCONNECTED:

                onConnectionStatusChanged(InBlueComLib.ConnectionStatus.DISCONNECTED);

                bleConnection.getStateObservable();
                SessionState currentState = this.state;
                // Only a drop in the middle of the handshake is reported as
                // CONNECTION_INTERRUPTED; a drop while IDLE or after the handshake finished is a
                // normal disconnect.
                if (currentState != SessionState.IDLE && currentState != SessionState.WAIT_APP_MESSAGE_OTHERS) {
                    LogManager.i(TAG, "Trigger timeout: " + this.state);
                    emitError(InBlueComLib.Error.CONNECTION_INTERRUPTED);
                    if (getCurrentOperation().equals(Operation.PAIRING_RUNNING))
                        emitPairingEvent(InBlueComLib.PairingEvent.FAILED);


                }
                setCurrentOperation(Operation.IDLE);
                state = SessionState.IDLE;
                stopTimeout();
                break;
            case PAIRED:
                // A PAIRED event with no pairing device in progress is ignored.
                if (pairingDevice != null) {
                    emitPairingEvent(InBlueComLib.PairingEvent.SUCCESS);
                    setCurrentOperation(Operation.IDLE);
                    state = SessionState.IDLE;
                    emitError(InBlueComLib.Error.NO_ERROR);
                }
                break;
            case UNPAIRED:
                setCurrentOperation(Operation.IDLE);
                state = SessionState.IDLE;
                emitPairingEvent(InBlueComLib.PairingEvent.UNPAIRED);
                break;

            case OS_CONNECTION_ERROR:

                stopTimeout();
                state = SessionState.IDLE;
                // During pairing the failure goes out as a pairing event and not as an error.
                if (getCurrentOperation().equals(Operation.PAIRING_RUNNING))
                    emitPairingEvent(InBlueComLib.PairingEvent.FAILED);
                else
                    emitError(InBlueComLib.Error.OS_CONNECTION_ERROR);
                setCurrentOperation(Operation.IDLE);

                break;
            default:
                break;
        }

    }

    @Override
    public void writeAppData(InBlueComLib.ApplicationId appId, byte[] data) {
        // Unlike sendPacket, the caller chooses the application id byte.
        transportProtocol.send(prefixWithAppId(appId, data));
    }

    @Override
    public void onDerivationParameters(byte[] data) {
        // Gives a 67-byte message: type byte, protocolVersion at 1, sequenceNumber at 2 and the
        // first 64 bytes of data at 3 to 66, so data needs at least 64 bytes. After the id prefix,
        // 68 bytes go to the transport.
        sendPacket(new TransMessage.TransMessageBuilder()
                .withKey(data)
                .withCounter(sequenceNumber)
                .withMode(protocolVersion)
                .buildTransMessage().getData());
    }

    @Override
    public void onChallengeResponse(byte[] response, byte responseFlag) {
        // The message carries the computed response, the flag and the first two bytes of the
        // stored challenge MAC.
        sendPacket(new ResponseMessage.ResponseMessageBuilder()
                .withPayloadPart(response)
                .withFlag(responseFlag)
                .withMac(Utils.hexStringToByteArray(lastChallengeHex))
                .buildResponseMessage().getData());

        // The vehicle's next packet is expected to be the first application message.
        state = SessionState.WAIT_APP_MESSAGE_ONE;
    }

    @Override
    public void onDataReceived(byte[] dataHex) {

        // In IDLE, incoming data is ignored apart from the state log.
        switch (state) {
            case WAIT_MESSAGE_TWO:

                onConnectionStatusChanged(InBlueComLib.ConnectionStatus.AUTHENTICATING);
                try {
                    SessionController.AppMessage appMessage = parseAppMessage(dataHex);
                    // The challenge must arrive on applicationId; any other id falls into the catch
                    // below.
                    if (appMessage.getAppId() != applicationId)
                        throw new RuntimeException("This applicationId is not expected.");

                    // The challenge holds the type at byte 0, the version at byte 1, a nonce from
                    // byte 2 and a 2-byte MAC at the end; a 20-byte payload gives a 16-byte nonce
                    // at 2 to 17 and a MAC at 18 and 19.
                    ChallengeMessage challengeMessage = new ChallengeMessage(appMessage.getPayload());
                    lastChallengeHex = Utils.byteArrayToHexString(challengeMessage.getMac());
                    this.challenge = challengeMessage;

                    requestChallengeResponse(challengeMessage.getNonce(), (byte) 0x00, protocolVersion, challengeMessage.getVersion());

                } catch (Exception e) {
                    // Any parse or type failure reports a format error, disconnects after 750 ms
                    // and returns to IDLE.
                    LogManager.e(TAG, "Error in message two, going to Idle", e);
                    emitError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
                    bleConnection.postDisconnectDelayed(750);
                    state = SessionState.IDLE;
                }
                break;
            case WAIT_APP_MESSAGE_ONE:
            case WAIT_APP_MESSAGE_OTHERS:
                // Any packet received after the response counts as proof of authentication.
                if (!authenticated) {
                    authenticated = true;
                    onConnectionStatusChanged(InBlueComLib.ConnectionStatus.AUTHENTICATED);
                }
                handleAppMessage(dataHex);

                break;
            default:
                break;
        }

        LogManager.d(TAG, "State: " + state);
    }

    @Override
    public byte[] encodeData(byte[] applicationData) {
        // Prepends the APPLICATION type byte, so 5 payload bytes become 6.
        return new ApplicationMessage.ApplicationMessageBuilder()
                .withPayload(applicationData)
                .buildApplicationMessage().getData();

    }

    public void sendPacket(byte[] data) {
        transportProtocol.send(prefixWithAppId(applicationId, data));
    }


    /**
     * Builds a packet one byte longer than data, with the id byte first: 3 data bytes become [id,
     * d0, d1, d2].
     */
    private byte[] prefixWithAppId(InBlueComLib.ApplicationId appId, byte[] data) {
        byte[] packet = new byte[data.length + 1];

        packet[0] = appId.toByte();
        System.arraycopy(data, 0, packet, 1, data.length);
        return packet;
    }

    private void handleAppMessage(byte[] dataHex) {
        try {
            SessionController.AppMessage appMessage = parseAppMessage(dataHex);

            // Throws if the inner type byte is not APPLICATION, which leads to the format-error
            // path below.
            ApplicationMessage appMsg = new ApplicationMessage(appMessage.getPayload());
            // Only an ACCESS message in WAIT_APP_MESSAGE_ONE completes the handshake. Other ids in
            // that state are still dispatched, but the state and timeout stay as they are.
            if (appMessage.getAppId() == InBlueComLib.ApplicationId.ACCESS && this.state == SessionState.WAIT_APP_MESSAGE_ONE) {
                stopTimeout();
                acknowledgeChallenge(appMsg.getPayload());
                this.state = SessionState.WAIT_APP_MESSAGE_OTHERS;
            }
            dispatchAppData(appMessage.getAppId(), appMsg.getPayload());
        } catch (Exception e) {
            LogManager.e(TAG, "Error in app message, going to Idle", e);
            emitError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
            bleConnection.postDisconnectDelayed(750);
            state = SessionState.IDLE;

        }
    }

    private SessionController.AppMessage parseAppMessage(byte[] dataHex) {
        // An empty array throws here, and both callers catch that as a format error.
        byte[] payload = Arrays.copyOfRange(dataHex, 1, dataHex.length);
        return new SessionController.AppMessage(InBlueComLib.ApplicationId.getFromValue(dataHex[0]), payload);
    }

    @Override
    public void onTimeout() {

        // In the two waiting states, while retryCount is below zero, the pending request for that
        // state is issued again and the counter goes up by one instead of failing.
        if (state == SessionState.WAIT_MESSAGE_TWO || state == SessionState.WAIT_APP_MESSAGE_ONE) {
            if (retryCount < 0) {
                retryCount++;
                if (state == SessionState.WAIT_MESSAGE_TWO) {
                    requestDerivationParameters(protocolVersion);
                    LogManager.d(TAG, "retrying sendTrans : " + retryCount);
                } else if (state == SessionState.WAIT_APP_MESSAGE_ONE) {
                    requestChallengeResponse(challenge.getNonce(), (byte) 0x00, protocolVersion, challenge.getVersion());
                    LogManager.d(TAG, "retrying handleChallenge : " + retryCount);
                }
                return;
            }
        }

        LogManager.i(TAG, "Timeout: ");
        // Otherwise the session fails: the error is emitted, everything is reset, the connection
        // is told it is DISCONNECTED and BLE is disconnected.
        if (getCurrentOperation().equals(Operation.PAIRING_RUNNING))
            emitPairingEvent(InBlueComLib.PairingEvent.FAILED);

        retryCount = 0;
        emitError(InBlueComLib.Error.TIMEOUT_OCCURRED);
        state = SessionState.IDLE;
        setCurrentOperation(Operation.IDLE);
        if (connection!=null)
            connection.updateEvent(InBlueConnection.TransportProtocolEvent.DISCONNECTED);
        bleConnection.disconnect();


    }

    @Override
    public void onDisconnected() {
        // Resets only the state, with no error or event, unlike the DISCONNECTED transport event.
        LogManager.i(TAG, "set to idle");
        state = SessionState.IDLE;
    }

    /**
     * Holds the application id read from a packet's first byte and the bytes after it.
     */
    public class AppMessage {
        public InBlueComLib.ApplicationId appId;
        public byte[] payload;

        public AppMessage(InBlueComLib.ApplicationId appId, byte[] payload) {
            this.appId = appId;
            this.payload = payload;
        }

        public InBlueComLib.ApplicationId getAppId() {
            return appId;
        }

        public byte[] getPayload() {
            return payload;
        }
    }

    /**
     * Handshake steps in the order they are reached.
     */
    public enum SessionState {
        IDLE,
        WAIT_MESSAGE_TWO,
        WAIT_APP_MESSAGE_ONE,
        WAIT_APP_MESSAGE_OTHERS
    }

}
