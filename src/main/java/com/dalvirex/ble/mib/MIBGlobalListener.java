package com.dalvirex.ble.mib;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.obvobex.sdk.Callback;
import com.obvobex.sdk.MIBBleManager;
import com.obvobex.sdk.MIBCommand;
import com.obvobex.sdk.MIBError;
import com.obvobex.sdk.MIBException;
import com.obvobex.sdk.MIBListener;
import com.obvobex.sdk.MIBLog;
import com.obvobex.sdk.MIBManager;
import com.obvobex.sdk.MIBSyncData;
import com.obvobex.sdk.MIBTa;
import com.obvobex.sdk.MIBVehicle;
import com.selvivan.glide.models.booking.BluetoothInfo;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.utils.PreferenceHelper;

/**
 * The app's MIB listener: initializeMIB starts the SDK with MIBConfig (once per process, again
 * after a failure), then initializes the key user of the booking in progress, which installs the
 * TA with the user's keys. The SDK's events become the MIBConfig broadcasts of MIBInitActivity and
 * MIBActivity: progress, success (SDK, user and TA ready) or failure, then the state of the
 * booking's vehicle and the outcome of each command (a refusal of the vehicle, which the SDK hands
 * to the app's error handling, ends the command in flight). The vehicle's status that follows a
 * command goes to the booking in progress (its Bluetooth info at the first unlock and at each lock).
 */
public class MIBGlobalListener extends MIBListener {
    public static final String TAG = "MIBGlobalListener";

    public static MIBGlobalListener instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private boolean libReady;
    private boolean libFailed;
    private String initializedUser;
    /** The command whose vehicle status is still to come: the SDK may report the result first. */
    private MIBCommand.ActionType statusPending;
    /** When the last command was sent: an older status is not its status. */
    private long commandSentAt;

    private final Callback<MIBVehicle> vehicleListener = new Callback<MIBVehicle>() {
        @Override
        public void onResult(MIBVehicle vehicle) {
            if (isReady() && MIBConfig.matchesTransceiverId(vehicle)) {
                if (statusPending != null) {
                    recordVehicleStatus(vehicle, statusPending);
                }
                notifyVehicleState(vehicle);
            }
        }
    };

    public static synchronized MIBGlobalListener getInstance() {
        if (instance == null) {
            instance = new MIBGlobalListener();
        }
        return instance;
    }

    public void initializeMIB(Context context) {
        this.context = context.getApplicationContext();
        MIBManager mib = MIBManager.getInstance();
        try {
            if (!mib.isInitialized()) {
                libReady = false;
                initializedUser = null;
                mib.init(this, this.context, MIBConfig.apiToken, MIBConfig.environment, MIBLog.Level.DEBUG, false);
            } else if (libFailed) {
                libFailed = false;
                mib.retryInit();
            } else if (libReady) {
                initializeUser();
            }
        } catch (MIBException e) {
            onInitLibEnded(e);
        }
        // after a retry, which clears the vehicle listeners
        MIBVehicle.addListener(vehicleListener);
    }

    /** The vehicle of the booking in progress, once the SDK lists it. */
    public MIBVehicle getCurrentBookingVehicle() {
        for (MIBVehicle vehicle : MIBVehicle.allVehicles.getValues()) {
            if (MIBConfig.matchesTransceiverId(vehicle)) {
                return vehicle;
            }
        }
        return null;
    }

    private void initializeUser() {
        String keyUserId = MIBConfig.getKeyUserId();
        if (keyUserId == null) {
            broadcast(new Intent(MIBConfig.libInitFailureAction));
        } else if (keyUserId.equals(initializedUser)) {
            onReady();
        } else {
            MIBManager.getInstance().initializeUser(keyUserId, true);
        }
    }

    private boolean isReady() {
        return libReady && initializedUser != null && MIBManager.getInstance().isTAInstalled()
                && initializedUser.equals(MIBConfig.getKeyUserId());
    }

    private void onReady() {
        if (!isReady()) {
            return;
        }
        broadcast(new Intent(MIBConfig.libInitSuccessAction));
        MIBManager mib = MIBManager.getInstance();
        if (mib.isKeysUpdatePending()) {
            mib.refreshKeys();
        }
        try {
            mib.startBleScan();
        } catch (MIBException e) {
            broadcast(new Intent(MIBConfig.missingBleGpsAction));
        }
        MIBVehicle vehicle = getCurrentBookingVehicle();
        if (vehicle != null) {
            notifyVehicleState(vehicle);
        }
    }

