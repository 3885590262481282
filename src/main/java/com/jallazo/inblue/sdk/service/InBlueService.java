/*
 * Hosts the vehicle-access SDK inside an Android service that apps reach through the in-process
 * LocalBinder. Binding or starting with an intent stores the service provider code and platform
 * id. Registering a ServiceCallback calls startSdk, which restores the persisted SDK state,
 * creates the listener dispatcher, network monitor and TEE manager, and then zips a TA admin
 * refresh with a push and platform setup sequence that builds the installation manager. Only after
 * that zip emits are the vehicle manager and, when the platform is enabled, the session manager
 * created. Their observables all feed errors, key status and state changes back through
 * updateSdkState and the dispatcher. The running, initializing and retryPending flags decide
 * whether a later startSdk, network event or failure restarts initialisation or only re-reports
 * state.
 */
package com.jallazo.inblue.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.sdk.About;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.diagnostic.LogSender;
import com.jallazo.inblue.sdk.installation.InstallationManager;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.p2.InBlueLibEnvironment;
import com.jallazo.inblue.sdk.serverManager.platform.model.IdentificationDataPlatform;
import com.jallazo.inblue.sdk.serverManager.platform.model.IdentificationDataSmartphone;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PushManager;
import com.jallazo.inblue.sdk.vehiclemanager.InternalVehicle;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleModelConverter;
import com.jallazo.inblue.sdk.vehiclemanager.DeviceResult;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleManagerImpl;
import com.jallazo.inblue.sdk.vehiclemanager.pairing.PairingStatus;
import com.jallazo.inblue.sdk.virtualkeymanager.VehicleCid;
import com.jallazo.inblue.sdk.virtualkeymanager.TeeStatus;
import com.jallazo.inblue.sdk.virtualkeymanager.TeeManager;
import com.jallazo.inblue.sdk.virtualkeymanager.CredentialsManager;
import com.jallazo.inblue.splocalization.sdk.LocSettings;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Keeps one instance of each manager for the service's lifetime, and the binder, network callbacks
 * and Rx observers reach them through InBlueService.this; most of these fields stay null until the
 * initialization zip in initTeeManager has emitted.
 */
public final class InBlueService extends Service {

  // SharedPreferences names
  public static final String preferencesFileName = "inblue_sdk_persistent_values";
  /**
   * All these keys live in the one private preferences file, and clearPersistentValues wipes every
   * one of them together, so the installation id and device id are regenerated on their next load.
   */
  public static final String appInstallationIdKey = "app_installation_id_storage_preference";
  public static final String deviceIdKey = "device_id_storage_preference";
  public static final String spCodeKey = "sp_code_storage_preference";
  public static final String platformIdKey = "platform_id_storage_preference";
  public static final String sdkStateKey = "sdk_state_storage_preference";
  /**
   * Holds the Gson JSON of InstallationManager.InstallationData; it is read back only when a new
   * InstallationManager is built in the connectivity sequence.
   */
  public static final String taInstallationInfosKey =
      "ta_installation_infos_storage_preference"; // Json string
  /**
   * Defaults to false, so the first initTeeManager on a fresh or cleared preferences file deletes
   * the TEE files once and then stores true.
   */
  public static final String teeFolderStatusKey = "tee_folder_status_storage_preference";

  /**
   * Intent extra names read in onBind and onStartCommand; they are separate from the preference
   * keys used to persist the same values.
   */
  public static final String serviceProviderCodeKey = "ServiceProviderCode";
  public static final String jallazoPlatformIdKey = "JallazoPlatformId";

  /**
   * 60 * 1000 = 60,000 ms: onNetworkAvailable reruns the FIFO operation only when more than this
   * has passed since lastRequestDate.
   */
  public static final long refreshIntervalMillis = (long) 60 * 1000;

  public static final String logTag = "InBlue.Service";

  /**
   * The dispatcher built in startSdk is constructed from this list; addListener appends without
   * checking, so registering the same callback twice keeps two entries.
   */
  public final ArrayList<ServiceCallback> clients = new ArrayList<ServiceCallback>();
  /**
   * running turns true only in the initialization onComplete; initializing is set while a startSdk
   * or retry is under way; retryPending is set when the connectivity sequence fails and is
   * consumed by the next retry.
   */
  public boolean running = false;
  public boolean initializing = false;
  public boolean retryPending = false;

  /**
   * Nothing in this class reads userToken; it is only set to "" when missing and to null by
   * resetState.
   */
  public String userToken;
  public String platformId;
  public String serviceProviderCode = "";
  public String appInstallationId = "";

  /**
   * Changed through updateSdkState, which also forwards it to the installation manager and the
   * listener and persists it.
   */
  public com.jallazo.inblue.sdk.lib.SdkState sdkState;

  public VehicleManagerImpl vehicleManager;
  public com.jallazo.inblue.sdk.session.SessionManager sessionManager;

  public About about;

  public TeeManager teeManager;
  public com.jallazo.inblue.sdk.installation.InstallationManager installationManager = null;
  public com.jallazo.inblue.sdk.serverManager.platform.PlatformManager platformManager;
  public com.jallazo.inblue.sdk.connectivity.network.NetworkMonitor networkMonitor;
  public com.jallazo.inblue.sdk.diagnostic.LogSender logSender;

  /**
   * Stamped when the installation manager is created and used as the start of the 60-second window
   * in onNetworkAvailable.
   */
  public Date lastRequestDate = null;
  /**
   * Records whether a scan was running when startBackgroundScan was called, so stopBackgroundScan
   * restarts the scan only in that case.
   */
  public boolean backgroundAllowed = false;

  /**
   * Assigned in the first branch of startSdk before the network monitor or TEE manager exist, so
   * every event source created later finds it set.
   */
  public ListenerDispatcher listener;
  /**
   * One binder instance is returned for every bind, so all clients share the same LocalBinder and
   * service state.
   */
  public final IBinder binder = new LocalBinder();

  /**
   * Stores the provider code and platform id from the binding intent without starting the SDK;
   * that waits for addListener. Saving happens before the null check, and SharedPreferences treats
   * putString with null as a removal, so a missing extra later reads back as "" in onStartCommand.
   */
  @Nullable
  @Override
  public IBinder onBind(final Intent intent) {
    LogManager.i(logTag, "onBind()");
    if (null != intent) {
      LogManager.i(logTag, "onBind(): store data");
      this.serviceProviderCode = intent.getStringExtra(serviceProviderCodeKey);
      this.platformId = intent.getStringExtra(jallazoPlatformIdKey);
      this.saveSpCode(this.serviceProviderCode);
      this.savePlatformId(this.platformId);
      // Only the in-memory provider code is normalised to ""; platformId is kept as read, null
      // included.
      if (this.serviceProviderCode == null) {
        this.serviceProviderCode = "";
      }
      if (this.userToken == null) {
        this.userToken = "";
      }
    }
    return this.binder;
  }

  @Override
  public void onRebind(final Intent intent) {
    LogManager.i(logTag, "onRebind()");
    super.onRebind(intent);
  }

  @Override
  public boolean onUnbind(final Intent intent) {
    LogManager.i(logTag, "onUnBind()");
    // Android calls onUnbind once every client has disconnected; scanning stops, but the vehicle
    // manager itself is only stopped in onDestroy.
    if (running) {
      if (null != this.vehicleManager) {
        this.vehicleManager.stopScan();
      }
    }
    return super.onUnbind(intent);
  }

