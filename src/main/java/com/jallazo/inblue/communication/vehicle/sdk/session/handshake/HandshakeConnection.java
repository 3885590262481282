/*
 * Runs a challenge-response handshake over BLE as a state machine driven by BaseConnection
 * callbacks. A CONNECTED event sets WAIT_PACKET_THREE and starts the derivation flow. The next
 * received packet is parsed as a challenge and handed to requestChallenge, and onChallengeResponse
 * replies with a MAC packet and moves to WAIT_APP_MESSAGE_ONE. From there each received packet is
 * passed on as application data, with AUTHENTICATED reported on the first one or, if none arrives,
 * when a 500 ms timer fires. Errors, timeouts and disconnects return the state to IDLE.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session.handshake;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.ble.BleConnection;
import com.jallazo.inblue.communication.vehicle.sdk.device.DeviceScanner;
import com.jallazo.inblue.communication.vehicle.sdk.session.BaseConnection;
import com.jallazo.inblue.communication.vehicle.sdk.session.handshake.packet.ChallengePacket;
import com.jallazo.inblue.communication.vehicle.sdk.session.handshake.packet.Packet;
import com.jallazo.inblue.communication.vehicle.sdk.session.handshake.packet.PacketFactory;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class HandshakeConnection extends BaseConnection {

    public static final int CHALLENGE_LENGTH = 16;
    public volatile HandshakeState state = HandshakeState.IDLE;
    /**
     * Set through markAuthenticated and cleared on CONNECTING, so AUTHENTICATED is reported at
     * most once per connection attempt.
     */
    public volatile boolean authenticated = false;
    /**
     * Handle of the 500 ms authentication timer, captured in onSubscribe so cancelAuthTimer can
     * dispose it; volatile because the RxJava timer runs on a scheduler thread.
     */
    private volatile Disposable timeoutDisposable;
    /**
     * Last parsed challenge, kept so onTimeout can call requestChallenge again with the same bytes
     * and version.
     */
    public ChallengePacket challenge;
    /** The MAC packet's trailer. Nothing counts handshakes, so it is always 0. */
    private static final byte sequence = 0;

    public HandshakeConnection(DeviceScanner deviceScanner, BleConnection bleConnection, Credential credential) {
        super(deviceScanner, bleConnection, credential, false);
    }

    /**
     * Application data goes out unframed through the transport protocol; the id is not used here.
     */
    @Override
    public void writeAppData(InBlueComLib.ApplicationId id, byte[] data) {
        sendRaw(data);
    }

    /**
     * Splits the message into two 16-byte seeds: bytes 0–15 become the session seed and bytes
     * 16–31 the fixed seed. Arrays.copyOfRange zero-pads past the end, so a 20-byte message gives
     * a fixed seed of bytes 16–19 followed by 12 zeros, and a message shorter than 16 bytes
     * throws.
     */
    @Override
    public void onDerivationParameters(byte[] message) {
        List<Packet> packets = PacketFactory.createDerivationPackets(
                Arrays.copyOfRange(message, 0, CHALLENGE_LENGTH),
                Arrays.copyOfRange(message, CHALLENGE_LENGTH, 2*CHALLENGE_LENGTH)
        );
        sendPackets(new byte[][]{
                packets.get(0).getData(), packets.get(1).getData()
        });
    }

    private void sendPackets(byte[][] dataPackets) {
        bleConnection.writeCharacteristics(dataPackets);
    }

    /**
     * Sends the MAC packet, then waits for the first application message. The old auth timer is
     * disposed before a new one starts, so an earlier timer cannot report authentication for this
     * attempt.
     */
    @Override
    public void onChallengeResponse(byte[] mac, byte version) {
        sendRaw(PacketFactory.createMacPacket(mac, sequence, version).getData());
        state = HandshakeState.WAIT_APP_MESSAGE_ONE;
        if (sequence  == 0) {
            cancelAuthTimer();
            startTimeoutTimer().subscribe(timeoutObserver());
        }
    }

    /**
     * Synchronized check-and-set, so the timer thread and the receive path cannot both report
     * AUTHENTICATED; only the first caller gets true.
     */
    private synchronized boolean markAuthenticated() {
        if (authenticated) {
            return false;
        }
        authenticated = true;
        return true;
    }

    private void cancelAuthTimer() {
        Disposable d = timeoutDisposable;
        if (d != null) {
            d.dispose();
        }
    }

    private Observer<Long> timeoutObserver() {
        return new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                timeoutDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                LogManager.d(logTag, "timeoutObserver onNext");
                // Fires 500 ms after the MAC packet. If no app message has moved the state on, the
                // connection is reported AUTHENTICATED without one. If a message came first, the
                // state has moved on or markAuthenticated returns false, and nothing happens.
                if (state == HandshakeState.WAIT_APP_MESSAGE_ONE && markAuthenticated()) {
                    LogManager.d(logTag, "timeoutObserver onNext: Fake authenticated state");
                    onConnectionStatusChanged(InBlueComLib.ConnectionStatus.AUTHENTICATED);
                    stopTimeout();
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
    }

    private Observable<Long> startTimeoutTimer() {
        return Observable.timer(500, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onDataReceived(byte[] bytes) {
        // Dispatches on the handshake step; data received while IDLE only reaches the state log.
        switch (state) {
            case WAIT_PACKET_THREE:
                onConnectionStatusChanged(InBlueComLib.ConnectionStatus.AUTHENTICATING);
                try {
                    // parse throws unless the packet is 20 bytes long with type byte 3. The catch
                    // turns that into a format error, a disconnect after 750 ms and a return to
                    // IDLE.
                    ChallengePacket message = ChallengePacket.parse(bytes);
                    challenge = message;
                    requestChallenge(message.getChallenge(), message.getVersion());
                } catch (Exception e) {
                    LogManager.e(logTag, "Error in message two, going to Idle", e);
                    emitError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
                    bleConnection.postDisconnectDelayed(750);
                    state = HandshakeState.IDLE;
                }
                break;
            case WAIT_APP_MESSAGE_ONE:
                // No break: the first app message reports AUTHENTICATED and then falls through to
                // handleAppMessage like every later one.
                if (markAuthenticated()) {
                    onConnectionStatusChanged(InBlueComLib.ConnectionStatus.AUTHENTICATED);
                }
            case WAIT_APP_MESSAGE_TWO:
            case WAIT_APP_MESSAGE_OTHERS:
                handleAppMessage(bytes);
                break;
        }
        LogManager.d(logTag, new StringBuilder("State: ").append(state).toString());
    }

    private void handleAppMessage( byte[] bytes) {
        try {
            // The first message stops the connection timeout and goes to acknowledgeChallenge; the
            // second only advances to WAIT_APP_MESSAGE_OTHERS. Each message, these two included,
            // is then dispatched as app data.
            if (state == HandshakeState.WAIT_APP_MESSAGE_ONE) {
                stopTimeout();
                acknowledgeChallenge(bytes);
                state = HandshakeState.WAIT_APP_MESSAGE_TWO;
            } else if (state == HandshakeState.WAIT_APP_MESSAGE_TWO) {
                state = HandshakeState.WAIT_APP_MESSAGE_OTHERS;
            }
            dispatchAppData(applicationId, bytes);
        } catch (Exception e) {
            LogManager.e(logTag, "Error in app message, going to Idle", e);
            emitError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
            bleConnection.postDisconnectDelayed(750);
            state = HandshakeState.IDLE;
        }
    }

    @Override
    public byte[] encodeData(byte[] incomingData) {
        return incomingData;
    }

    @Override
    public void onTransportEvent(InBlueConnection.TransportProtocolEvent event) {
        LogManager.i(logTag, new StringBuilder("handleTPEvent: TPEvent = ").append(event.toString()).append(", controllerState = ").append(state.toString()).toString());
        switch (event) {
            case CONNECTING:
                // Clearing the flag lets a new connection attempt report AUTHENTICATED again.
                authenticated = false;
                onConnectionStatusChanged(InBlueComLib.ConnectionStatus.CONNECTING);
                startTimeout(5000);
                break;
            case CONNECTED:
                onConnectionStatusChanged(InBlueComLib.ConnectionStatus.CONNECTED);
                this.retryCount = 0;
                // A fresh 5 s timeout now covers the handshake; the derivation flow is not started
                // for scan version -125.
                restartTimeout(5000);
                state = HandshakeState.WAIT_PACKET_THREE;
                if (currentDevice.getScanInfo().getVersion() != -125){
                    startDerivationFlow();
                }
                break;
            case DISCONNECTED:
                onConnectionStatusChanged(InBlueComLib.ConnectionStatus.DISCONNECTED);
                bleConnection.getStateObservable();
                // The interruption error is emitted only when a handshake or session was in
                // progress.
                if (state != HandshakeState.IDLE) {
                    LogManager.i(logTag, new StringBuilder("Trigger timeout: ").append(state).toString());
                    emitError(InBlueComLib.Error.CONNECTION_INTERRUPTED);
                }
                stopTimeout();
                cancelAuthTimer();
                setCurrentOperation(BaseConnection.Operation.IDLE);
                state = HandshakeState.IDLE;
                break;
            case OS_CONNECTION_ERROR:
                stopTimeout();
                cancelAuthTimer();
                state = HandshakeState.IDLE;
                setCurrentOperation(BaseConnection.Operation.IDLE);
                emitError(InBlueComLib.Error.OS_CONNECTION_ERROR);
                break;
            default:
                break;
        }
    }

    public void sendRaw(byte[] value) {
        transportProtocol.writePacket(value);
    }

    @Override
    public void onTimeout() {
        // The retry branch needs both a waiting state and retryCount below zero. Otherwise the
        // timeout emits TIMEOUT_OCCURRED, resets to IDLE, reports DISCONNECTED and drops the BLE
        // link.
        if ((state == HandshakeState.WAIT_PACKET_THREE || state == HandshakeState.WAIT_APP_MESSAGE_TWO) && retryCount < 0) {
            this.retryCount += 1;
            if (state == HandshakeState.WAIT_PACKET_THREE) {
                startDerivationFlow();
                LogManager.d(logTag, "retrying sendTrans : " + this.retryCount);
                return;
            } else if (state == HandshakeState.WAIT_APP_MESSAGE_TWO) {
                requestChallenge(challenge.getChallenge(), challenge.getVersion());
                LogManager.d(logTag, "retrying handleChallenge : " + this.retryCount);
                return;
            }
        }
        LogManager.i(logTag, "Timeout: ");
        this.retryCount = 0;
        emitError(InBlueComLib.Error.TIMEOUT_OCCURRED);
        state = HandshakeState.IDLE;
        if (connection != null) {
            connection.updateEvent(InBlueConnection.TransportProtocolEvent.DISCONNECTED);
        }
        bleConnection.disconnect();
    }

    @Override
    public void onDisconnected() {
        LogManager.i(logTag, "set to idle");
        cancelAuthTimer();
        state = HandshakeState.IDLE;
    }

    public enum HandshakeState {
        IDLE,
        WAIT_PACKET_THREE,
        WAIT_APP_MESSAGE_ONE,
        WAIT_APP_MESSAGE_TWO,
        WAIT_APP_MESSAGE_OTHERS
    }

}
