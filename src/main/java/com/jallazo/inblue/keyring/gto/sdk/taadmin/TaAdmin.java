package com.jallazo.inblue.keyring.gto.sdk.taadmin;

import android.content.Context;
import android.util.Log;

import com.welrotec.teecompatibility.teec.SoftTeeAdmin;
import com.welrotec.tie.tee.admin.TeeAdminService;
import com.welrotec.tie.tee.admin.constant.TA_STATUS;
import com.welrotec.tie.tee.admin.task.ITeeAdminNotification;
import com.welrotec.tie.tee.admin.trustonic.TrustonicDeviceChecker;
import com.calnelio.tee.agentlibrary.ISpPaService.DataPayload;
import com.calnelio.tee.agentlibrary.Utils.TEE_TYPE;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;
import com.jallazo.inblue.keyring.gto.sdk.InblueException;

import java.io.UnsupportedEncodingException;

/**
 * The Class TaAdmin. Used to do TA management
 * <p>
 * <p>
 * </p>
 */
public class TaAdmin implements ITeeAdminNotification {
  /**
   * Log tag shared by the static and instance methods of this class.
   */
  public static final String TAG = TaAdmin.class.getSimpleName();

  /**
   * The instance of TaAdmin.
   */
  public static TaAdmin instance;

  /**
   * The TEE type supported in device. Tee type auto detected will be stored in
   * this variable the very first time TEE auto detection is done.
   */
  public static TEE_TYPE deviceTeeType = TEE_TYPE.UNKNOWN;

  /**
   * The Application Context.
   */
  public static Context mContext;

  /**
   * The notification receiver of the host app.
   */
  public IInblueAdminNotification forwardAppNotification = null;

  /**
   * Instantiate a new ta admin.
   *
   * @param teeType the tee type supported in device
   * @throws InblueException the Inblue exception
   */
  public TaAdmin(TEE_TYPE teeType) throws InblueException {
    // Loads the native libraries and prepares the admin service, so building an instance fails if
    // the TEE stack cannot be set up.
    init(teeType);
  }

  /**
   * Gets the single instance of TaAdmin.
   *
   * @param context the Application Context
   * @return single instance of TaAdmin
   * @throws InblueException the Inblue exception
   */
  public static TaAdmin getInstance(final Context context) throws InblueException {
    // Only the first call stores its context and builds the instance. Later contexts are ignored,
    // and the TEE type chosen then stays fixed for the life of the instance.
    if (instance == null) {
      mContext = context;
      instance = new TaAdmin(deviceTeeType);
    }

    return instance;
  }

  /**
   * Set the tee type supported in device.
   *
   * @param teeType the tee type supported in device
   * @param context the Application Context
   * @return the tee type
   */
  public static TEE_TYPE setDeviceTeeType(TEE_TYPE teeType, Context context) {
    // Takes effect only if set before the first getInstance, since init reads deviceTeeType once.
    // The context argument is not used.
    deviceTeeType = teeType;
    return deviceTeeType;
  }

  /**
   * Gets the version of Tee Stack.
   *
   * @return Tee Version String
   */
  public static String getTeeVersion() {
    return "3.10.8-n0-prod-sid20200106";
  }

  /**
   * Detect and set device tee type.
   *
   * @param context the Application Context
   * @return the tee type
   */
  public static TEE_TYPE detectAndSetDeviceTeeType(Context context) {
    // Detection runs at most once; a type already set, by detection or by setDeviceTeeType, is
    // kept.
    if (deviceTeeType == TEE_TYPE.UNKNOWN) {
      deviceTeeType = detectDeviceTeeType();
      Log.v(TAG, "Auto detection: TEE Device Type supported is " + deviceTeeType);
    }

    return deviceTeeType;
  }

  /**
   * Detect device tee type.
   *
   * @return the tee type
   */
  public static TEE_TYPE detectDeviceTeeType() {
    // Soft TEE is the default, so any failure of the Trustonic check leaves the device on soft TEE
    // rather than unknown.
    TEE_TYPE detectedTeeType = TEE_TYPE.WELROTEC_SOFTTEE;
    try {
      if (new TrustonicDeviceChecker().isSupported()) {
        detectedTeeType = TEE_TYPE.TRUSTONIC_TEE;
      }
    } catch (Exception ex) {
      Log.v(TAG, "Error in auto detecting TEE Type " + ex.getMessage(), ex);
    }

    return detectedTeeType;
  }

