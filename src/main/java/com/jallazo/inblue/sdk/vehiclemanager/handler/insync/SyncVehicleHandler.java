/*
 * Runs the synchronization exchange with a vehicle as a state machine driven by processMessage.
 * Once onConnectionChanged reports an authenticated connection, it waits for packet five.
 * Depending on its result, the exchange either ends with an error, or waits for packet six, whose
 * data is appended to the part kept from packet five and published as raw data, or waits for
 * packets seven and eight. Packets seven and eight are collected in receivedPackets and turned
 * into InsyncData and DiagnosticData. Each wait is guarded by the base class's single main-thread
 * timeout, which dispatchPacket stops before parsing and the handlers restart only when another
 * packet is expected. Results and errors leave only through the base class publish methods, and
 * the ones used here drop everything while no connection is set.
 */
package com.jallazo.inblue.sdk.vehiclemanager.handler.insync;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.vehiclemanager.handler.BaseVehicleHandler;
import com.jallazo.inblue.sdk.vehiclemanager.access.Command;
import com.jallazo.inblue.sdk.vehiclemanager.handler.insync.packet.Packet;
import com.jallazo.inblue.sdk.vehiclemanager.handler.insync.packet.PacketEight;
import com.jallazo.inblue.sdk.vehiclemanager.handler.insync.packet.PacketFive;
import com.jallazo.inblue.sdk.vehiclemanager.handler.insync.packet.PacketParser;
import com.jallazo.inblue.sdk.vehiclemanager.handler.insync.packet.PacketSeven;
import com.jallazo.inblue.sdk.vehiclemanager.handler.insync.packet.PacketSix;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKey;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class handles all synchronization protocol in order
 * to get insync and diagnostic data
 */
public class SyncVehicleHandler extends BaseVehicleHandler {
    /** Insync key size */
    public static final int KEY_LENGTH = 32;

    /** Insync sub key size */
    public static final int KEY_HALF_LENGTH = KEY_LENGTH / 2;

    /**
     * Incoming data information
     * Incoming packets array
     */
    public List<Packet> receivedPackets = new ArrayList<>();

    /**
     * Insync State Machine
     */
    public enum SyncState { IDLE,
                             WAIT_PACKET_FIVE,
                             WAIT_PACKET_SIX,
                             WAIT_PACKET_SEVEN,
                             WAIT_PACKET_EIGHT }
    /**
     * Read by dispatchPacket to pick the parser for the next message. In IDLE, incoming data is
     * ignored: nothing is published and processMessage returns an empty array.
     */
    public SyncState state = SyncState.IDLE;

    /**
     * Pending payload data in order to rebuild payload
     */
    public byte[] pendingPayload;