  @Override
  public void onDestroy() {
    LogManager.d(logTag, "onDestroy()");
    super.onDestroy();
    // The TEE manager is released first; the vehicle manager is stopped with the application
    // context, matching the context it was created with.
    if (null != this.teeManager) {
      this.teeManager.release();
    }
    if (null != this.vehicleManager) {
      this.vehicleManager.stop(this.getApplicationContext());
    }
  }

  /**
   * An intent from the app only refreshes and persists the provider code and platform id. A null
   * intent is the restart that START_STICKY asks for, so the persisted values are read back and
   * the SDK is started with no client registered on this new instance.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    LogManager.d(logTag, "onStartCommand(): " + running);
    if (null != intent) {
      LogManager.d(logTag, "onStartCommand(): Started from App");
      this.serviceProviderCode = intent.getStringExtra(serviceProviderCodeKey);
      this.platformId = intent.getStringExtra(jallazoPlatformIdKey);
      this.saveSpCode(this.serviceProviderCode);
      this.savePlatformId(this.platformId);
      if (this.serviceProviderCode == null) {
        this.serviceProviderCode = "";
      }
      if (this.userToken == null) {
        this.userToken = "";
      }
    } else {
      LogManager.d(logTag, "onStartCommand(): Started from Android");
      this.serviceProviderCode = this.readSpCode();
      this.platformId = this.readPlatformId();
      this.startSdk();
    }
    return START_STICKY; // Service is restarted with the null Intent
  }

  /**
   * In-process binder whose methods delegate to the outer service's managers; most of them quietly
   * do nothing when the manager they need has not been created yet.
   */
  public class LocalBinder extends Binder {
    public InBlueService getService() throws Exception {
      // Return this instance of LocalService so clients can call public methods
      return InBlueService.this;
    }

    /**
     * Every registration calls startSdk: the first one starts initialisation, one made while
     * initialising gets INITIALIZING, and one made once running gets the current state followed by
     * onIdle.
     */
    public void addListener(final ServiceCallback listener) throws Exception {
      clients.add(listener);
      startSdk();
    }

    /**
     * Scanning is stopped on every removal, whatever the number of remaining clients. The vehicle
     * manager keeps running for the next registration and is stopped in onDestroy.
     */
    public void removeListener(final ServiceCallback listener) throws Exception {
      clients.remove(listener);
      if (running) {
        if (null != InBlueService.this.vehicleManager) {
          InBlueService.this.vehicleManager.stopScan();
        }
      }
    }

    /**
     * Needs the vehicle manager, which exists only after the initialization zip has emitted;
     * before that vehicleManager is null.
     */
    public void refreshVehicles() throws Exception {
      vehicleManager.requestNetworkSearch();
    }

    /**
     * A RuntimeException from startScan is reported to the clients as SCANNING_FAILED instead of
     * reaching the caller; while not running, the call does nothing.
     */
    public void startScanning() throws Exception {
      if (running) {
        if (null != InBlueService.this.vehicleManager) {
          try {
            vehicleManager.startScan();
          } catch (final RuntimeException e) {
            notifyError(InBlueLibError.SCANNING_FAILED);
          }
        }
      }
    }

    public void suspendScanning() throws Exception {
      if (running) {
        if (null != InBlueService.this.vehicleManager) {
          vehicleManager.stopScan();
        }
      }
    }

    // syncVehicle, confirmVehicle, enableVehicle, disableVehicle, wakeVehicle, sendVehicleCommand,
    // unregisterVehicle and resetVehicle have no member of their meaning in VehicleManagerImpl (its
    // commands are lock, unlock, trunk, windows, panic, RF test, TRX info, paired list,
    // pre-authentication and calibration; a TRX synchronisation starts when the vehicle asks for it).
    public void syncVehicle(final VehicleView vehicle) throws Exception {
      throw new UnsupportedOperationException("syncVehicle");
    }

    /**
     * Pairing here only cancels any TRX synchronisation the vehicle manager has in progress;
     * nothing else is requested.
     */
    public void startPairing() throws Exception {
      if (null != InBlueService.this.vehicleManager) {
        vehicleManager.cancelSync();
      }
    }

    public void confirmVehicle(final VehicleView vehicle) throws Exception {
      throw new UnsupportedOperationException("confirmVehicle");
    }

    /**
     * Unlike the scan methods, lock and unlock do not check running, only that the vehicle manager
     * exists.
     */
    public void unlockVehicle(final VehicleView vehicle) throws Exception {
      if (null != InBlueService.this.vehicleManager) {
        vehicleManager.unlock(vehicle);
      }
    }

    public void enableVehicle(final VehicleView vehicle) throws Exception {
      throw new UnsupportedOperationException("enableVehicle");
    }

    public void disableVehicle(final VehicleView vehicle) throws Exception {
      throw new UnsupportedOperationException("disableVehicle");
    }

    /** VehicleManagerImpl has no unpairing: the com lib removes the pairing of the vehicle's device. */
    public void unpair(final VehicleView vehicle) throws Exception {
      if (null != InBlueService.this.vehicleManager) {
        // The key is built from the view's CIDPU; a vehicle the manager does not know is ignored,
        // and a known one is unpaired over BLE only.
        InternalVehicle internalVehicle = vehicleManager.findVehicleByKey(VehicleCid.of(vehicle.getCidpu()));
        if (internalVehicle != null) {
          vehicleManager.comLib.unpair(internalVehicle.getDevice(), InBlueComLib.CommunicationType.BLE);
        }
      }
    }

    public void lockVehicle(final VehicleView vehicle) throws Exception {
      if (null != InBlueService.this.vehicleManager) {
        vehicleManager.lock(vehicle);
      }
    }

    public void wakeVehicle(final VehicleView vehicle) throws Exception {
      throw new UnsupportedOperationException("wakeVehicle");
    }

    public void sendVehicleCommand(final VehicleView vehicle) throws Exception {
      throw new UnsupportedOperationException("sendVehicleCommand");
    }

    /**
     * Asks the vehicle manager for the paired list of this vehicle; the result arrives through the
     * manager's observables, not as a return value.
     */
    public void refreshSpPairedList(final VehicleView vehicle) throws Exception {
      if (null != InBlueService.this.vehicleManager) {
        vehicleManager.getPairedList(vehicle);
      }
    }

    public void unregisterVehicle(final VehicleView vehicle) throws Exception {
      throw new UnsupportedOperationException("unregisterVehicle");
    }

    public void resetVehicle(final VehicleView vehicle) throws Exception {
      throw new UnsupportedOperationException("resetVehicle");
    }

    public void stopVehicleScan(final VehicleView vehicle) throws Exception {
      if (null != InBlueService.this.vehicleManager) {
        vehicleManager.stopScan();
      }
    }

    /**
     * The PIN goes to the session manager together with the vehicle it was requested for; nothing
     * happens before runInitSequence has created the session manager.
     */
    public void presentPinCode(final VehicleView vehicle, final String pin) throws Exception {
      if (null != InBlueService.this.sessionManager) {
        sessionManager.setPinCode(vehicle, pin);
      }
    }

    /**
     * Despite its name, this writes an arbitrary key and value into the TEE through the session
     * manager.
     */
    public void setPinCode(final String key, final String value) throws Exception {
      if (null != InBlueService.this.sessionManager) {
        sessionManager.setTeeValue(key, value);
      }
    }

    /**
     * Blocks the calling thread until the TEE manager emits a version; a failed lookup yields "Not
     * installed".
     */
    public String getTaVersion() throws Exception {
      return InBlueService.this.getInstalledTaVersion();
    }

    public String getNotificationToken() throws Exception {
      return PushManager.getInstance().getToken();
    }