  /**
   * Gets the device tee type.
   *
   * @param context the Application Context
   * @return the device tee type
   */
  public static TEE_TYPE getDeviceTeeType(Context context) {
    if (deviceTeeType == TEE_TYPE.UNKNOWN) {
      deviceTeeType = detectAndSetDeviceTeeType(context);
    }

    return deviceTeeType;
  }

  /**
   * Initialize the Admin with tee type set.
   *
   * @param teeTypeConfiguredForAdmin the tee type configured for admin
   * @throws InblueException the Inblue exception
   */
  public void init(TEE_TYPE teeTypeConfiguredForAdmin) throws InblueException {
    boolean softTee = false;

    // Only TEE_AUTOMATIC and UNKNOWN trigger detection. Any other value leaves the type already
    // held in deviceTeeType in use, not the argument.
    if (teeTypeConfiguredForAdmin == TEE_TYPE.TEE_AUTOMATIC
        || teeTypeConfiguredForAdmin == TEE_TYPE.UNKNOWN) {
      if (deviceTeeType == TEE_TYPE.TEE_AUTOMATIC) {
        deviceTeeType = TEE_TYPE.UNKNOWN;
      }
      deviceTeeType = detectAndSetDeviceTeeType(mContext);
    }

    if (deviceTeeType == TEE_TYPE.WELROTEC_SOFTTEE) {
      softTee = true;
    }

    // A Trustonic device still needs its JNI library. If loading fails, deviceTeeType is switched
    // to soft TEE, so later calls and prepareVersion see the type actually in use.
    if (deviceTeeType == TEE_TYPE.TRUSTONIC_TEE) {
      try {
        System.loadLibrary("trusted-" + "inblue"); // JNI
        softTee = false;
      } catch (UnsatisfiedLinkError ex) {
        // Trustonic library unavailable, fall back to SoftTee
        deviceTeeType = TEE_TYPE.WELROTEC_SOFTTEE;
        softTee = true;
      }
    }

    // Soft TEE libraries are loaded only when soft TEE is the final choice, after any Trustonic
    // fallback.
    if (softTee) {
      // Load SoftTee binary in memory
      System.loadLibrary("tee"); // JNI
      System.loadLibrary("softtee-" + "inblue"); // JNI
    }

    // Snapshot of the type after fallback, passed to the admin service.
    final TEE_TYPE teeType = deviceTeeType;
    TeeAdminService.INSTANCE.prepareVersion(mContext, teeType);
  }

  /**
   * Gets the tee id.
   *
   * @return the tee id
   */
  public byte[] getTeeId() {
    String deviceId = TeeAdminService.INSTANCE.getDeviceId();

    // No device id yet gives null rather than an empty array.
    if (deviceId != null) {
      return HexStringHelper.hexaToBytes(deviceId);
    }

    return null;
  }

  /**
   * Gets the service id.
   *
   * @return the service id
   */
  public int getServiceID() {
    return TeeAdminService.INSTANCE.getServiceId();
  }

  /**
   * Gets the ta id.
   *
   * @return the TA id
   */
  public byte[] getTaId() {
    return TeeAdminService.INSTANCE.getTaId();
  }

  /**
   * Gets the device info.
   *
   * @return the device info
   */
  public byte[] getDeviceInfos() {
    return TeeAdminService.INSTANCE.getDeviceInfos();
  }

  /**
   * Gets the device id.
   *
   * @return the device id
   */
  public byte[] getDeviceID() {
    return TeeAdminService.INSTANCE.getHashOfDeviceId();
  }

  /**
   * Sets the debug level.
   *
   * @param level the new debug level
   */
  public void setDebugLevel(final byte level) {
    TeeAdminService.INSTANCE.setDebugLogLevel(level);
  }