    /**
     * Handles packet 5
     *
     * @param inbluDevice - Associated device
     * @param packetFive - Packet 5 to compute
     */
    private void handlePacketFive(InBlueDevice inbluDevice, PacketFive packetFive) {
        // Set only by the TIMER_RESYNCHRO branch, which already sends packet five's data, so the
        // closing publishOutput(null) goes out for every other result.
        boolean replySent = false;

        PacketFive.Result syncResult = packetFive.getResult();
        LogManager.d(logTag, "handlePacketFive result: " + syncResult.toString());
        switch (syncResult) {
            case OK: {
                // Only the OK result branches on the scanned device version. A device reporting
                // 0x83 finishes the exchange here without vehicle data. A null device, or any
                // other version, goes on to wait for packet seven.
                if ((inbluDevice != null) && (inbluDevice.getScanInfo().getVersion() == (byte)0x83)) {
                    // Sync OK Else phone is ready to receive data
                    state = SyncState.IDLE;
                    publishError(InBlueLibError.NO_ERROR);
                    stopTimeout();
                }
                else {
                    state = SyncState.WAIT_PACKET_SEVEN;
                    restartTimeout(TIMEOUT_MILLIS);
                }
            }
            break;
            case TIMER_RESYNCHRO: {
                replySent = true;
                // Send reply to the vehicle
                publishOutput(packetFive.getData());
                // Wait for vehicle data
                state = SyncState.WAIT_PACKET_SEVEN;
                restartTimeout(TIMEOUT_MILLIS);
            }
            break;
            // These error results leave no timeout pending, because dispatchPacket stopped it
            // before parsing and none of them restarts it.
            case KEY_OUTDATED: {
                // Error Key is expired
                state = SyncState.IDLE;
                publishError(InBlueLibError.KEY_IS_EXPIRED);
            }
            break;
            case KEY_NOT_YET_ACTIVE: {
                // Error Key is not yet active
                state = SyncState.IDLE;
                publishError(InBlueLibError.KEY_NOT_YET_ACTIVE);
            }
            break;
            case PIN_CODE_EXCEEDED: {
                state = SyncState.IDLE;
                publishError(InBlueLibError.PIN_CODE_EXCEEDED);
            }
            break;
            case TSR_EXPIRED: {
                // Keeps packet five's data as the first part of the payload; handlePacketSix
                // appends packet six's data to it.
                pendingPayload = packetFive.getData();
                state = SyncState.WAIT_PACKET_SIX;
                restartTimeout(TIMEOUT_MILLIS);
            }
            break;
            case SYNC_ALREADY_ONGOING: {
                state = SyncState.IDLE;
                publishError(InBlueLibError.SYNC_ALREADY_ONGOING);
            }
            break;
            case UNKNOWN: {
                state = SyncState.IDLE;
                publishError(InBlueLibError.OTHER_ERROR);
                LogManager.e(logTag, "Unknown error in Packet 5");
            }
            break;
            default: break;
        }

        // Gives observers of observeMessages exactly one output event per packet five while a
        // connection is set: either the resynchronization reply or a null payload wrapped with the
        // connection.
        if (!replySent) {
            publishOutput(null);
        }

        // clear recorded Packet
        receivedPackets.clear();
    }

    /**
     * This method computes the packet seven
     * @param packetSeven - Packet to compute
     */
    private void handlePacketSeven(PacketSeven packetSeven) {
        // Add the latest packet to the list
        receivedPackets.add(packetSeven);
        // Get ready for packet 8
        state = SyncState.WAIT_PACKET_EIGHT;
    }

    /**
     * This method computes the packet six
     * @param packetSix - Packet to compute
     */
    private void handlePacketSix(PacketSix packetSix) {
        // pendingPayload is assigned only by the TSR_EXPIRED result of packet five. While it is
        // null, there is no first part to join, and the exchange ends with a format error.
        if (pendingPayload != null) {
            byte[] data = packetSix.getData();
            // Send DATA_2
            state = SyncState.IDLE;
            publishError(InBlueLibError.NO_ERROR);
            // NO_ERROR is published before the joined payload, so error observers see success
            // before data observers receive the bytes.
            publishData(Utils.concat(pendingPayload, data));
        }
        else {
            LogManager.e(logTag, "Invalid DATA_1 part, aborting");
            state = SyncState.IDLE;
            publishError(InBlueLibError.RECEIVED_PACKET_WITH_WRONG_FORMAT);
        }
    }

    /**
     * This method computes the packet eight
     * @param packetEight - Packet to compute
     */
    private void handlePacketEight(PacketEight packetEight) {
        // Add the last packet to the list
        receivedPackets.add(packetEight);
        // publish sync data
        publishSyncData();
        // Sync is done going to idle
        state = SyncState.IDLE;
        // Publish state info
        publishError(InBlueLibError.NO_ERROR);
    }

