package com.obvobex.sdk;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PushManager;

import java.util.Map;

/**
 * The app's push service hands every message here first. A new push token and the inBlue
 * platform's messages (a consent, a TA operation waiting) go to the inBlue library; the MIB
 * server's "keysUpdated" event (data mibEvent) refreshes the keys, or is kept for after the init.
 */
public class MIBFirebaseService extends FirebaseMessagingService {
    public static final String TAG = "MIBFirebaseService";
    public static final String KEY_MIB_EVENT = "mibEvent";
    public static final String EVENT_KEYS_UPDATED = "keysUpdated";

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        PushManager.getInstance().onNewToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        MIBManager mib = MIBManager.getInstance();
        if (data.containsKey(PushManager.KEY_TA_CONSENT) || data.containsKey(PushManager.KEY_TA_OPERATION)) {
            mib.pushReceived = true;
            PushManager.getInstance().onMessageReceived(data);
        } else if (EVENT_KEYS_UPDATED.equals(data.get(KEY_MIB_EVENT))) {
            mib.pushReceived = true;
            MIBLog.info(TAG, "Keys updated on the server");
            if (mib.isInitialized() && mib.isTAInstalled()) {
                mib.refreshKeys();
            } else {
                mib.setKeysUpdatePending();
            }
        }
    }
}
