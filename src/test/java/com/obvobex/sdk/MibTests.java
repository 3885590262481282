package com.obvobex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jallazo.inblue.sdk.TeePhone;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.inblue.InBlueVehicle;
import stubs.server.StubServer;

/**
 * What the MIB tests share: a new app process on a phone with a TEE (TeePhone; the SDK's singletons
 * start over), the phone's push token, the inBlue service that Android binds, a vehicle that keeps
 * advertising, and a wait whose main-looper clock runs twice as fast as real time (the SDK's timers
 * are long).
 */
public final class MibTests {
    public static final String APP_TOKEN = "YOUR_OBVOBEX_API_TOKEN";

    private MibTests() {
    }

    public static void freshProcess(Application app) throws Exception {
        StubServer.start();
        MIBManager.instance = null;
        MIBTa.instance = null;
        MIBCommand.instance = null;
        MIBCommand.currentVehicle = null;
        MIBBleManager.instance = null;
        MIBVehicle.clear();
        MIBVehicle.clearListeners();
        TeePhone.setUp(app);
        pushToken(app, "push-token-" + System.nanoTime());
        // the inBlue service that InBlueLib asks for, with the MIB server's settings
        TeePhone.bindable(app, "GLD", "PROD");
    }

    /** The vehicle advertises every 200 ms of the main looper's clock, from now to the test's end. */
    public static void advertise(InBlueVehicle car) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                car.advertise(-60, 0);
                handler.postDelayed(this, 200);
            }
        });
    }

    /**
     * The token Play services gave the app, where FirebaseInstanceId reads it (its preferences);
     * FirebaseInstanceId keeps that store in a static field, which is opened again for this app.
     */
    private static void pushToken(Application app, String token) throws Exception {
        FirebaseApp.clearInstancesForTest();
        for (Field field : FirebaseInstanceId.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())
                    && field.getType().getPackage() == FirebaseInstanceId.class.getPackage()) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        FirebaseApp.initializeApp(app);
        String entry = "{\"token\":\"" + token + "\",\"appVersion\":\""
                + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode + "\",\"timestamp\":"
                + System.currentTimeMillis() + "}";
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit()
                .putString("|T|" + app.getString(com.selvivan.glide.R.string.gcm_defaultSenderId) + "|*", entry).commit();
    }

    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
