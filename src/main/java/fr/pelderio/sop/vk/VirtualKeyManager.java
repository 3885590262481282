package fr.pelderio.sop.vk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import fr.pelderio.sop.vk.internal.CarSession;
import fr.pelderio.sop.vk.internal.SpIdentity;
import fr.pelderio.sop.vk.internal.VirtualKeyCrashHandler;
import fr.pelderio.sop.vk.internal.VirtualKeyRepository;
import fr.pelderio.sop.vk.internal.VirtualKeyService;
import fr.pelderio.sop.vk.internal.VirtualKeySession;
import fr.pelderio.sop.vk.internal.VirtualKeySessionSw;
import fr.pelderio.sop.vk.internal.ble.BleAdapter;
import fr.pelderio.sop.vk.internal.database.VirtualKeyDao;
import fr.pelderio.sop.vk.internal.database.VirtualKeyDb;
import fr.pelderio.sop.vk.internal.kamereon.VkLog;
import fr.pelderio.sop.vk.internal.kamereon.api.VirtualKeyApi;
import fr.pelderio.sop.vk.internal.kamereon.api.VirtualKeyClient;
import fr.pelderio.sop.vk.internal.kamereon.auth.KvkAuth;
import fr.pelderio.sop.vk.internal.kamereon.model.MessageModel;
import fr.pelderio.sop.vk.internal.kamereon.model.PopTokenModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Public entry point of the virtual key SDK. It downloads keys for the rights the app's backend
 * granted (addNewRight), keeps them (Room) and their BLE sessions (VirtualKeyRepository), finds the
 * cars in range from their advertisements, and sends them commands for VirtualKeyActivity.
 *
 * <p>The SDK starts itself through VirtualKeyInitProvider (declared in the manifest). The
 * manifest's meta-data give the server addresses (VirtualKeyApi, KvkAuth), the client
 * credentials and optionally the notification factory class. Database and network work runs on
 * one background thread; callbacks arrive on the main thread.
 */
public class VirtualKeyManager implements CarSession.Host {
    public static final String TAG = "VirtualKeyManager";

    public static final String ACTION_CAR_IN_PROXIMITY = "fr.pelderio.sop.vk.ACTION_CAR_IN_PROXIMITY";
    public static final String ACTION_CAR_NOT_IN_RANGE = "fr.pelderio.sop.vk.ACTION_CAR_NOT_IN_RANGE";
    public static final String EXTRA_CAR_NAME = "fr.pelderio.sop.vk.EXTRA_CAR_NAME";
    public static final String EXTRA_CAR_ID = "fr.pelderio.sop.vk.EXTRA_CAR_ID";
    public static final String EXTRA_VIRTUAL_KEY_ID = "fr.pelderio.sop.vk.EXTRA_VIRTUAL_KEY_ID";

    /** Meta data names: Kamereon client credentials, and the VirtualKeyNotificationFactory subclass */
    public static final String META_CLIENT_ID = "fr.pelderio.sop.vk.meta.CLIENT_ID";
    public static final String META_CLIENT_SECRET = "fr.pelderio.sop.vk.meta.CLIENT_SECRET";
    public static final String META_NOTIFICATION_FACTORY = "fr.pelderio.sop.vk.meta.NOTIFICATION_FACTORY";

    public static final String ERROR_NETWORK = "NETWORK_ERROR";
    public static final String ERROR_CAR_NOT_IN_RANGE = "CAR_NOT_IN_RANGE";

    /** A car heard at least this strong (dBm) has the phone in its start area */
    public static final int START_AREA_RSSI = -50;
    public static final long OUT_OF_RANGE_MS = 15_000;
    public static final long RANGE_CHECK_MS = 5_000;
    public static final int MAX_LOG_LENGTH = 4000;
    public static final Pair<Integer, Integer> SERVICES_MASK =
            new Pair<>(VirtualKeySessionSw.SERVICE_FLAG_VK, VirtualKeySessionSw.SERVICE_FLAG_VK);

    public interface AddNewRightCallback {
        void onSuccess(String message, String rightId);

        void onFailure(String rightId, String code, String message);
    }

    /** Cars coming and going; VirtualKeyActivity receives them */
    public interface CarListener {
        void onCarInProximity(String deviceId, String carId);