    /**
     * This method dispatches the packet according to the current state
     * @param connection - Associated connection
     * @param applicationId - Application id
     * @param insyncMessage - Got insync message
     * @param data - Got data
     * @return data to send
     */
    private byte[] dispatchPacket(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, Command insyncMessage, byte[] data) throws Exception {
        byte [] outputData = new byte[0];
        // Each waiting state stops the shared timeout before parsing, so a parse exception leaves
        // no timeout running. Only the packet seven branch restarts it afterwards, while
        // handlePacketFive restarts it itself where more data is expected.
        switch (state) {
            case WAIT_PACKET_FIVE: {
                // Parse packet 5
                stopTimeout();
                PacketFive packetFive = PacketFive.parse(data);
                // The device from the connection supplies the scan info that the OK result checks.
                handlePacketFive(connection.getDevice(), packetFive);
            }
            break;
            case WAIT_PACKET_SIX: {
                // Parse packet 6
                stopTimeout();
                PacketSix packetSix = PacketSix.parse(data);
                handlePacketSix(packetSix);
            }
            break;
            case WAIT_PACKET_SEVEN: {
                // Parse packet 7
                stopTimeout();
                PacketSeven packetSeven = PacketSeven.parse(data);
                handlePacketSeven(packetSeven);
                // Restarted after handlePacketSeven so the wait for packet eight gets a fresh
                // TIMEOUT_MILLIS; packet eight completes the exchange, so its branch does not
                // restart it.
                restartTimeout(TIMEOUT_MILLIS);
            }
            break;
            case WAIT_PACKET_EIGHT: {
                // Parse packet 8
                stopTimeout();
                PacketEight packetEight = PacketEight.parse(data);
                handlePacketEight(packetEight);
            }
            break;
            default: break;
        }

        return outputData;
    }

    @Override
    public byte[] processMessage(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, Command insyncMessage, byte[] data) {
        byte[] outData = new byte[0];
        // Set before dispatching because every publish call in the handlers drops its result while
        // the connection is null.
        setConnection(connection);
        try {
            outData = dispatchPacket(connection, applicationId, insyncMessage, data);
        } catch (Exception e) {
            // Any exception from parsing or handling ends the exchange, including a failed cast or
            // index in publishSyncData. The state goes to IDLE with a format error, and outData
            // stays the empty array.
            LogManager.e(logTag, "Error in message parsing, going to idle", e);
            state = SyncState.IDLE;
            publishError(InBlueLibError.RECEIVED_PACKET_WITH_WRONG_FORMAT);
        }

        LogManager.d(logTag, "processReceivedData ending state: " + state);
        return outData;
    }

    @Override
    public byte[] processPairing(InBlueConnection connection, String applicationId, InBlueComLib.PairingEvent pairingEvent, VirtualKey keyDetails) {
        // Pairing is not part of this exchange, so this always returns an empty array whatever the
        // event.
        return new byte[0];
    }

    @Override
    public void onConnectionChanged(InBlueConnection connection) {
        // AUTHENTICATED arms the first wait, for packet five; any other status drops straight back
        // to IDLE.
        if (connection.getConnectionStatus() == InBlueComLib.ConnectionStatus.AUTHENTICATED) {
            startTimeout(TIMEOUT_MILLIS);
            // Ready to receive the first packet
            state = SyncState.WAIT_PACKET_FIVE;
        }
        else {
            state = SyncState.IDLE;
        }
    }

    @Override
    public byte[][] deriveKeys(VirtualKey virtualKey) {
        // Splits the key into bytes 0-15 and 16-31. Arrays.copyOfRange pads with zeros past the
        // end, so a 20-byte key gives a second half of 4 key bytes and 12 zeros, while a key
        // shorter than 16 bytes makes the second copy throw.
        byte[] subKey1 = Arrays.copyOfRange(virtualKey.getKey(), 0, KEY_HALF_LENGTH);
        byte[] subKey2 = Arrays.copyOfRange(virtualKey.getKey(), KEY_HALF_LENGTH, KEY_LENGTH);

        Packet packet1 = PacketParser.fromFirstHalf(subKey1);
        Packet packet2 = PacketParser.fromSecondHalf(subKey2);

        // Both preallocated 16-byte rows are replaced by the arrays from toBytes, so each row's
        // length is whatever toBytes returns.
        byte[][] keys = new byte[2][16];
        keys[0] = packet1.toBytes();
        keys[1] = packet2.toBytes();
        return keys;
    }