    private void notifyVehicleState(MIBVehicle vehicle) {
        boolean near = vehicle.getProximityState() == MIBVehicle.ProximityState.YES;
        broadcast(new Intent(near ? MIBConfig.vehicleReadyAction : MIBConfig.connectingAction));
    }

    /** Sent from the main looper's queue: a screen that calls initializeMIB registers its receiver right after. */
    private void broadcast(final Intent intent) {
        final Context target = context;
        if (target != null) {
            mainHandler.post(() -> target.sendBroadcast(intent.setPackage(target.getPackageName())));
        }
    }

    @Override
    public void onInitLibEnded(MIBException error) {
        if (error != null) {
            MIBLog.exception(TAG, "MIB init failed", error);
            libFailed = true;
            broadcast(new Intent(MIBConfig.libInitFailureAction));
            return;
        }
        libReady = true;
        initializeUser();
    }

    @Override
    public void onInitializeUserEnded(String keyUserId, MIBException error) {
        if (error != null) {
            initializedUser = null;
            broadcast(new Intent(MIBConfig.libInitFailureAction));
            return;
        }
        initializedUser = keyUserId;
        onReady();
    }

    @Override
    public void onTAInstalling(int percentage) {
        broadcast(new Intent(MIBConfig.libInitProgressAction).putExtra(MIBConfig.initPercentageExtra, percentage));
    }

    @Override
    public void onTAInstallationEnded(MIBTa.InstallationStatus status, MIBException error) {
        if (status == MIBTa.InstallationStatus.FAILED || status == MIBTa.InstallationStatus.NO_KEY_TO_PROCESS) {
            broadcast(new Intent(MIBConfig.libInitFailureAction));
        }
    }

    @Override
    public void onTAReady() {
        onReady();
    }

    @Override
    public void onBleScanStatus(MIBBleManager.MIBBleScanStatus status, MIBException error) {
        if (error != null && error.getName() == MIBError.Name.BLE_NOT_ENABLED_ON_DEVICE) {
            broadcast(new Intent(MIBConfig.missingBleGpsAction));
        }
    }

    /**
     * The errors the SDK leaves to the app, among them a vehicle's refusal of a command (OTHER_ERROR,
     * RIGHTS_REFUSED): the command in flight ends there, as a failure.
     */
    @Override
    public void onError(MIBException error) {
        MIBCommand.getInstance().cancelCommand();
    }

    @Override
    public void onCommandSent(MIBVehicle vehicle, MIBCommand.ActionType actionType) {
        commandSentAt = System.currentTimeMillis();
    }

    @Override
    public void onCommandProcessed(MIBVehicle vehicle, MIBCommand.ActionType actionType, MIBCommand.CommandStatus status,
                                   MIBException error) {
        switch (status) {
            case OK:
                recordVehicleStatus(vehicle, actionType);
                broadcast(new Intent(MIBConfig.commandSuccessAction));
                break;
            case RETRY:
                broadcast(new Intent(MIBConfig.connectingAction));
                break;
            default:
                broadcast(new Intent(MIBConfig.commandFailureAction));
                break;
        }
    }

    /**
     * The vehicle's status that follows the command (if already in, else the next one) as the
     * booking's Bluetooth info: at the first unlock, and at a lock.
     */
    private void recordVehicleStatus(MIBVehicle vehicle, MIBCommand.ActionType actionType) {
        Booking booking = PreferenceHelper.getInstance().getBookingInProgress();
        MIBSyncData data = vehicle == null ? null : vehicle.getSyncData();
        if (data != null && data.getGenDataTimeStamp() < commandSentAt) {
            data = null;
        }
        statusPending = data == null ? actionType : null;
        if (booking == null || data == null) {
            return;
        }
        BluetoothInfo info = new BluetoothInfo();
        info.setMileage(data.getMileage());
        info.setFuel((int) Math.round(data.getEnergyLevel()));
        info.setLatitude(data.getLatitude());
        info.setLongitude(data.getLongitude());
        info.setLockedDoors(vehicle.getMibLockState() == MIBVehicle.LockState.LOCKED);
        if (actionType == MIBCommand.ActionType.LOCK) {
            booking.setBluetoothInfoEnd(info);
        } else if (booking.getBluetoothInfoStart() == null) {
            booking.setBluetoothInfoStart(info);
        }
        PreferenceHelper.getInstance().setBookingInProgress(booking);
    }
}