        void onCarNotInRange(String deviceId, String carId);

        void onEnterStartArea(String deviceId, String carId);

        void onLeavingStartArea(String deviceId, String carId);

        void onCarIsProvisioning(String carId, boolean provisioned);
    }

    public interface CommandCallback {
        void onCommandRun(String deviceId, VirtualKey.Command command);

        void onCommandFail(String error);
    }

    private static VirtualKeyManager sInstance;

    public final Context mContext;
    public final Handler mMainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "virtual-key");
        thread.setDaemon(true);
        return thread;
    });
    public final VirtualKeyRepository<CarSession> mRepository = new VirtualKeyRepository<>();
    /** Cars in range by Bluetooth address (main thread) */
    public final Map<String, CarSession> mCars = new LinkedHashMap<>();
    public final List<CarListener> mListeners = new CopyOnWriteArrayList<>();
    public final Set<Object> mScanOwners = new HashSet<>();

    /** Set by ensureLoaded, on the background thread */
    public VirtualKeyDao mDao;
    public VirtualKeyClient mClient;
    public boolean mLoaded;

    private VirtualKeyManager(Context context) {
        mContext = context;
        VirtualKeyCrashHandler.register(context);
        // Bluetooth turned on while cars are looked for: the scan starts now
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!mScanOwners.isEmpty() && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    startScanner();
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /** Called once per process by VirtualKeyInitProvider. */
    public static synchronized void init(@NonNull Context context) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != application) {
            sInstance = new VirtualKeyManager(application);
        }
    }

    public static synchronized VirtualKeyManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("VirtualKeyManager is not initialized: declare "
                    + "fr.pelderio.sop.vk.internal.VirtualKeyInitProvider in the manifest");
        }
        return sInstance;
    }

    /******************************************************************************
     *                                 rights                                      *
     ******************************************************************************/

    /** The SDK's public key, to give to the backend that grants rights to this phone */
    public String getSpInfoToken() {
        return SpIdentity.get(mContext).getSpInfoToken();
    }

    /**
     * Downloads the key of a right granted to spInfoToken on the car vehicleId and stores it.
     * The callback gets onSuccess, or onFailure with the server's error code.
     */
    public void addNewRight(String spInfoToken, String rightId, String vehicleId, String vehicleModel,
                            @NonNull AddNewRightCallback callback) {
        mExecutor.execute(() -> {
            ensureLoaded();
            try {
                PopTokenModel token = mClient.requestPopToken(vehicleId, rightId, spInfoToken);
                VirtualKey virtualKey = toVirtualKey(token, rightId, vehicleId, vehicleModel);
                mRepository.add(virtualKey);
                keysChanged();
                mMainHandler.post(() -> callback.onSuccess("Virtual key " + virtualKey.getId() + " added", rightId));
            } catch (VirtualKeyClient.ServerException e) {
                Log.w(TAG, "Right " + rightId + " refused: " + e.code);
                mMainHandler.post(() -> callback.onFailure(rightId, e.code, e.getMessage()));
            } catch (IOException e) {
                Log.w(TAG, "Right " + rightId + " not downloaded: " + e);
                mMainHandler.post(() -> callback.onFailure(rightId, ERROR_NETWORK, e.getMessage()));
            }
        });
    }

    /** Forgets every key of the right. */
    public void deleteRight(String rightId) {
        mExecutor.execute(() -> {
            ensureLoaded();
            for (VirtualKey virtualKey : mDao.getAllVirtualKeyForRight(rightId)) {
                mRepository.remove(virtualKey);
                // a key the repository did not hold (already expired) is dropped as well
                mDao.delete(virtualKey);
                mDao.deleteSessionData(virtualKey.getId());
            }
            keysChanged();
        });
    }

    public static VirtualKey toVirtualKey(PopTokenModel token, String rightId, String carId, String name) {
        VirtualKey virtualKey = new VirtualKey();
        virtualKey.setId(Long.parseLong(token.getId()));
        virtualKey.setJti(token.getId());
        virtualKey.setToken(token.token);
        virtualKey.setRightId(rightId);
        virtualKey.setCarId(carId);
        virtualKey.setName(name);
        virtualKey.setDescription(token.rights);
        virtualKey.setNbf(token.tokenStartTime);
        virtualKey.setExp(token.tokenExpiration);
        virtualKey.setEndRight(token.endDate);
        virtualKey.setCarPublicKeyJwk(token.carPukJwk);
        virtualKey.setIdentityKeyStartTime(token.tikStartTime);
        virtualKey.setIdentityKeyPeriod(token.tikPeriod);
        virtualKey.setIdentityKeyFirst(token.tik0 == null ? null : Base64.decode(token.tik0, Base64.NO_WRAP));
        ByteArrayOutputStream identityKeys = new ByteArrayOutputStream();
        for (String tik : token.tiks == null ? new String[0] : token.tiks) {
            byte[] bytes = Base64.decode(tik, Base64.NO_WRAP);
            identityKeys.write(bytes, 0, bytes.length);
        }
        virtualKey.setIdentityKeys(identityKeys.toByteArray());
        int flags = 0;
        for (String command : token.commands == null ? new String[0] : token.commands) {
            try {
                flags |= VirtualKey.Command.valueOf(command).flag();
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unknown command " + command);
            }
        }
        virtualKey.setFlags(flags);
        return virtualKey;
    }

    /******************************************************************************
     *                              loading, keys                                  *
     ******************************************************************************/

    /** Opens the stores and loads the keys, once. Runs on the background thread. */
    private void ensureLoaded() {
        if (mLoaded) {
            return;
        }
        Bundle meta = getMetaData();
        KvkAuth.getInstance(mContext).setCredential(meta.getString(META_CLIENT_ID), meta.getString(META_CLIENT_SECRET));
        mClient = new VirtualKeyClient(VirtualKeyApi.getInstance(mContext));
        mDao = VirtualKeyDb.getInstance(mContext).virtualKeyDao();
        if (VirtualKeyCrashHandler.hasCrashReport(mContext)) {
            String report = TextUtils.join("\n", VirtualKeyCrashHandler.getCrashReport(mContext));
            VkLog.addPendingLog("crash", report.substring(0, Math.min(report.length(), MAX_LOG_LENGTH)));
        }
        final SpIdentity spIdentity = SpIdentity.get(mContext);
        mRepository.initializePersistentStorage(mDao, new VirtualKeyRepository.VkSessionFactory() {
            @Override
            public VirtualKeySession loadOrCreate(VirtualKey vk) {
                return VirtualKeySessionSw.loadOrCreate(vk, mDao, mExecutor, spIdentity);
            }

            @Override
            public void delete(VirtualKey vk) {
                mDao.deleteSessionData(vk.getId());
            }

            @Override
            public void removeCarBond(@NonNull String carAddress) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    BleAdapter.removeBond(adapter, carAddress);
                }
            }
        });
        mLoaded = true;
        keysChanged();
    }

    private final Runnable mKeyUpdate = () -> mExecutor.execute(this::updateKeys);

    /** Drops the expired keys and activates those whose start has come. */
    private void updateKeys() {
        VirtualKey virtualKey;
        while ((virtualKey = mRepository.getFirstExpiredVirtualKey()) != null) {
            mRepository.remove(virtualKey);
        }
        while ((virtualKey = mRepository.getFirstNewValidVirtualKey()) != null) {
            mRepository.add(virtualKey);
        }
        keysChanged();
    }

    /** After keys came or went: next validity check, background service, cars left without key. */
    private void keysChanged() {
        mMainHandler.removeCallbacks(mKeyUpdate);
        long next = mRepository.getNextUpdateTime();
        if (next != -1L) {
            mMainHandler.postDelayed(mKeyUpdate, Math.max(0L, next * 1000L - System.currentTimeMillis()) + 1000L);
        }
        Intent service = new Intent(mContext, VirtualKeyService.class);
        try {
            if (mRepository.getAllVirtualKeys().isEmpty()) {
                mContext.stopService(service);
            } else {
                ContextCompat.startForegroundService(mContext, service);
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "Background search not started: " + e);
        }
        mMainHandler.post(() -> {
            for (Iterator<CarSession> it = mCars.values().iterator(); it.hasNext(); ) {
                CarSession car = it.next();
                if (mRepository.getActiveVirtualKeySession(car.mCarId) == null) {
                    it.remove();
                    carLost(car);
                }
            }
        });
    }

    private Bundle getMetaData() {
        try {
            Bundle meta = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return meta != null ? meta : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    /** The app's notification factory named in the manifest, else the SDK's own */
    public VirtualKeyNotificationFactory createNotificationFactory() {
        String className = getMetaData().getString(META_NOTIFICATION_FACTORY);
        if (className != null) {
            try {
                return (VirtualKeyNotificationFactory) Class.forName(className)
                        .getConstructor(Context.class).newInstance(mContext);
            } catch (ReflectiveOperationException | ClassCastException e) {
                Log.e(TAG, "Cannot create " + className + ": " + e);
            }
        }
        return new VirtualKeyNotificationFactory(mContext);
    }

    /******************************************************************************
     *                              cars in range                                  *
     ******************************************************************************/

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result.getScanRecord() != null) {
                onAdvertisement(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "Scan failed: " + errorCode);
        }
    };

    private final Runnable mRangeCheck = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            for (Iterator<CarSession> it = mCars.values().iterator(); it.hasNext(); ) {
                CarSession car = it.next();
                if (!car.isBusy() && now - car.mLastSeen > OUT_OF_RANGE_MS) {
                    it.remove();
                    carLost(car);
                }
            }
            mMainHandler.postDelayed(this, RANGE_CHECK_MS);
        }
    };

    private static BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
    }

    /** Looks for cars while at least one owner (a screen, the background service) wants it. */
    public void startScan(Object owner) {
        mExecutor.execute(this::ensureLoaded);
        if (mScanOwners.add(owner) && mScanOwners.size() == 1) {
            startScanner();
            mMainHandler.postDelayed(mRangeCheck, RANGE_CHECK_MS);
        }
    }

    private void startScanner() {
        BluetoothLeScanner scanner = getScanner();
        try {
            if (scanner != null) {
                scanner.startScan(null, new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No permission to scan: " + e);
        }
    }

    public void stopScan(Object owner) {
        if (mScanOwners.remove(owner) && mScanOwners.isEmpty()) {
            BluetoothLeScanner scanner = getScanner();
            try {
                if (scanner != null) {
                    scanner.stopScan(mScanCallback);
                }
            } catch (SecurityException e) {
                Log.e(TAG, "No permission to scan: " + e);
            }
            mMainHandler.removeCallbacks(mRangeCheck);
        }
    }

    /** One advertisement heard: is it the car of one of our keys? */
    public void onAdvertisement(BluetoothDevice device, byte[] scanRecord, int rssi) {
        VirtualKey virtualKey = mRepository.findInstance(scanRecord, SERVICES_MASK);
        if (virtualKey == null) {
            return;
        }
        String address = device.getAddress();
        String carId = virtualKey.getCarId();
        CarSession car = mCars.get(address);
        boolean found = car == null;
        if (found) {
            car = new CarSession(this, carId, device);
            mCars.put(address, car);
            mRepository.setCarSession(carId, car);
        }
        car.mLastSeen = SystemClock.elapsedRealtime();
        VirtualKeySession session = mRepository.getActiveVirtualKeySession(carId);
        if (session instanceof VirtualKeySessionSw) {
            ((VirtualKeySessionSw) session).setBtAddress(address);
        }
        if (found) {
            for (CarListener listener : mListeners) {
                listener.onCarInProximity(address, carId);
            }
            sendCarBroadcast(ACTION_CAR_IN_PROXIMITY, carId, virtualKey);
        }
        boolean inStartArea = rssi >= START_AREA_RSSI;
        if (inStartArea != car.mInStartArea) {
            car.mInStartArea = inStartArea;
            for (CarListener listener : mListeners) {
                if (inStartArea) {
                    listener.onEnterStartArea(address, carId);
                } else {
                    listener.onLeavingStartArea(address, carId);
                }
            }
        }
    }

    private void carLost(CarSession car) {
        String address = car.mDevice.getAddress();
        mRepository.setCarSession(car.mCarId, null);
        car.close();
        for (CarListener listener : mListeners) {
            if (car.mInStartArea) {
                listener.onLeavingStartArea(address, car.mCarId);
            }
            listener.onCarNotInRange(address, car.mCarId);
        }
        sendCarBroadcast(ACTION_CAR_NOT_IN_RANGE, car.mCarId, mRepository.getActiveVirtualKey(car.mCarId));
    }

    private void sendCarBroadcast(String action, String carId, VirtualKey virtualKey) {
        mContext.sendBroadcast(new Intent(action)
                .setPackage(mContext.getPackageName())
                .putExtra(EXTRA_CAR_ID, carId)
                .putExtra(EXTRA_CAR_NAME, virtualKey != null ? virtualKey.getName() : null)
                .putExtra(EXTRA_VIRTUAL_KEY_ID, virtualKey != null ? virtualKey.getId() : -1L));
    }

    /** Registers a screen; it is told at once about the cars already in range. */
    public void addListener(CarListener listener) {
        mListeners.add(listener);
        for (CarSession car : mCars.values()) {
            listener.onCarInProximity(car.mDevice.getAddress(), car.mCarId);
            if (car.mInStartArea) {
                listener.onEnterStartArea(car.mDevice.getAddress(), car.mCarId);
            }
        }
    }

    public void removeListener(CarListener listener) {
        mListeners.remove(listener);
    }

    public boolean isInStartArea(String deviceId) {
        CarSession car = mCars.get(deviceId);
        return car != null && car.mInStartArea;
    }

    /******************************************************************************
     *                                commands                                     *
     ******************************************************************************/

    /**
     * Sends a command to the car at deviceId. A refresh key of the car is tried first: once the car
     * accepts it, it replaces the active key. If the car refuses it, the active key is used.
     */
    public void runCommand(String deviceId, VirtualKey.Command command, @NonNull CommandCallback callback) {
        CarSession car = mCars.get(deviceId);
        VirtualKeySession active = car == null ? null : mRepository.getActiveVirtualKeySession(car.mCarId);
        if (active == null) {
            callback.onCommandFail(ERROR_CAR_NOT_IN_RANGE);
            return;
        }
        List<VirtualKeySession> refresh = mRepository.getRefreshVirtualKeySession(car.mCarId);
        runCommand(car, refresh.isEmpty() ? active : refresh.get(0), active, command, callback);
    }

    private void runCommand(CarSession car, VirtualKeySession session, VirtualKeySession active,
                            VirtualKey.Command command, CommandCallback callback) {
        car.execute((VirtualKeySessionSw) session, command, error -> {
            VirtualKey virtualKey = session.getVirtualKey();
            VkLog.flushPendingLogs(virtualKey);
            VkLog.createLog().setVirtualKey(virtualKey).setType("command")
                    .addParam("command", command.name())
                    .addParam("result", error == null ? "OK" : error)
                    .send();
            if (error != null && session != active) {
                runCommand(car, active, active, command, callback);
            } else if (error != null) {
                callback.onCommandFail(error);
            } else {
                if (session != active) {
                    mExecutor.execute(() -> mRepository.switchToRefreshVirtualKey(session));
                }
                callback.onCommandRun(car.mDevice.getAddress(), command);
            }
        });
    }

    /******************************************************************************
     *                             CarSession.Host                                 *
     ******************************************************************************/

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public Handler getMainHandler() {
        return mMainHandler;
    }

    @Override
    public void requestEcuMessage(VirtualKey virtualKey, CarSession.EcuMessageCallback callback) {
        mExecutor.execute(() -> {
            try {
                MessageModel message = mClient.requestEcuMessage(virtualKey.getCarId(), virtualKey.getJti());
                mMainHandler.post(() -> callback.onEcuMessage(message.payload, null));
            } catch (VirtualKeyClient.ServerException e) {
                mMainHandler.post(() -> callback.onEcuMessage(null, e.code));
            } catch (IOException e) {
                mMainHandler.post(() -> callback.onEcuMessage(null, ERROR_NETWORK));
            }
        });
    }

    @Override
    public void onCarIsProvisioning(String carId, boolean provisioned) {
        for (CarListener listener : mListeners) {
            listener.onCarIsProvisioning(carId, provisioned);
        }
    }

    @Override
    public void onBleError(VirtualKey virtualKey, String method, String text) {
        VkLog.createLog().setVirtualKey(virtualKey).setType("ble").addParam(method, text).send();
    }
}
