package com.obvobex.sdk;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyMetaData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A vehicle the user holds a key for, as the inBlue library reports it (one per key in the TA),
 * kept in allVehicles under its transceiver id (its CIDPU). lock and unlock go through MIBCommand
 * to the library; the vehicle's status after a command (InsyncData) is its lock state and its sync
 * data (cached by MIBSyncData). Listeners hear about every update of a vehicle.
 */
public class MIBVehicle {
    public static final String TAG = "MIBVehicle";

    public enum CommunicationState {
        CONNECTED, IN_RANGE, CONNECTING, NOT_IN_RANGE, UNAVAILABLE
    }

    public enum FixedKeyState {
        DETECTED, NOT_DETECTED, UNKNOWN
    }

    public enum LockState {
        UNKNOWN, LOCKED, UNLOCKED
    }

    public enum ProximityState {
        YES, NO
    }

    public static MIBVehicleTable allVehicles = new MIBVehicleTable();
    /** How long (ms) a vehicle that left the range still counts as near. */
    public static int outOfRangeDelay = 0;
    private static final List<Callback<MIBVehicle>> listeners = new ArrayList<>();

    private Vehicle vehicle;
    private InsyncData lastInsyncData;
    private LockState lockState = LockState.UNKNOWN;
    private long lastInRange;

    MIBVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
        this.lastInsyncData = vehicle.getInsyncData();
        if (lastInsyncData != null) {
            lockState = lastInsyncData.isLocked() ? LockState.LOCKED : LockState.UNLOCKED;
            new MIBSyncData(lastInsyncData).storeToCache(getCidpu());
        }
    }

    public static synchronized void addListener(Callback<MIBVehicle> listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void clearListeners() {
        listeners.clear();
    }

    /** Forgets the vehicles (a new init starts without them). */
    public static void reset() {
        allVehicles.clear();
    }

    public static void clear() {
        allVehicles.clear();
    }

    /** The library's vehicles are those of the TA's keys once it is ready. */
    public static void onTaReady() {
        update(MIBManager.getInblueInstance().getVehicles());
    }

    /**
     * Takes the library's list: new vehicles are added, gone ones removed, each known one takes its
     * new state. A key refresh in progress then sorts the keys against them.
     */
    public static void update(List<? extends Vehicle> vehicles) {
        MIBLog.trace(TAG);
        if (vehicles == null) {
            return;
        }
        Set<String> listed = new HashSet<>();
        List<MIBVehicle> updated = new ArrayList<>();
        for (Vehicle v : vehicles) {
            if (v.getCidpu() == null) {
                continue;
            }
            MIBVehicle known = allVehicles.get(v.getCidpu());
            if (known == null) {
                known = new MIBVehicle(v);
                allVehicles.put(known);
            }
            listed.add(known.getTableKey());
            known.onUpdate(v);
            updated.add(known);
        }
        allVehicles.keySet().retainAll(listed);

        MIBManager mib = MIBManager.getInstance();
        if (mib.isRefreshingKeys()) {
            mib.refreshKeysForTable(allVehicles);
        }
        List<Callback<MIBVehicle>> current;
        synchronized (MIBVehicle.class) {
            current = new ArrayList<>(listeners);
        }
        for (MIBVehicle v : updated) {
            for (Callback<MIBVehicle> listener : current) {
                listener.call(v);
            }
        }
    }

    public static MIBVehicle findByTransceiverId(MIBVehicleTable vehicles, String transceiverId) {
        if (transceiverId == null) {
            return null;
        }
        for (MIBVehicle v : vehicles.getValues()) {
            if (transceiverId.equalsIgnoreCase(v.getTransceiverID())) {
                return v;
            }
        }
        return null;
    }

    /** A new state: a new status from the vehicle ends the command in flight for it. */
    private void onUpdate(Vehicle newState) {
        vehicle = newState;
        if (getProximityState() == ProximityState.YES) {
            lastInRange = System.currentTimeMillis();
        }
        InsyncData data = newState.getInsyncData();
        if (data == null || data == lastInsyncData) {
            return;
        }
        lastInsyncData = data;
        lockState = data.isLocked() ? LockState.LOCKED : LockState.UNLOCKED;
        new MIBSyncData(data).storeToCache(getCidpu());
        MIBCommand command = MIBCommand.getInstance();
        if (command.isProcessing() && command.getVehicle() == this) {
            command.onCommandProcessed(this, lockState != command.getLockState());
        }
    }

    public void lock() {
        send(MIBCommand.ActionType.LOCK);
    }

    public void unlock() {
        send(MIBCommand.ActionType.UNLOCK);
    }

    private void send(MIBCommand.ActionType type) {
        MIBLog.info(TAG, "Send " + type + " to " + getCidpu());
        MIBCommand command = MIBCommand.getInstance();
        MIBCommand.CommandStatus error = MIBCommand.CommandStatus.ERROR;
        if (command.isProcessing()) {
            command.onCommandFailed(this, error, new MIBException(MIBError.Name.CMD_ALREADY_PROCESSING));
            return;
        }
        if (command.hasPendingWait()) {
            command.onCommandFailed(this, error, new MIBException(MIBError.Name.MUST_WAIT_VEHICLE_READY));
            return;
        }
        KeyMetaData key = vehicle.getVirtualKey();
        if (!isKeyTimeAvailable() || !key.isAuthorizedToUnlockDriverDoor() || !key.isAuthorizedToUnlockOtherDoors()) {
            MIBError.Name name = !isKeyTimeAvailable() ? (new Date().before(key.getStartDate())
                    ? MIBError.Name.KEY_NOT_YET_AVAILABLE : MIBError.Name.KEY_IS_EXPIRED) : MIBError.Name.RIGHTS_REFUSED;
            command.setActionType(type);
            command.onCommandFailed(this, error, new MIBException(name));
            return;
        }
        command.notifyCommandSent(this, type.name(), type);
        // the library sends a command to a vehicle in range only: out of range, it is retried
        if (vehicle.getCommunicationStatus() != Vehicle.CommunicationStatus.IN_RANGE) {
            command.onCommandFailed(this, error, new MIBException(MIBError.Name.BLE_CNX_ERROR));
            return;
        }
        InBlueLib lib = MIBManager.getInblueInstance();
        if (type == MIBCommand.ActionType.LOCK) {
            lib.lock(vehicle);
        } else {
            lib.unlock(vehicle);
        }
    }

    public String getTableKey() {
        return getTransceiverID();
    }

    public String getCidpu() {
        return vehicle.getCidpu();
    }

    /** The TRX's id, which is the CIDPU of the vehicle's keys. */
    public String getTransceiverID() {
        return vehicle.getCidpu();
    }

    public MIBKey getMibKey() {
        return MIBKey.of(vehicle.getVirtualKey());
    }

    /** Whether now is within the key's validity. */
    public boolean isKeyTimeAvailable() {
        Date now = new Date();
        KeyMetaData key = vehicle.getVirtualKey();
        return !now.before(key.getStartDate()) && !now.after(key.getEndDate());
    }

    public CommunicationState getMibCommunicationState() {
        switch (vehicle.getCommunicationStatus()) {
            case IN_RANGE:
                return CommunicationState.IN_RANGE;
            case IN_CONNECTION:
                return CommunicationState.CONNECTING;
            case NOT_IN_RANGE:
                return CommunicationState.NOT_IN_RANGE;
            default:
                return CommunicationState.UNAVAILABLE;
        }
    }

    /** The locks as the vehicle last reported them (its status after a command). */
    public LockState getMibLockState() {
        return lockState;
    }

    /** Whether the vehicle's key is in its holder, as the vehicle last advertised it (unknown without it). */
    public FixedKeyState getMibFixedKeyState() {
        Boolean fixed = vehicle.isKeyFixed();
        return fixed == null ? FixedKeyState.UNKNOWN : fixed ? FixedKeyState.DETECTED : FixedKeyState.NOT_DETECTED;
    }

    /** YES in range or connecting, and for outOfRangeDelay ms after. */
    public ProximityState getProximityState() {
        CommunicationState state = getMibCommunicationState();
        if (state == CommunicationState.IN_RANGE || state == CommunicationState.CONNECTING
                || System.currentTimeMillis() - lastInRange < outOfRangeDelay) {
            return ProximityState.YES;
        }
        return ProximityState.NO;
    }

    /** The last sync data, unless older than MIBSyncData.getMaxAge(). */
    public MIBSyncData getSyncData() {
        return MIBSyncData.isStale(getCidpu()) ? null : MIBSyncData.loadFromCache(getCidpu());
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            MIBSyncData syncData = MIBSyncData.loadFromCache(getCidpu());
            json.put("cidpu", getCidpu()).put("communicationState", getMibCommunicationState())
                    .put("proximityState", getProximityState()).put("lockState", lockState)
                    .put("key", getMibKey().toJSON()).put("syncData", syncData == null ? null : syncData.toJSON());
        } catch (JSONException ignored) {
            // plain values
        }
        return json;
    }
}