  /**
   * install the Trusted Application.
   *
   * @param consentValue the consent value
   * @param notification the notification to be sent to App
   * @throws InblueException the Inblue exception
   */
  public void installTA(final byte[] consentValue,
                        final IInblueAdminNotification notification) throws InblueException {
    // The payload hands back the caller's array itself, so changing it before the service reads it
    // changes the consent sent.
    final DataPayload payload = new DataPayload() {
      @Override
      public byte[] getPayload() {
        return consentValue;
      }
    };

    // Replaces any earlier receiver, so only the most recent caller gets progress and end events.
    forwardAppNotification = notification;

    TeeAdminService.INSTANCE.doTaInstallation(this, payload);
  }

  /**
   * Update Trusted Application.
   *
   * @param consentValue the consent value
   * @param notification the notification to be sent to App
   * @throws InblueException the Inblue exception
   */
  public void updateTA(final byte[] consentValue,
                       final IInblueAdminNotification notification) throws InblueException {
    final DataPayload payload = new DataPayload() {
      @Override
      public byte[] getPayload() {
        return consentValue;
      }
    };

    // Same rule as install: the latest receiver replaces the previous one.
    forwardAppNotification = notification;
    TeeAdminService.INSTANCE.doTaUpdate(this, payload);
  }

  /**
   * Uninstall the Trusted Application.
   *
   * @param notification the notification that needs to be sent to App
   * @throws InblueException the Inblue exception
   */
  public void unInstallTA(final IInblueAdminNotification notification) throws InblueException {
    forwardAppNotification = notification;
    TeeAdminService.INSTANCE.doTaUnInstallation(this);
  }

  /**
   * Checks if is ta installed.
   *
   * @return true, if is ta installed
   */
  public boolean isTAInstalled() {
    boolean isInstalled = false;
    final byte[] taId = TeeAdminService.INSTANCE.getTaId();

    // False when the service has no TA id. Any status other than TA_ENABLE_PROV_SUCCESSFUL also
    // counts as not installed.
    if (taId != null) {
      if (TeeAdminService.INSTANCE.getTaStatus(taId) == TA_STATUS.TA_ENABLE_PROV_SUCCESSFUL) {
        isInstalled = true;
      }
    }

    return isInstalled;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.welrotec.tie.tee.admin.task.ITeeAdminNotification#onTaskFinished(com .welrotec.tie.tee.admin.task.ITeeAdminNotification.TaskResult)
   */
  @Override
  public void onTaskFinished(final TaskResult result) {
    if (result == TaskResult.RUN_SUCCESS) {
      // Todo: Success, we can do more here.
    }

    if (result == TaskResult.RUN_FAILED) {
      // Todo: Error, we can do more here.
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.calnelio.tee.agentlibrary.proxy.Notification#notifyProgress(com.calnelio.tee.agentlibrary.proxy.ProgressState)
   */
  @Override
  public void notifyProgress(final ProgressState progressValue) {
    // Progress is dropped when no receiver has been given by install, update or uninstall.
    if (this.forwardAppNotification != null) {
      this.forwardAppNotification.notifyProgress(progressValue);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.calnelio.tee.agentlibrary.proxy.Notification#notifyEnd(int)
   */
  @Override
  public void notifyEnd(final int returnCode) {
    // Final return code goes only to the current receiver, if any.
    if (this.forwardAppNotification != null) {
      this.forwardAppNotification.notifyEnd(returnCode);
    }

  }

  public void setUserData(String keyringID) {
    // A null keyring id leaves the user data unchanged.
    if (keyringID != null) {
      try {
        // Sent as UTF-8 bytes, e.g. "ab" becomes 2 bytes. Java always supports UTF-8.
        byte[] keyringid = keyringID.getBytes("UTF-8");
        SoftTeeAdmin softTeeAdmin = com.welrotec.teecompatibility.teec.SoftTeeAdmin.getInstance();
        softTeeAdmin._setUserData(keyringid);
      } catch (UnsupportedEncodingException e) {

      }
    }

  }

  public final static char[] hexArray = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF".toCharArray();

  /**
   * @param bytes byte Array Input
   * @return hexadecimal string of the byte array
   */
  public static String bytesToHex(byte[] bytes) {
    // Two characters per byte; an empty array gives an empty string.
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      int v = bytes[j] & 0xFF;
      // v >>> 4 and v & 0x0F are both in 0..15, so only the first 16 characters of the table are
      // used. For example, 0x3F gives "3F".
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }
}