    @Override
    public void onTimeout() {
        LogManager.i(logTag, "Timeout: ");

        // Applies in any state, including IDLE after a lost connection.
        state = SyncState.IDLE;
        publishError(InBlueLibError.TIMEOUT_OCCURRED);
    }

    @Override
    public void resetState() {
        LogManager.i(logTag, "set to idle");
        // reset() stops the timeout before calling this. The interruption error is published only
        // if an exchange was in progress, so resetting an idle handler is silent.
        if (state != SyncState.IDLE) {
            publishError(InBlueLibError.CONNECTION_INTERRUPTED_BLE);
        }
        state = SyncState.IDLE;
    }

    /**
     * This method publishes the synchronization data
     */
    private void publishSyncData() {
        InsyncData.Builder builder = new InsyncData.Builder();
        // The casts rely on handlePacketFive having emptied the list, so packet seven sits at
        // index 0 and packet eight at index 1. Any other content throws, and processMessage
        // reports it as a format error.
        PacketSeven packetSeven = (PacketSeven) receivedPackets.get(0);
        PacketEight packetEight = (PacketEight) receivedPackets.get(1);
        // Engine running is always reported as false. Every vehicle field here comes from packet
        // seven except latitude and longitude, which come from packet eight.
        builder.setLockStatus(packetSeven.getLockStatus())
                .setFuelLevel(packetSeven.getFuelLevel())
                .setIgnitionStatus(packetSeven.getIgnitionStatus())
                .setEngineRunning(false)
                .setBatteryLevel(packetSeven.getBatteryLevel())
                .setServiceStatus(packetSeven.getServiceStatus())

                .setFrontLeftDoorState(packetSeven.getFrontLeftDoorState())
                .setFrontRightDoorState(packetSeven.getFrontRightDoorState())
                .setRearLeftDoorState(packetSeven.getRearLeftDoorState())
                .setRearRightDoorState(packetSeven.getRearRightDoorState())
                .setTrunkState(packetSeven.getTrunkState())
                .setHoodState(packetSeven.getHoodState())
                .setRearWindowState(packetSeven.getRearWindowState())

                .setTireFrontLeftPressure(packetSeven.getTireFrontLeftPressure())
                .setTireFrontRightPressure(packetSeven.getTireFrontRightPressure())
                .setTireRearRightPressure(packetSeven.getTireRearRightPressure())
                .setTireRearLeftPressure(packetSeven.getTireRearLeftPressure())

                .setDistanceToNextMaintenanceService(packetSeven.getDistanceToNextMaintenanceService())
                .setTotalDistanceDriven(packetSeven.getTotalDistanceDriven())

                .setLatitude(packetEight.getLatitude())
                .setLongitude(packetEight.getLongitude());

        // Insync data is published before diagnostic data, and handlePacketEight publishes
        // NO_ERROR only after both.
        publishInsyncData(builder.build());

        DiagnosticData.Builder diagBuilder = new DiagnosticData.Builder();
        // The last sync date, synchronization state and getTCount come from packet eight; every
        // other diagnostic field comes from packet seven.
        diagBuilder.setDateLastSync(packetEight.getDateLastSync())
                    .setNumberCcReset(packetSeven.getNumberCcReset())
                    .setNumberFailedCommands(packetSeven.getNumberFailedCommands())
                    .setNumberSuccessfulCommands(packetSeven.getNumberSuccessfulCommands())
                    .setNumberTrxReset(packetSeven.getNumberTrxReset())
                    .setSwVersionCc(packetSeven.getSwVersionCc())
                    .setSwVersionRl78(packetSeven.getSwVersionRl78())
                    .setSynchronizationState(packetEight.getSynchronizationState())
                    .setTCount(packetEight.getTCount())
                    .setTimeSinceReset(packetSeven.getTimeSinceReset());

        publishDiagnosticData(diagBuilder.build());
    }


}