    /**
     * The same constant is written in the startSdk log line, so both must change together.
     */
    public String getSdkVersion() throws Exception {
      return "6.8.9-sid20200106-n0.PROD";
    }

    /**
     * Collects every field synchronously: the TA version call blocks, the installation id and
     * device id are created and persisted on first use, and the TEE getters need teeManager to
     * exist. The result is the Gson JSON of IdentificationDataSmartphone.
     */
    public String getIdentificationData() throws Exception {
      final Gson mGson = new Gson();
      final String smartphoneIdentificationJson =
          mGson.toJson(
              new IdentificationDataSmartphone(
                  InBlueService.this.getAppName(),
                  InBlueService.this.getAppVersionName(),
                  this.getSdkVersion(),
                  this.getTaVersion(),
                  Build.VERSION.RELEASE,
                  this.getDeviceId(),
                  PushManager.getInstance().getToken(),
                  this.getAppInstallationId(),
                  Build.MODEL,
                  InBlueService.this.getTeeSerial(),
                  InBlueService.this.getTeeRegion(),
                  InBlueService.this.getTeeStatusLabel(),
                  InBlueService.this.getTeeKeyId()));
      return smartphoneIdentificationJson;
    }

    /**
     * A null argument is ignored; from the parsed platform data only the token is used, and
     * passing it on needs the installation manager built by the connectivity sequence.
     */
    public void setIdentificationData(final String identificationPlatformJson) throws Exception {
      if (null != identificationPlatformJson) {
        final Gson mGson = new Gson();
        final IdentificationDataPlatform identificationDataPlatform =
            mGson.fromJson(identificationPlatformJson, IdentificationDataPlatform.class);
        if (null != identificationDataPlatform.getToken()) {
          InBlueService.this.installationManager.onTokenReceived(
              identificationDataPlatform.getToken());
        }
      }
    }

    /**
     * Reading the installation id creates and stores a new UUID when none is persisted yet.
     */
    public String getAppInstallationId() throws Exception {
      return InBlueService.this.loadAppInstallationId();
    }

    public String getDeviceId() throws Exception {
      return InBlueService.this.loadDeviceId();
    }

    public void uninstallTa() throws Exception {
      if (null != InBlueService.this.installationManager) {
        InBlueService.this.installationManager.uninstallTa();
      } else {
        LogManager.e(logTag, "uninstallTa: mInstallationManager is null");
      }
    }

    /**
     * Runs the FIFO request immediately, bypassing the 60-second throttle that onNetworkAvailable
     * applies; without an installation manager it only logs.
     */
    public void forceVehicleSynchronization() throws Exception {
      InBlueService.this.retryFifoOperation();
    }

    public List<VehicleView> getVehicleViews() throws Exception {
      return InBlueService.this.vehicleManager.getVehicleViews();
    }

    /**
     * Stores the access key id on the vehicle manager; pairing itself is not started here.
     */
    public void startPairingWithSecurityData(final String key) throws Exception {
      if (null != InBlueService.this.vehicleManager) {
        InBlueService.this.vehicleManager.setAccessKeyId(key);
      }
    }

    public About getAbout() throws Exception {
      return InBlueService.this.buildAbout();
    }

    /**
     * Calls the outer getTaCount explicitly through InBlueService.this; an unqualified call would
     * resolve to this binder method and recurse.
     */
    public Integer getTaCount() throws Exception {
      return InBlueService.this.getTaCount();
    }

    /**
     * Readiness here means only that the TA is installed, whatever sdkState says; teeManager must
     * already exist.
     */
    public boolean isSdkReady() throws Exception {
      return InBlueService.this.teeManager.isTaInstalled();
    }

    /**
     * Example: a scan is running and Utils reports that background scanning isn't possible, so
     * backgroundAllowed becomes true and the scan stops; if background scanning is possible the
     * scan keeps running and only the flag is recorded.
     */
    public void startBackgroundScan() throws Exception {
      if (running) {
        if (null != InBlueService.this.vehicleManager) {
          InBlueService.this.backgroundAllowed = InBlueService.this.vehicleManager.isScanning();
          if (!Utils.isAbleToScanInBackground() && InBlueService.this.backgroundAllowed) {
            InBlueService.this.vehicleManager.stopScan();
          }
        }
      }
    }

    /**
     * Restarts the scan only in the case startBackgroundScan stopped it: scanning was on then and
     * background scanning isn't possible.
     */
    public void stopBackgroundScan() throws Exception {
      if (running) {
        if (null != InBlueService.this.vehicleManager
            && !Utils.isAbleToScanInBackground()
            && InBlueService.this.backgroundAllowed) {
          InBlueService.this.vehicleManager.startScan();
        }
      }
    }

    public boolean isScanning() throws Exception {
      return null != InBlueService.this.vehicleManager
          && InBlueService.this.vehicleManager.isScanning();
    }

    /**
     * Settings are keyed by the CIDPU string; without a vehicle manager the call is logged instead
     * of thrown.
     */
    public void setLocSettings(final String cidPu, final LocSettings locSettings) throws Exception {
      if (null != InBlueService.this.vehicleManager) {
        InBlueService.this.vehicleManager.setLocSettings(cidPu, locSettings);
      } else {
        LogManager.e(logTag, "setLocSettings: mVehicleManager is null");
      }
    }

    public LocSettings getLocSettings(final String cidPu) throws Exception {
      if (null != InBlueService.this.vehicleManager) {
        return InBlueService.this.vehicleManager.getLocSettings(cidPu);
      } else {
        LogManager.e(logTag, "getLocSettings: mVehicleManager is null");
        return null;
      }
    }

    /**
     * The given code is handed to the session manager's setSpCode; without a session manager
     * nothing happens.
     */
    public void unblockPinCode(final String spCode) throws Exception {
      if (null != InBlueService.this.sessionManager) {
        sessionManager.setSpCode(spCode);
      }
    }

    /**
     * Both counters need sessionManager, which runInitSequence creates only when the platform is
     * enabled.
     */
    public int getPukCodeRemainingNumber() throws Exception {
      return sessionManager.getSessionCount();
    }

    public int getPinCodeRemainingNumber() throws Exception {
      return sessionManager.getSessionFlags();
    }

    /**
     * Converts the model with VehicleModelConverter and goes through setLocSettings, so a missing
     * vehicle manager is logged rather than thrown.
     */
    public void setVehicleModel(
        final Vehicle vehicle, final Vehicle.InBlueLibVehicleModel vehicleModel)
        throws Exception {
      final LocSettings locSettings = VehicleModelConverter.toLocSettings(vehicleModel);
      setLocSettings(vehicle.getCidpu(), locSettings);
    }
  }

  /**
   * Called from the initialization zip after initVehicleManager, so the vehicle manager passed
   * twice here is already built; its error and state streams are observed on the io scheduler.
   */
  private void runInitSequence() {
    this.sessionManager =
        new com.jallazo.inblue.sdk.session.SessionManager(
            this.vehicleManager, this.teeManager, this.vehicleManager);
    sessionManager
        .getErrors()
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .subscribe(this.createErrorObserver());
    this.sessionManager
        .getSdkState()
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .subscribe(this.createSdkStateObserver());
  }

