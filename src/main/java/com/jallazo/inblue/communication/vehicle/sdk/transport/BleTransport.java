/*
 * Adapts a BleConnection into a stream of packets and events. The constructor subscribes to the
 * client's connection states, MTU values and incoming data, and onGattEvent translates the GATT
 * state sequence into TransportProtocolEvent values on eventSubject. Outgoing data goes out in one
 * write when shorter than mtu - 3 bytes; otherwise it is split into segments, and the first
 * segment carries a 4-byte total length. When secured, incoming notifications are reassembled by
 * the same rule, guarded by a timeout that runs on a main-thread Handler, and each complete packet
 * is published on packetSubject. connect and pair reset the flags that onGattEvent reads, so one
 * of them starts each session.
 */
package com.jallazo.inblue.communication.vehicle.sdk.transport;

import android.os.Handler;
import android.os.Looper;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.ble.BleConnection;
import com.jallazo.inblue.communication.vehicle.sdk.ble.BlePacket;
import com.jallazo.inblue.communication.vehicle.sdk.ble.ConnectionState;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;

public class BleTransport {

    /**
     * Time allowed between consecutive incoming segments before reassembly is abandoned. The timer
     * restarts on each segment.
     */
    public static final int SEGMENT_TIMEOUT_MS = 500;
    public final String tag = "InBlueC.TransportP";
    public final PublishSubject<byte[]> packetSubject;
    public final PublishSubject<InBlueConnection.TransportProtocolEvent> eventSubject;
    public BleConnection bleClient;
    /**
     * Current ATT MTU. It starts at the BLE default of 23 and is replaced by every value from the
     * MTU observable. Each write carries at most mtu - 3 bytes, because the ATT header takes the
     * other 3.
     */
    public int mtu = 23;
    /**
     * Size requested once the link is ready. The size actually granted arrives later through the
     * MTU observable.
     */
    public int requestedMtu = 150;
    /**
     * IDLE means the next notification starts a new message. WAITING_FOR_SEGMENTED_PACKETS means
     * segments of a message are still due.
     */
    public TransportState state = TransportState.IDLE;
    public ConnectionState gattEvent;
    /**
     * Set from gattEvent just before gattEvent is overwritten, so the two fields hold the last two
     * states seen.
     */
    public ConnectionState previousGattEvent;
    /**
     * Payload pieces of the message being reassembled. The first piece is stored with its 4-byte
     * length header already removed.
     */
    public LinkedList<byte[]> receivedSegments = new LinkedList<>();
    /**
     * Bound to the main looper, so timeout runnables run on the main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Number of segments still due after the first one. handleIncomingPacket counts it down to 0.
     */
    public int expectedPackets = 0;
    /**
     * Set by pair and cleared by connect. It chooses which branch onGattEvent takes.
     */
    public boolean pairingRequested = false;
    public boolean paired = false;
    /**
     * Works as a one-shot latch. The first of GATT_CONNECTED or GATT_DISCOVERED sets it, and the
     * second then requests the MTU.
     */
    public boolean subscribed = false;
    public boolean secured = false;
    public Observer<ConnectionState> gattEventObserver;
    public Observer<BlePacket> packetObserver = new Observer<BlePacket>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(BlePacket blePacket) {
            // Secured links go through segment reassembly. Otherwise every notification is passed
            // on unchanged as one packet.
            if (secured) {
                handleIncomingPacket(blePacket.getBytes());
            } else {
                emitPacket(blePacket.getBytes());
            }
        }

        @Override
        public void onError(Throwable e) {
            // Upstream errors normally do not reach this method, because the data observable is
            // subscribed through retry(), which resubscribes after each error.
            LogManager.e(tag, "onError in BLE packet : " + e.getMessage());
        }

