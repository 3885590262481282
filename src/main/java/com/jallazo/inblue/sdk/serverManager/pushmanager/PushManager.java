package com.jallazo.inblue.sdk.serverManager.pushmanager;

import android.content.Context;

import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.Map;

/**
 * The platform's push channel. The app's messaging service hands it the device's push token
 * (onNewToken) and the platform's messages (onMessageReceived): a consent ("taConsent" and
 * "token") or a TA operation waiting in the platform's queue ("taOperation").
 */
public final class PushManager {
    public static final String TAG = "InBlue.PushManager";
    public static final String KEY_TA_CONSENT = "taConsent";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_TA_OPERATION = "taOperation";

    private static final PushManager INSTANCE = new PushManager();

    private final BehaviorSubject<PushTokenData> tokens = BehaviorSubject.create();
    private final PublishSubject<PushData> pushData = PublishSubject.create();
    private final PublishSubject<Boolean> taOperations = PublishSubject.create();

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public Observable<PushManager> init(Context context) {
        return Observable.just(this);
    }

    /** The last push token, or null. */
    public String getToken() {
        PushTokenData token = tokens.getValue();
        return token == null ? null : token.getToken();
    }

    public void onNewToken(String token) {
        LogManager.i(TAG, "new push token");
        tokens.onNext(new PushTokenData(token));
    }

    public void onMessageReceived(Map<String, String> data) {
        if (data.containsKey(KEY_TA_CONSENT)) {
            pushData.onNext(new PushData(data.get(KEY_TA_CONSENT), data.get(KEY_TOKEN)));
        } else if (data.containsKey(KEY_TA_OPERATION)) {
            taOperations.onNext(true);
        }
    }

    /** The current push token, then each new one. */
    public Observable<PushTokenData> observePushTokenData() {
        return tokens;
    }

    public Observable<PushData> observePushData() {
        return pushData;
    }

    public Observable<Boolean> observeTaOperationAvailable() {
        return taOperations;
    }
}