  /**
   * A fresh observer is built for each source it is subscribed to; library errors reach the
   * clients through the listener, while a failure of the stream itself is only logged.
   */
  private Observer<InBlueLibError> createErrorObserver() {
    final Observer<InBlueLibError> errorObserver =
        new Observer<InBlueLibError>() {
          @Override
          public void onSubscribe(final Disposable d) {
            LogManager.i(logTag, "InBlueLibError Observer onSubscribe()");
          }
          @Override
          public void onNext(final InBlueLibError inBlueLibError) {
            InBlueService.this.listener.onError(inBlueLibError);
          }
          @Override
          public void onError(final Throwable e) {
            LogManager.e(logTag, "InBlueLibError onError()");
          }
          @Override
          public void onComplete() {
            LogManager.w(logTag, "InBlueLibError Observer shouldn't complete");
          }
        };
    return errorObserver;
  }

  /**
   * Any emission, true or false, makes the vehicle manager reload its keys.
   */
  private Observer<Boolean> createTaUpdatedObserver() {
    final Observer<Boolean> taUpdatedObserver =
        new Observer<Boolean>() {
          @Override
          public void onSubscribe(final Disposable d) {
            LogManager.w(logTag, "getTaUpdated onSubscribe()");
          }
          @Override
          public void onNext(final Boolean taUpdated) {
            InBlueService.this.vehicleManager.reloadKeys();
          }
          @Override
          public void onError(final Throwable e) {
            LogManager.e(logTag, "getTaUpdated onError()");
          }
          @Override
          public void onComplete() {
            LogManager.w(logTag, "getTaUpdated Observer shouldn't complete");
          }
        };
    return taUpdatedObserver;
  }

  /**
   * Any emission resets the service to TA_NOT_DEPLOYED and wipes the persisted values.
   */
  private Observer<Boolean> createTaUninstalledObserver() {
    final Observer<Boolean> taUninstalledObserver =
        new Observer<Boolean>() {
          @Override
          public void onSubscribe(final Disposable d) {
            LogManager.w(logTag, "getTaUninstalled onSubscribe()");
          }
          @Override
          public void onNext(final Boolean taUninstalled) {
            InBlueService.this.resetState();
          }
          @Override
          public void onError(final Throwable e) {
            LogManager.e(logTag, "getTaUninstalled onError()");
          }
          @Override
          public void onComplete() {
            LogManager.w(logTag, "getTaUninstalled Observer shouldn't complete");
          }
        };
    return taUninstalledObserver;
  }

  /**
   * Every key status is first sent to the clients, then the vehicle manager is flagged as
   * installing keys, whatever the status value.
   */
  private Observer<InBlueLib.KeyStatus> createKeyStatusObserver() {
    final Observer<InBlueLib.KeyStatus> keyLoadingObserver =
        new Observer<InBlueLib.KeyStatus>() {
          @Override
          public void onSubscribe(final Disposable d) {
            LogManager.w(logTag, "getKeyLoadingStatus onSubscribe()");
          }
          @Override
          public void onNext(final InBlueLib.KeyStatus keyStatus) {
            InBlueService.this.notifyKeyStatus(keyStatus);
            InBlueService.this.vehicleManager.setInstallingKeys(true);
          }
          @Override
          public void onError(final Throwable e) {
            LogManager.e(logTag, "getKeyLoadingStatus onError()");
          }
          @Override
          public void onComplete() {
            LogManager.w(logTag, "getKeyLoadingStatus Observer shouldn't complete");
          }
        };
    return keyLoadingObserver;
  }

  /**
   * Session, installation and vehicle managers all report state through observers built here, so
   * every state change goes through updateSdkState.
   */
  private Observer<com.jallazo.inblue.sdk.lib.SdkState> createSdkStateObserver() {
    final Observer<com.jallazo.inblue.sdk.lib.SdkState> sSinBlueLibStateObserver =
        new Observer<com.jallazo.inblue.sdk.lib.SdkState>() {
          @Override
          public void onSubscribe(final Disposable d) {
            LogManager.i(logTag, "InBlueLibState Observer onSubscribe()");
          }
          @Override
          public void onNext(final com.jallazo.inblue.sdk.lib.SdkState newSdkState) {
            InBlueService.this.updateSdkState(newSdkState);
          }
          @Override
          public void onError(final Throwable e) {
            LogManager.e(logTag, "InBlueLibState onError()");
          }
          @Override
          public void onComplete() {
            LogManager.w(logTag, "InBlueLibState Observer shouldn't complete");
          }
        };
    return sSinBlueLibStateObserver;
  }

  private Observer<VehicleView> createPinCodeRequestedObserver() {
    final Observer<VehicleView> pinCodeRequestedObserver =
        new Observer<VehicleView>() {
          @Override
          public void onSubscribe(final Disposable d) {
            LogManager.i(logTag, "getPinCodeRequestedObserver Observer onSubscribe()");
          }
          @Override
          public void onNext(final VehicleView vehicle) {
            InBlueService.this.listener.onPinCodeRequested(vehicle);
          }
          @Override
          public void onError(final Throwable e) {
            LogManager.e(logTag, "getPinCodeRequestedObserver onError()");
          }
          @Override
          public void onComplete() {
            LogManager.w(logTag, "getPinCodeRequestedObserver Observer shouldn't complete");
          }
        };
    return pinCodeRequestedObserver;
  }

  /**
   * Persists each installation data emission so the next InstallationManager starts from it.
   */
  private Observer<InstallationManager.InstallationData> createTaInstallationObserver() {
    final Observer<InstallationManager.InstallationData> taInstallationInfosObserver =
        new Observer<InstallationManager.InstallationData>() {
          @Override
          public void onSubscribe(final Disposable d) {
            LogManager.i(logTag, "getTaInstallationInfosObserver onSubscribe()");
          }
          @Override
          public void onNext(final InstallationManager.InstallationData taInstallationInfos) {
            InBlueService.this.saveTaInstallationInfos(taInstallationInfos);
          }
          @Override
          public void onError(final Throwable e) {
            LogManager.e(logTag, "getTaInstallationInfosObserver onError()");
          }
          @Override
          public void onComplete() {
            LogManager.w(logTag, "getTaInstallationInfosObserver shouldn't complete");
          }
        };
    return taInstallationInfosObserver;
  }

  /**
   * Pairing status updates go to the clients unchanged.
   */
  private Observer<PairingStatus> createVehicleStateObserver() {
    final Observer<PairingStatus> sSinBlueLibStateObserver =
        new Observer<PairingStatus>() {
          @Override
          public void onSubscribe(final Disposable d) {
            LogManager.w(logTag, "InBlueLibState Observer onSubscribe()");
          }
          @Override
          public void onNext(final PairingStatus vehicleState) {
            InBlueService.this.listener.onPairingStatus(vehicleState);
          }
          @Override
          public void onError(final Throwable e) {
            LogManager.e(logTag, "InBlueLibState onError()");
          }
          @Override
          public void onComplete() {
            LogManager.w(logTag, "InBlueLibState Observer shouldn't complete");
          }
        };
    return sSinBlueLibStateObserver;
  }

