package com.jallazo.inblue.sdk.lib.p2;

import android.content.Context;

import androidx.annotation.Size;

import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.lib.InBlueServiceClient;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

/**
 * Client API over the bound service. Every method throws if init has not bound the service yet.
 * Service failures are logged and replaced by a default return value.
 */
public abstract class InBlueClient extends InBlueServiceClient {

    /**
     * Used to select the Context used to init the SDK, the Service Provider Application code and the environment
     * to use for this Application
     *
     * @param context      Activity's context
     * @param spCode       Code given to the Service Provider
     * @param inBlueEnvironment Choose the Environment among the following list:
     *                     {@link InBlueLibEnvironment#DEVELOPMENT},
     *                     {@link InBlueLibEnvironment#VALIDATION_TEAM},
     *                     {@link InBlueLibEnvironment#STAGE},
     *                     {@link InBlueLibEnvironment#PROD}
     */
    public void init(Context context, String spCode, InBlueLibEnvironment inBlueEnvironment) {
        LogManager.i(TAG, "initialize the SDK ");
        this.bindService(context, spCode, inBlueEnvironment);
    }

    /**
     * Used to select the Context used to init the SDK, the Service Provider Application code and the environment
     * to use for this Application
     *
     * @param context      Activity's context
     * @param spCode       Code given to the Service Provider
     * @param inBlueEnvironment Choose the Environment among the following list:
     *                     {@link InBlueLibEnvironment#DEVELOPMENT},
     *                     {@link InBlueLibEnvironment#VALIDATION_TEAM},
     *                     {@link InBlueLibEnvironment#STAGE},
     *                     {@link InBlueLibEnvironment#PROD}
     * @param isDebug      To activate Logcat
     */
    public void init(Context context, String spCode, InBlueLibEnvironment inBlueEnvironment, boolean isDebug) {
        // Logging is set up before binding, so the init call's own log line already follows the
        // isDebug setting.
        LogManager.init(context, isDebug);
        this.init(context, spCode, inBlueEnvironment);
    }

    public void uninstallTa() {
        if (this.mService == null) {
            throw getNotInitializeException();
        }
        try {
            mService.uninstallTa();
        } catch (Exception e) {
            // Failures here are printed with printStackTrace rather than sent to LogManager.
            e.printStackTrace();
        }
    }

    /**
     * Sets the PinCode
     *
     * @param pinCode New pin code that must have 6 characters
     */
    public void setPinCode(@Size(6) String pinCode, @Size(6) String confirmPinCode){
        // The @Size(6) annotations are only a lint hint. The lengths are not checked here, and
        // both values go to the service as given.
        LogManager.i(TAG, "setPinCode()");
        if (this.mService == null) {
            throw getNotInitializeException();
        }
        try {
            mService.setPinCode(pinCode, confirmPinCode);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void presentPinCode(Vehicle vehicle, @Size(6) String pinCode) {
        LogManager.i(TAG, "presentPinCode()");
        if (this.mService == null) {
            throw getNotInitializeException();
        }
        try {
            mService.presentPinCode((VehicleView) vehicle, pinCode);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void setIdentificationData(String identificationData) {
        LogManager.i(TAG, "setIdentificationData()");
        if (this.mService == null) {
            throw getNotInitializeException();
        }
        try {
            mService.setIdentificationData(identificationData);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public String getIdentificationData() {
        LogManager.i(TAG, "getIdentificationData()");
        // If the service call throws, the result stays "", so callers cannot tell a failure from a
        // service that returned "".
        String identificationData = "";
        if (this.mService == null) {
            throw getNotInitializeException();
        }
        try {
            identificationData = mService.getIdentificationData();
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
        return identificationData;
    }

    public void unblockPinCode(String pukCode) {
        LogManager.i(TAG, "presentPinCode()");
        if (this.mService == null) {
            throw getNotInitializeException();
        }
        try {
            mService.unblockPinCode(pukCode);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public int getPukCodeRemainingNumber() {
        LogManager.i(TAG, "getPukCodeRemainingNumber()");
        // If the service call throws, the result stays 0, so callers cannot tell a failure from a
        // real count of 0.
        int pukRemaining = 0;
        if (this.mService == null) {
            throw getNotInitializeException();
        }
        try {
            pukRemaining = mService.getPukCodeRemainingNumber();
            LogManager.i(TAG, "getPukCodeRemainingNumber() = " + Integer.toString(pukRemaining));
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
        return pukRemaining;
    }

    public int getPinCodeRemainingNumber() {
        LogManager.i(TAG, "getPinCodeRemainingNumber()");
        // As above, 0 is also the result of a failed call.
        int pinRemaining = 0;
        if (this.mService == null) {
            throw getNotInitializeException();
        }
        try {
            pinRemaining = mService.getPinCodeRemainingNumber();
            LogManager.i(TAG, "getPinCodeRemainingNumber() = " + Integer.toString(pinRemaining));
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
        return pinRemaining;
    }

    public void forceVehicleSynchronization() {
        LogManager.i(TAG, "forceVehicleSynchronization()");
        if (this.mService == null) {
            throw getNotInitializeException();
        }
        try {
            mService.forceVehicleSynchronization();
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Deprecated
     * Return Application installation Id as String
     *
     * @return String
     */
    @Deprecated
    public String getAppInstallationId() {
        LogManager.i(TAG, "getAppInstallationId()");
        // Stays "" if the service call throws.
        String response = "";
        if (this.mService == null) {
            throw getNotInitializeException();
        }
        try {
            response = mService.getAppInstallationId();
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
        return response;
    }

    /**
     * Deprecated
     * Return the push system and its token
     *
     * @return {@link NotificationInfos}
     */
    @Deprecated
    public NotificationInfos getInBlueNotificationInfos() {
        LogManager.i(TAG, "getInBlueNotificationInfos()");
        // Stays null if the token call throws.
        NotificationInfos infos = null;
        if (this.mService == null) {
            throw getNotInitializeException();
        }
        try {
            String token = mService.getNotificationToken();
            // The push system is always reported as GCM, whichever service issued the token.
            infos = new NotificationInfos(PushService.GCM.toString(), token);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
        return infos;
    }

    /**
     * toString returns the name given to each constant; that string is what NotificationInfos
     * stores.
     */
    public enum PushService {
        /**
         * see <a href=“https://developers.google.com/android/guides/overview”>GCM</a>
         */
        GCM("GCM"),
        /**
         * see <a href=“https://developer.amazon.com/fr/docs/adm/overview.html”>ADM</a>
         */
        ADM("ADM"),
        /**
         * <a href="http://developer.baidu.com/wiki/index.php?title=en/docs/cplatform/push/list/introduction">Baidu Push</a>
         */
        BAIDU("BAIDU");

        public final String _pushName;

        PushService(String name) {
            this._pushName = name;
        }

        @Override
        public String toString() {
            return this._pushName;
        }
    }
}