        @Override
        public void onComplete() {
            LogManager.w(tag, "Shouldn't complete");
        }
    };

    public BleTransport(BleConnection bleClient, boolean secured) {
        gattEventObserver = new Observer<ConnectionState>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(ConnectionState connectionState) {
                onGattEvent(connectionState);
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(tag, "mBleEventObserver(): Error on Ble: " + e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
            }

            // On a plain connect, the MTU is requested once both GATT_CONNECTED and
            // GATT_DISCOVERED have arrived, in either order. GATT_MTU_UPDATED then enables
            // notifications, and GATT_CHARACTERISTIC_SUBSCRIBED reports CONNECTED. When pairing,
            // GATT_PAIRED_SUCCESS requests the MTU. PAIRED is reported on whichever of
            // GATT_CHARACTERISTIC_SUBSCRIBED and GATT_DISCOVERED arrives second.
            public void onGattEvent(ConnectionState connectionState) {
                switch (connectionState) {
                    case GATT_PAIRED_SUCCESS:
                        bleClient.requestMtu(requestedMtu);
                        break;
                    case GATT_PAIRED_FAILED:
                        eventSubject.onNext(InBlueConnection.TransportProtocolEvent.OS_CONNECTION_ERROR);
                        break;
                    case GATT_CONNECTED:
                        if (!pairingRequested) {
                            if(subscribed) {
                                bleClient.requestMtu(requestedMtu);
                            }
                            else {
                                subscribed = true;
                            }
                        } else {
                            // While pairing, the link coming up is reported as CONNECTED at once,
                            // before the pairing events complete.
                            eventSubject.onNext(InBlueConnection.TransportProtocolEvent.CONNECTED);
                        }
                        break;
                    case GATT_DISCONNECTED:
                        eventSubject.onNext(InBlueConnection.TransportProtocolEvent.DISCONNECTED);
                        break;
                    case GATT_CONNECTING:
                        // Resets the latch so that a new attempt again needs both the connected
                        // and the discovered event.
                        subscribed = false;
                        eventSubject.onNext(InBlueConnection.TransportProtocolEvent.CONNECTING);
                        break;
                    case GATT_MTU_UPDATED:
                        bleClient.setNotificationEnabled(true);
                        break;
                    case GATT_CHARACTERISTIC_SUBSCRIBED:
                        if(!pairingRequested) {
                            eventSubject.onNext(InBlueConnection.TransportProtocolEvent.CONNECTED);
                        } else if(paired) {
                            eventSubject.onNext(InBlueConnection.TransportProtocolEvent.PAIRED);
                        } else {
                            // The first of the two pairing completion events only sets the flag;
                            // the next one reports PAIRED.
                            paired = true;
                        }
                        break;
                    case GATT_DISCOVERED:
                        if(!pairingRequested) {
                            if(subscribed) {
                                bleClient.requestMtu(requestedMtu);
                            }
                            else {
                                subscribed = true;
                            }
                        } else if(paired) {
                            eventSubject.onNext(InBlueConnection.TransportProtocolEvent.PAIRED);
                        } else {
                            paired = true;
                        }
                        break;
                    case GATT_FAILED:
                    case GATT_DISCOVERY_FAILED:
                        eventSubject.onNext(InBlueConnection.TransportProtocolEvent.OS_CONNECTION_ERROR);
                        break;
                    case GATT_UNPAIRED:
                        eventSubject.onNext(InBlueConnection.TransportProtocolEvent.UNPAIRED);
                        break;
                    default:
                }
                // Recorded for every state, including states with no case above.
                previousGattEvent = gattEvent;
                gattEvent = connectionState;
            }
        };

        this.secured = secured;
        this.packetSubject = PublishSubject.create();
        this.eventSubject = PublishSubject.create();

        // With a null client nothing is subscribed and bleClient stays null, so the methods that
        // delegate to it need a real client.
        if (bleClient != null) {
            this.bleClient = bleClient;
            this.bleClient.getStateObservable().subscribe(gattEventObserver);
            this.bleClient.getMtuObservable().subscribe(new Consumer<Integer>() {
                @Override
                public void accept(Integer integer) {
                    // Later sends and reassembly use this new value. Both ends must derive segment
                    // counts from the same MTU.
                    mtu = integer;
                    LogManager.d(tag, "MtuObservable(): New MTU: " + mtu);
                }
            });

            this.bleClient.getDataObservable().retry().subscribe(packetObserver);
        }
    }

    public void close() {
        bleClient.disconnect();
    }

    public void postDisconnectDelayed(int delay) {
        bleClient.postDisconnectDelayed(delay);
    }

    public void setNotificationsEnabled(boolean enabled) {
        bleClient.setNotificationEnabled(enabled);
    }

    public void send(byte[] dataBytes) {
        // The test is strictly shorter because the receiver treats any packet of mtu - 3 bytes or
        // more as the first segment of a longer message.
        if (dataBytes.length < mtu - 3) {
            writePacket(dataBytes);
        } else {
            // The segment count includes the 4-byte length header. With mtu 23 and 50 data bytes,
            // ceil(54 / 20) = 3 segments. With exactly 20 data bytes, ceil(24 / 20) = 2 segments.
            double expectedPackets = Math.ceil((double) (dataBytes.length + 4) / (mtu - 3));
            int segmentLength = mtu - 3;
            byte[] dataLength = intToBytes(dataBytes.length);

            for (int nthPacket = 0; nthPacket < expectedPackets; nthPacket++) {
                byte[] segmentedDataToSend;

                if (nthPacket == 0) {
                    // The first segment is the 4-byte length followed by the first mtu - 7 data
                    // bytes, exactly mtu - 3 bytes in all. In the 50-byte example, that is 4 + 16
                    // bytes.
                    segmentedDataToSend = ByteBuffer.allocate(segmentLength)
                            .put(dataLength)
                            .put(Arrays.copyOfRange(dataBytes, 0, mtu - 7))
                            .order(ByteOrder.LITTLE_ENDIAN).array();
                    writePacket(segmentedDataToSend);
                } else if (nthPacket == expectedPackets - 1) {
                    // The last segment takes whatever remains. In the 50-byte example, that is
                    // data[36..50), 14 bytes.
                    segmentedDataToSend = Arrays.copyOfRange(dataBytes, (mtu - 3) * (nthPacket - 1) + (mtu - 7), dataBytes.length);
                    writePacket(segmentedDataToSend);
                } else {
                    // Middle segments are full mtu - 3 bytes. Segment n starts after the first
                    // segment's mtu - 7 bytes plus n - 1 full segments. In the 50-byte example,
                    // segment 1 is data[16..36).
                    segmentedDataToSend = Arrays.copyOfRange(dataBytes, (mtu - 3) * (nthPacket - 1) + (mtu - 7), (mtu - 3) * (nthPacket) + (mtu - 7));
                    writePacket(segmentedDataToSend);
                }
                LogManager.d(tag, "send: creating segmented packet " + nthPacket + " : " + Utils.getHexString(segmentedDataToSend));
            }
        }
    }

    /**
     * Passes several packets to the client in one call, with no segmentation or length header.
     */
    public void writePackets(byte[][] packetThreadMode) {
        bleClient.writeCharacteristics(packetThreadMode);
    }

    /**
     * Clears both flags so that onGattEvent follows the plain-connect path.
     */
    public boolean connect(String address) {
        subscribed = false;
        pairingRequested = false;
        return bleClient.connect(address);
    }

    /**
     * Arms the pairing path. paired starts false, so the first of the two pairing completion
     * events only sets it.
     */
    public boolean pair(String address, String userCode) {
        pairingRequested = true;
        paired = false;
        return bleClient.connectWithPin(address, userCode);
    }

    public Observable<InBlueConnection.TransportProtocolEvent> observeEvents() {
        return eventSubject;
    }

    public void startTimeout(int millis) {
        // On expiry, drops the partial message and returns to IDLE, so the next notification is
        // taken as the start of a new message.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogManager.d(tag, "startTimeOut: TIMEOUT OCCURRED");
                eventSubject.onNext(InBlueConnection.TransportProtocolEvent.RCV_PACKET_TIMEOUT);
                receivedSegments.clear();
                state = TransportState.IDLE;
            }
        }, millis);
    }

    public void unpair(String address) {
        bleClient.unpairDevice(address);
    }

    public void writePacket(byte[] data) {
        bleClient.writeCharacteristics(new byte[][]{data});
    }

    public String getDeviceAddress() {
        return bleClient.getAdapterName();
    }

    /**
     * Removes any pending timeout before scheduling the new one, so only the new one can fire.
     */
    public void restartTimeout(int millis) {
        LogManager.i(tag, "restartTimeOut()");
        cancelTimeout();
        startTimeout(millis);
    }

    private byte[] concatSegments(LinkedList<byte[]> segments) {
        // Starts empty, so an empty list yields an empty array.
        byte[] concatenation = new byte[0];

        for (byte[] segment : segments) {
            concatenation = Utils.concat(concatenation, segment);
        }
        return concatenation;
    }

    /**
     * Called only on secured links. In IDLE, a packet shorter than mtu - 3 bytes is a whole
     * message, and a longer one opens a segmented message.
     */
    public void handleIncomingPacket(byte[] dataReceived) {
        switch (state) {
            case IDLE:
                if (dataReceived.length < mtu - 3) {
                    emitPacket(dataReceived);
                } else {
                    byte[] sizeInBytes = Arrays.copyOfRange(dataReceived, 0, 4);
                    int sizeReceivedInInt = Utils.getIntFromByteArray(sizeInBytes);
                    // Uses the same formula as send. With mtu 23 and a length of 50, ceil(54 / 20)
                    // = 3, so 2 more segments are expected.
                    double numberPfPacketsToBeReceived = Math.ceil((double) (sizeReceivedInInt + 4) / (mtu - 3));
                    expectedPackets = ((int) numberPfPacketsToBeReceived) - 1; // Exclude first packet

                    receivedSegments.clear();
                    // Keeps the first segment's data that follows the length header.
                    receivedSegments.add(Arrays.copyOfRange(dataReceived, 4, dataReceived.length));
                    state = TransportState.WAITING_FOR_SEGMENTED_PACKETS;

                    // Arming the timeout keeps a sender that stops mid-message from leaving the
                    // state stuck in WAITING_FOR_SEGMENTED_PACKETS.
                    startTimeout(SEGMENT_TIMEOUT_MS);
                    LogManager.d(tag, "handleIncomingPacket: mDataReceivedLength: " + receivedSegments + ", numberPfPacketsToBeReceived: " + expectedPackets);
                }
                break;
            case WAITING_FOR_SEGMENTED_PACKETS:

                restartTimeout(SEGMENT_TIMEOUT_MS);
                expectedPackets--;
                // Segments are appended in arrival order with no length check. The result is their
                // plain concatenation.
                receivedSegments.add(dataReceived);

                if (expectedPackets == 0) {
                    byte[] concatenatedPacket = concatSegments(receivedSegments);
                    LogManager.d(tag, "handleIncomingPacket: All packets are received: " + Utils.getHexString(concatenatedPacket));

                    // Stops the pending timeout so it cannot fire after delivery and discard the
                    // next message.
                    cancelTimeout();
                    emitPacket(concatenatedPacket);
                    state = TransportState.IDLE;
                }
        }
    }

    /**
     * Has the same effect as close.
     */
    public void disconnect() {
        bleClient.disconnect();
    }


    public void emitPacket(byte[] packetToTransmit) {
        packetSubject.onNext(packetToTransmit);
    }

    public Observable<byte[]> observePackets() {
        return packetSubject;
    }

    public void cancelTimeout() {
        // A null token removes all callbacks and messages on this handler; in this class those are
        // only the timeout runnables.
        handler.removeCallbacksAndMessages(null);
    }

    private byte[] intToBytes(int x) {
        return Utils.intToByteArray(x);
    }

    public enum TransportState {
        IDLE,
        WAITING_FOR_SEGMENTED_PACKETS
    }
}