  /**
   * Push setup emits the PushManager, then flatMap builds the platform and installation managers,
   * wires their streams to this service and pushes the current sdkState into the installation
   * manager. When the platform is enabled it emits through installationManager.initialize();
   * otherwise the installation manager is emitted at once. Any failure on the way sets
   * retryPending.
   */
  private Observable<com.jallazo.inblue.sdk.installation.InstallationManager>
      createConnectivityInitSequence() {
    return PushManager.getInstance()
        .init(this.getApplicationContext())
        .flatMap(
            new Function<PushManager, ObservableSource<com.jallazo.inblue.sdk.installation.InstallationManager>>() {
              @Override
              public ObservableSource<com.jallazo.inblue.sdk.installation.InstallationManager>
                  apply(final PushManager pushManager) throws Exception {
                Log.i(
                    logTag,
                    "before SecurePlatformManager: " + InBlueService.this.platformId);
                // Enum.valueOf needs the exact constant name: an empty or unknown platformId
                // throws IllegalArgumentException and a null one throws NullPointerException, and
                // both end the sequence through doOnError.
                final InBlueLibEnvironment inBlueLibEnvironment =
                    InBlueLibEnvironment.valueOf(InBlueService.this.platformId);
                Log.i(
                    logTag,
                    "after SecurePlatformManager: " + inBlueLibEnvironment.toString());
                InBlueService.this.platformManager =
                    new com.jallazo.inblue.sdk.serverManager.platform.PlatformManager(
                        InBlueService.this.getApplicationContext(),
                        inBlueLibEnvironment,
                        InBlueService.this.teeManager,
                        appInstallationId);

                // readTaInstallationInfos returns null when nothing has been stored yet.
                InBlueService.this.installationManager =
                    new InstallationManager(
                        pushManager,
                        InBlueService.this.teeManager,
                        InBlueService.this.platformManager,
                        InBlueService.this.readTaInstallationInfos());
                // The log sender and the TeeManager's static platform client share this one
                // platform manager.
                InBlueService.this.logSender.setPlatformManager(InBlueService.this.platformManager);
                TeeManager.setPlatformClient(InBlueService.this.platformManager);
                InBlueService.this
                    .installationManager
                    .observeErrors()
                    .subscribe(InBlueService.this.createErrorObserver());
                InBlueService.this
                    .installationManager
                    .observeState()
                    .subscribe(InBlueService.this.createSdkStateObserver());
                InBlueService.this
                    .installationManager
                    .observeFinished()
                    .subscribe(InBlueService.this.createTaUpdatedObserver());
                InBlueService.this
                    .installationManager
                    .observeKeyStatus()
                    .subscribe(InBlueService.this.createKeyStatusObserver());
                InBlueService.this
                    .installationManager
                    .observeUninstalled()
                    .subscribe(InBlueService.this.createTaUninstalledObserver());
                InBlueService.this
                    .installationManager
                    .observeInstallationData()
                    .subscribe(InBlueService.this.createTaInstallationObserver());
                // Pushes the state restored in startSdk so the installation manager starts from
                // it.
                InBlueService.this.installationManager.setState(InBlueService.this.sdkState);
                // Stamping here starts the throttle window, so a network-available event within
                // the next 60 s does not also trigger a FIFO request.
                InBlueService.this.lastRequestDate = new Date(System.currentTimeMillis());
                if (com.jallazo.inblue.sdk.serverManager.platform.PlatformManager.isPlatformEnabled()) {
                  return InBlueService.this.installationManager.initialize();
                } else {
                  return Observable.just(InBlueService.this.installationManager);
                }
              }
            })
        .doOnComplete(
            new Action() {
              @Override
              public void run() throws Exception {
                LogManager.d(logTag, "internetConnectivityInitializationSequence: onComplete");
              }
            })
        .doOnError(
            new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
                LogManager.d(logTag, "internetConnectivityInitializationSequence: onError");
                // The flag lets the initialization onError or a later onNetworkAvailable rerun
                // initTeeManager.
                InBlueService.this.retryPending = true;
              }
            })
        .doOnSubscribe(
            new Consumer<Disposable>() {
              @Override
              public void accept(Disposable disposable) throws Exception {
                LogManager.d(logTag, "internetConnectivityInitializationSequence: onSubscribe");
              }
            });
  }

  /**
   * Re-runs push setup before each FIFO request; installationManager must already exist, which
   * retryFifoOperation checks before subscribing.
   */
  private Observable<com.jallazo.inblue.sdk.installation.InstallationManager> createFifoOperation() {
    return PushManager.getInstance()
        .init(this.getApplicationContext())
        .flatMap(
            new Function<PushManager, ObservableSource<com.jallazo.inblue.sdk.installation.InstallationManager>>() {
              @Override
              public ObservableSource<com.jallazo.inblue.sdk.installation.InstallationManager>
                  apply(final PushManager pushManager) throws Exception {
                return InBlueService.this.installationManager.requestTaFifoOperation();
              }
            })
        .doOnComplete(
            new Action() {
              @Override
              public void run() throws Exception {
                LogManager.d(logTag, "requestTaFifoOperation: onComplete");
              }
            })
        .doOnSubscribe(
            new Consumer<Disposable>() {
              @Override
              public void accept(Disposable disposable) throws Exception {
                LogManager.d(logTag, "requestTaFifoOperation: onSubscribe");
              }
            });
  }

  /**
   * Fire-and-forget: emissions are ignored and only errors are logged.
   */
  private void retryFifoOperation() {
    if (null != this.installationManager) {
      this.createFifoOperation()
          .subscribe(
              new Observer<com.jallazo.inblue.sdk.installation.InstallationManager>() {
                @Override
                public void onSubscribe(final Disposable d) {}

                @Override
                public void onNext(
                    final com.jallazo.inblue.sdk.installation.InstallationManager
                        installationManager) {}

                @Override
                public void onError(final Throwable e) {
                  LogManager.e(logTag, "requestTaFifoOperation: onErro: " + e);
                }

                @Override
                public void onComplete() {}
              });
    } else {
      LogManager.d(logTag, "retryRequestTaFifoOperation: mInstallationManager is null");
    }
  }

  /**
   * Returns null when no JSON is stored; otherwise the stored JSON is parsed back into
   * InstallationData.
   */
  private com.jallazo.inblue.sdk.installation.InstallationManager.InstallationData
      readTaInstallationInfos() {
    final SharedPreferences sharedPref =
        this.getApplicationContext()
            .getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
    final String taInstallationInfos = sharedPref.getString(taInstallationInfosKey, null);
    if (taInstallationInfos != null) {
      final Gson mGson = new Gson();
      return mGson.fromJson(
          taInstallationInfos,
          com.jallazo.inblue.sdk.installation.InstallationManager.InstallationData.class);
    }
    return null;
  }

  /**
   * The random UUID is returned at once, while apply writes it to disk asynchronously.
   */
  private String generateAppInstallationId() {

    final SharedPreferences sharedPref =
        this.getApplicationContext()
            .getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);

    LogManager.d(logTag, "Generate App Installation ID");

    String val = "";
    val = UUID.randomUUID().toString();
    final SharedPreferences.Editor editor = sharedPref.edit();
    editor.putString(appInstallationIdKey, val);
    editor.apply();

    LogManager.d(logTag, "App Installation ID: " + val);

    return val;
  }

  /**
   * An empty value means the key is absent, for example after clearPersistentValues, and a new
   * UUID is generated and stored.
   */
  private String loadAppInstallationId() {
    final SharedPreferences sharedPref =
        this.getApplicationContext()
            .getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);

    String val = sharedPref.getString(appInstallationIdKey, "");
    if (val.equals("")) {
      val = this.generateAppInstallationId();
    }

    LogManager.d(logTag, "App Installation ID: " + val);

    return val;
  }

  /**
   * The first call copies ANDROID_ID into the preferences, and later calls return the stored copy
   * until the file is cleared.
   */
  private String loadDeviceId() {
    final SharedPreferences sharedPref =
        this.getApplicationContext()
            .getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);

    String val = sharedPref.getString(deviceIdKey, "");
    if (val.equals("")) {
      LogManager.d(logTag, "No device ID set");

      val =
          Settings.Secure.getString(
              this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

      final SharedPreferences.Editor editor = sharedPref.edit();
      editor.putString(deviceIdKey, val);
      editor.apply();
    }

    LogManager.d(logTag, "Device ID: " + val);

    return val;
  }

  /**
   * The stored int is turned back into a state by indexing values(), so it must be a valid index
   * there; an empty file gives the value of TA_NOT_DEPLOYED.
   */
  private com.jallazo.inblue.sdk.lib.SdkState readSdkState() {
    final SharedPreferences sharedPref =
        this.getApplicationContext()
            .getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
    final int sdkStateValue =
        sharedPref.getInt(sdkStateKey, com.jallazo.inblue.sdk.lib.SdkState.TA_NOT_DEPLOYED.getValue());
    LogManager.i(
        logTag,
        "get state : "
            + com.jallazo.inblue.sdk.lib.SdkState.values()[sdkStateValue]
            + "("
            + sdkStateValue
            + ")");
    return com.jallazo.inblue.sdk.lib.SdkState.values()[sdkStateValue];
  }

  /**
   * Stores the whole object as Gson JSON under one key, replacing any earlier data.
   */
  private void saveTaInstallationInfos(
      final com.jallazo.inblue.sdk.installation.InstallationManager.InstallationData
          taInstallationInfos) {

    final Gson mGson = new Gson();
    final String taInstallationInfosStr = mGson.toJson(taInstallationInfos);

    final SharedPreferences sharedPref =
        this.getApplicationContext()
            .getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
    final SharedPreferences.Editor editor = sharedPref.edit();
    editor.putString(taInstallationInfosKey, taInstallationInfosStr);
    editor.apply();
  }

  /**
   * Stores the state's getValue(), which readSdkState uses as an index into values().
   */
  private void saveSdkState(final com.jallazo.inblue.sdk.lib.SdkState state) {
    LogManager.i(logTag, "state : " + state + "(" + state.getValue() + ")");
    final SharedPreferences sharedPref =
        this.getApplicationContext()
            .getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
    final SharedPreferences.Editor editor = sharedPref.edit();
    editor.putInt(sdkStateKey, state.getValue());
    editor.apply();
  }

  /**
   * The vehicle manager is stopped only while running and the field keeps its object. Flags and
   * ids are cleared, TA_NOT_DEPLOYED is pushed through updateSdkState (which saves it), and the
   * whole file is cleared afterwards, so the stored state is removed as well and reads back as the
   * default.
   */
  private void resetState() {
    if (this.running) {
      if (null != this.vehicleManager) {
        this.vehicleManager.stopScan();
        this.vehicleManager.stop(this.getApplicationContext());
      }
    }
    this.running = false;
    this.initializing = false;
    this.userToken = null;
    this.platformId = null;
    this.serviceProviderCode = "";
    this.appInstallationId = "";
    this.sdkState = com.jallazo.inblue.sdk.lib.SdkState.TA_NOT_DEPLOYED;
    this.updateSdkState(this.sdkState);
    this.clearPersistentValues();
  }

  /**
   * clear() removes every key in the file, including the TEE folder flag, so the next
   * initTeeManager deletes the TEE files again.
   */
  private void clearPersistentValues() {
    final SharedPreferences sharedPref =
        this.getApplicationContext()
            .getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);

    final SharedPreferences.Editor editor = sharedPref.edit();
    editor.clear();
    editor.apply();

    LogManager.d(logTag, "Inblue shared prefs has been resetting successfully");
  }

  /**
   * false when the key is absent.
   */
  private boolean readTeeFolderStatus() {
    final SharedPreferences sharedPref =
        this.getApplicationContext()
            .getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
    return sharedPref.getBoolean(teeFolderStatusKey, false);
  }

  private void saveTeeFolderStatus(final boolean teeFolderStatus) {
    final SharedPreferences sharedPref =
        this.getApplicationContext()
            .getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
    final SharedPreferences.Editor editor = sharedPref.edit();
    editor.putBoolean(teeFolderStatusKey, teeFolderStatus);
    editor.apply();
  }

  /**
   * Returns "" when nothing is stored, including after a null was saved.
   */
  private String readSpCode() {
    final SharedPreferences sharedPref =
        this.getApplicationContext()
            .getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
    return sharedPref.getString(spCodeKey, "");
  }

  private void saveSpCode(final String spCode) {
    final SharedPreferences sharedPref =
        this.getApplicationContext()
            .getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
    final SharedPreferences.Editor editor = sharedPref.edit();
    editor.putString(spCodeKey, spCode);
    editor.apply();
  }

  private String readPlatformId() {
    final SharedPreferences sharedPref =
        this.getApplicationContext()
            .getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
    return sharedPref.getString(platformIdKey, "");
  }

  private void savePlatformId(final String platformId) {
    final SharedPreferences sharedPref =
        this.getApplicationContext()
            .getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
    final SharedPreferences.Editor editor = sharedPref.edit();
    editor.putString(platformIdKey, platformId);
    editor.apply();
  }

  /**
   * Every state source ends here, in this order: the field, the installation manager, the clients
   * and then the preferences, so the persisted value always matches the last one reported.
   */
  private void updateSdkState(final com.jallazo.inblue.sdk.lib.SdkState newSdkState) {
    // Update the local state
    this.sdkState = newSdkState;
    // Update the installation Manager State
    if (null != this.installationManager) {
      this.installationManager.setState(this.sdkState);
    }
    // Update listener
    if (null != this.listener) {
      this.listener.onStateChanged(this.sdkState);
    }
    // Save state in preferences
    this.saveSdkState(this.sdkState);
  }

  private void notifyKeyStatus(final InBlueLib.KeyStatus keyStatus) {
    if (null != this.listener) {
      this.listener.onKeyStatus(keyStatus);
    }
  }

  private void notifyListenerState() {
    if (null != this.listener) {
      this.listener.onStateChanged(this.sdkState);
    }
  }

  /**
   * Neither caller can run before startSdk has assigned listener: vehicle lists come from
   * initVehicleManager and scan errors only happen while running.
   */
  private void notifyVehicles(final List<VehicleView> vehicles) {
    this.listener.onVehicles(vehicles);
  }

  private void notifyError(final InBlueLibError error) {
    this.listener.onError(error);
  }

  private void notifyListenerIdle() {
    if (null != this.listener) {
      this.listener.onIdle();
    }
  }

  /**
   * Three cases: neither running nor initializing starts a full initialisation; running and not
   * initializing re-checks the TA and re-reports state; otherwise, while initialisation is under
   * way, INITIALIZING is reported without changing the stored sdkState.
   */
  private void startSdk() {

    if (!this.running && !this.initializing) {
      this.initializing = true;
      LogManager.i(logTag, "Initializing InBlue SDK (6.8.9-sid20200106-n0.PROD)");
      // Loaded first because the log sender and the TEE manager are both created with this id.
      this.appInstallationId = this.loadAppInstallationId();

      this.listener = new ListenerDispatcher(this.clients);
      this.logSender = new LogSender(this.appInstallationId);

      // Restoring the state here reports it to clients already in the list before any manager
      // exists.
      this.updateSdkState(this.readSdkState());
      // The network monitor comes before the TEE manager so its callback exists while
      // initialisation runs and can drive a retry.
      this.initNetworkMonitor();

      this.initTeeManager();

      final TelephonyManager mTelephonyManager =
          (TelephonyManager) this.getApplicationContext().getSystemService(TELEPHONY_SERVICE);
      // Built after initTeeManager because the TA version lookup needs the TEE manager; if this
      // throws, about stays null and vehiclesObserver then skips the key update.
      try {
        this.about =
            new About(
                this.getInstalledTaVersion(),
                this.platformId,
                this.serviceProviderCode,
                this.appInstallationId,
                this.loadDeviceId());
      } catch (Exception e) {
        LogManager.e(logTag, e.getMessage(), e);
      }

    } else if (!this.initializing && this.running) {

      // The TA can be removed while the service runs, so installation is checked again before
      // state is re-reported.
      if (!this.teeManager.isTaInstalled()) {
        this.updateSdkState(com.jallazo.inblue.sdk.lib.SdkState.TA_NOT_DEPLOYED);
      }
      if (this.sdkState.equals(com.jallazo.inblue.sdk.lib.SdkState.PIN_CODE_NOT_SET)) {
        if (null != this.sessionManager) {
          this.sessionManager.requestPinCode();
        }
      }
      this.notifyListenerState();
      this.notifyListenerIdle();
    } else {
      if (null != this.listener) {
        this.listener.onStateChanged(com.jallazo.inblue.sdk.lib.SdkState.INITIALIZING);
      }
    }
  }

  private void initNetworkMonitor() {

    LogManager.i(logTag, "initNetworkChangeReceiver()");

    this.networkMonitor =
        new com.jallazo.inblue.sdk.connectivity.network.NetworkMonitor(
            this.getApplicationContext(),
            new com.jallazo.inblue.sdk.connectivity.network.NetworkMonitor.NetworkListener() {

              @Override
              public void onNetworkLost() {
                // Network search in the vehicle manager follows internet availability.
                if (null != InBlueService.this.vehicleManager) {
                  InBlueService.this.vehicleManager.searchAllowed(false);
                }
              }

              @Override
              public void onNetworkAvailable() {
                if (null != InBlueService.this.vehicleManager) {
                  InBlueService.this.vehicleManager.searchAllowed(true);
                }
                // Example: with lastRequestDate at t, an event at t + 30 s does nothing and one at
                // t + 61 s moves the stamp to now and reruns the FIFO operation; at exactly t + 60
                // s nothing happens because after() is strict.
                if (InBlueService.this.running || InBlueService.this.initializing) {
                  final Date currentDatetime = new Date(System.currentTimeMillis());
                  if (null != InBlueService.this.lastRequestDate) {
                    final Date nextRequestDate =
                        new Date(
                            InBlueService.this.lastRequestDate.getTime() + refreshIntervalMillis);
                    if (currentDatetime.after(nextRequestDate)) {
                      InBlueService.this.lastRequestDate.setTime(currentDatetime.getTime());
                      InBlueService.this.retryFifoOperation();
                    }
                  } else {
                    // Without a stamp yet, only the window is started and no request is made.
                    InBlueService.this.lastRequestDate =
                        new Date(currentDatetime.getTime());
                  }
                } else if (InBlueService.this.retryPending) {
                  InBlueService.this.retryPending = false;
                  InBlueService.this.initializing = true;
                  InBlueService.this.initTeeManager();
                }
              }
            });
    LogManager.i(
        logTag,
        "Internet connectivity: "
            + (this.networkMonitor.isInternetEnabled() ? "Enabled" : "Disabled"));
    LogManager.i(
        logTag,
        "BLE connectivity: " + ((this.networkMonitor.isBluetoothEnabled() ? "Enabled" : "Disabled")));
  }

  /**
   * The TEE manager from the zip is passed in as the CredentialsManager. Each stream is wired to
   * the observers above, and network search starts out allowed only when the monitor reports
   * internet.
   */
  private void initVehicleManager(final CredentialsManager credentialsManager) {
    this.vehicleManager = new VehicleManagerImpl(this.getApplicationContext(), credentialsManager);
    this.vehicleManager.start();
    // The provider code is "" when the intent carried none or nothing was persisted.
    this.vehicleManager.setScanFilter(this.serviceProviderCode);
    this.vehicleManager
        .getVehicleListObservable()
        .subscribeOn(Schedulers.computation())
        .observeOn(Schedulers.io())
        .subscribe(this.vehiclesObserver);
    this.vehicleManager
        .getVehicleViewObservable()
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .subscribe(this.createPinCodeRequestedObserver());
    this.vehicleManager
        .getKeyStatus()
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .subscribe(this.createKeyStatusObserver());
    final boolean searchAllowed =
        null != this.networkMonitor && this.networkMonitor.isInternetEnabled();
    this.vehicleManager.searchAllowed(searchAllowed);
    this.vehicleManager
        .getAccessErrors()
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .subscribe(this.createErrorObserver());
    // Vehicle status emissions are SDK states, so they go through updateSdkState like the others.
    this.vehicleManager
        .getVehicleStatus()
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .subscribe(this.createSdkStateObserver());
    this.vehicleManager
        .getSyncStatus()
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .subscribe(this.createVehicleStateObserver());
  }

  /**
   * The TEE manager is created once and reused on retries. Zip waits for one emission from the TA
   * admin refresh and one from the connectivity sequence, then builds the rest of the SDK in the
   * combiner.
   */
  private void initTeeManager() {

    LogManager.i(logTag, "initTeeManager()");

    if (this.teeManager == null) {
      this.teeManager =
          new TeeManager(this.getApplicationContext(), this.serviceProviderCode, appInstallationId);
    }
    if (!this.readTeeFolderStatus()) {
      this.teeManager.deleteTeeFiles();
      this.saveTeeFolderStatus(true);
    }
    Observable.zip(
            this.teeManager.refreshTaAdmin().observeOn(AndroidSchedulers.mainThread()),
            this.createConnectivityInitSequence(),
            new BiFunction<TeeManager, com.jallazo.inblue.sdk.installation.InstallationManager, Boolean>() {
              @Override
              public Boolean apply(
                  final TeeManager teeManager,
                  final com.jallazo.inblue.sdk.installation.InstallationManager
                      installationManager)
                  throws Exception {
                LogManager.i(
                    logTag, "scanningManager and teeManager initialized");
                // TA updates are checked before a persisted TA_UNINSTALLING state is handled.
                InBlueService.this.installationManager.checkTaUpdates();
                // A persisted TA_UNINSTALLING is completed here: uninstall again if the TA is
                // still present, otherwise reset everything.
                if (InBlueService.this.sdkState.equals(
                    com.jallazo.inblue.sdk.lib.SdkState.TA_UNINSTALLING)) {
                  if (teeManager.isTaInstalled()) {
                    InBlueService.this.installationManager.uninstallTa();
                  } else {
                    InBlueService.this.resetState();
                  }
                }

                // The vehicle manager is built even when resetState has just run.
                InBlueService.this.initVehicleManager(teeManager);
                if (com.jallazo.inblue.sdk.serverManager.platform.PlatformManager.isPlatformEnabled()) {
                  InBlueService.this.runInitSequence();
                }

                InBlueService.this
                    .logSender
                    .getErrors()
                    .subscribe(InBlueService.this.createErrorObserver());

                // Diagnostic data goes to the log sender only for a vehicle the manager knows
                // whose virtual key allows remote diagnostics.
                InBlueService.this
                    .vehicleManager
                    .getDiagnosticDataObservable()
                    .subscribe(
                        new Consumer<DeviceResult<DiagnosticData>>() {
                          @Override
                          public void accept(
                              final DeviceResult<DiagnosticData> diagnosticData)
                              throws Exception {
                            LogManager.i(
                                logTag, "onDiagnosticData");
                            if (diagnosticData.getDevice() != null) {
                              final VehicleCid cid =
                                  VehicleCid.fromString(
                                      diagnosticData.getDevice().getCidpu());
                              final InternalVehicle vehicle =
                                  InBlueService.this.vehicleManager.findVehicleByKey(cid);
                              if (vehicle != null && vehicle.getVirtualKey().isAuthorizedForRemoteDiagnostic()) {
                                LogManager.i(
                                    logTag, "sendDiagnosticLog");
                                try {
                                  // 0 is sent when the vehicle has no scanned device;
                                  // Byte.toString renders a signed byte, so versions above 127
                                  // appear negative.
                                  byte modVersion = 0;
                                  // Refreshes the about field in place; the field itself is what
                                  // gets sent.
                                  InBlueService.this.buildAbout();
                                  if (vehicle.getScannedDevice() != null) {
                                    modVersion =
                                        vehicle.getScannedDevice().getScanInfo().getVersion();
                                  }
                                  InBlueService.this.logSender.sendDiagnosticLog(
                                      cid,
                                      Byte.toString(modVersion),
                                      diagnosticData.getValue(),
                                      InBlueService.this.about);
                                } catch (final Exception e) {
                                  LogManager.e(logTag, e.getMessage(), e);
                                }
                              }
                            }
                          }
                        });
                return true;
              }
            })
        .subscribe(
            new Observer<Boolean>() {
              @Override
              public void onSubscribe(final Disposable d) {
                LogManager.i(logTag, "InBlue SDK Initialization onSubscribe()");
              }

              @Override
              public void onNext(final Boolean complete) {}

              // Both flags are cleared; init restarts at once only if the connectivity step set
              // retryPending and internet is available now, otherwise onNetworkAvailable consumes
              // retryPending later.
              @Override
              public void onError(final Throwable e) {
                LogManager.e(logTag, "Initialization error: " + e);
                InBlueService.this.running = false;
                InBlueService.this.initializing = false;
                if (InBlueService.this.retryPending) {
                  if (InBlueService.this.networkMonitor.isInternetEnabled()) {
                    InBlueService.this.retryPending = false;
                    InBlueService.this.initializing = true;
                    InBlueService.this.initTeeManager();
                  }
                }
              }

              // Runs once the zipped sequence completes. A missing TA moves an active state to
              // TA_NOT_DEPLOYED; an installed TA with the platform disabled moves to READY.
              // running becomes true before initializing is cleared, so a startSdk in between
              // takes the INITIALIZING branch.
              @Override
              public void onComplete() {
                InBlueService.this.running = true;
                LogManager.i(logTag, "InBlue SDK Initialization completed successfully");
                if (!InBlueService.this.teeManager.isTaInstalled()) {
                  if (com.jallazo.inblue.sdk.installation.InstallationManager.isTaActive(
                      InBlueService.this.sdkState)) {
                    InBlueService.this.updateSdkState(
                        com.jallazo.inblue.sdk.lib.SdkState.TA_NOT_DEPLOYED);
                  }
                } else if (!com.jallazo.inblue.sdk.serverManager.platform.PlatformManager
                    .isPlatformEnabled()) {
                  InBlueService.this.updateSdkState(
                      com.jallazo.inblue.sdk.lib.SdkState.READY);
                }
                if (InBlueService.this.sdkState.equals(
                    com.jallazo.inblue.sdk.lib.SdkState.PIN_CODE_NOT_SET)) {
                  if (null != InBlueService.this.sessionManager) {
                    InBlueService.this.sessionManager.requestPinCode();
                  }
                }
                InBlueService.this.notifyListenerState();
                InBlueService.this.notifyListenerIdle();
                InBlueService.this.initializing = false;
              }
            });
  }

  /**
   * Created with the service and subscribed each time initVehicleManager runs; each list updates
   * the keys in about before reaching the clients.
   */
  public Observer<List<VehicleView>> vehiclesObserver =
      new Observer<List<VehicleView>>() {
        @Override
        public void onSubscribe(final Disposable d) {
          LogManager.w(logTag, "vehiclesObserver onSubscribe()");
        }

        @Override
        public void onNext(final List<VehicleView> vehicles) {
          if (null != InBlueService.this.about) {
            InBlueService.this.about.updateKey(vehicles);
          } else {
            LogManager.e(logTag, "mAbout null");
          }
          InBlueService.this.notifyVehicles(vehicles);
        }

        @Override
        public void onError(final Throwable e) {
          LogManager.e(logTag, "Error in vehicle list observable: " + e);
        }

        @Override
        public void onComplete() {
          LogManager.w(logTag, "onComplete() shouldn't be called on PublishSubject");
        }
      };

  /**
   * Refreshes the shared about object in place and returns it; needs about and networkMonitor to
   * exist. The Google Play services version code stays 0 when that package is not installed, and
   * platform infos are added only once a platform manager exists.
   */
  private About buildAbout() {
    // Smartphone Infos
    final boolean isBluetoothEnabled = this.networkMonitor.isBluetoothEnabled();
    final boolean isInternetEnabled = this.networkMonitor.isInternetEnabled();
    int gmsVersion = 0;
    try {
      gmsVersion =
          this.getApplicationContext()
              .getPackageManager()
              .getPackageInfo("com.google.android.gms", 0)
              .versionCode;
    } catch (final PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    this.about.updateSmartphoneInfos(isBluetoothEnabled, isInternetEnabled, gmsVersion);

    // Application Infos
    this.about.updateApplicationInfos(
        PushManager.getInstance().getToken(), this.sdkState.toString());
    // Platform Infos
    if (null != this.platformManager) {
      this.about.updatePlatformInfos(this.platformManager.getPlatformInfos());
    }
    return this.about;
  }

  private String getTeeStatusLabel() {
    // Picks INSTALLED or NOT_INSTALLED depending on whether the TA is installed, then returns that
    // constant's label.
    return TeeStatus.values()[
            (this.teeManager.isTaInstalled() ? TeeStatus.INSTALLED : TeeStatus.NOT_INSTALLED)
                .ordinal()]
        .getLabel();
  }

  private String getTeeRegion() {
    return this.teeManager.getTargetPlatform();
  }

  private String getTeeKeyId() {
    return this.teeManager.getTaId();
  }

  private String getTeeSerial() {
    return this.teeManager.getBuildNumber();
  }

  /**
   * Blocks the caller until the TEE manager emits its first value; any error becomes "Not
   * installed".
   */
  private String getInstalledTaVersion() {
    return this.teeManager
        .getTaVersion()
        .onErrorReturn(
            new Function<Throwable, String>() {
              @Override
              public String apply(final Throwable throwable) throws Exception {
                return "Not installed";
              }
            })
        .blockingFirst();
  }

  /**
   * Blocks like getInstalledTaVersion; an error gives 0 keys.
   */
  private Integer getTaCount() {
    return this.teeManager
        .getMaxNumberOfKeys()
        .onErrorReturn(
            new Function<Throwable, Integer>() {
              @Override
              public Integer apply(final Throwable throwable) throws Exception {
                return 0;
              }
            })
        .blockingFirst();
  }

  private String getAppVersionName() {
    // Returns "" when the package lookup fails; a package without versionName returns null.
    String appVersion = "";
    try {
      final PackageInfo packageInfo =
          this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
      appVersion = packageInfo.versionName;
    } catch (final PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return appVersion;
  }

  private String getAppName() {
    final ApplicationInfo applicationInfo = this.getApplicationContext().getApplicationInfo();
    final int stringId = applicationInfo.labelRes;
    // A labelRes of 0 means the label is a literal, so nonLocalizedLabel is used instead of a
    // resource lookup.
    return stringId == 0
        ? applicationInfo.nonLocalizedLabel.toString()
        : this.getApplicationContext().getString(stringId);
  }
}
