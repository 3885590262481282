package com.obvobex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, kept in the app's shared preferences ("MIBKeyValueStore"). Every access
 * before init fails with MIB_SDK_NOT_INITIALIZED. Numbers are stored as longs.
 */
public final class KeyValueStore {

    private static SharedPreferences preferences;

    private KeyValueStore() {
    }

    public static synchronized void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("MIBKeyValueStore", Context.MODE_PRIVATE);
    }

    private static SharedPreferences store() throws MIBException {
        if (preferences == null) {
            throw new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED, "KeyValueStore not initialized");
        }
        return preferences;
    }

    public static String getString(String key) throws MIBException {
        return store().getString(key, null);
    }

    public static String get(String key) throws MIBException {
        return getString(key);
    }

    public static Long getLong(String key) throws MIBException {
        SharedPreferences store = store();
        return store.contains(key) ? store.getLong(key, 0) : null;
    }

    public static Boolean getBoolean(String key) throws MIBException {
        SharedPreferences store = store();
        return store.contains(key) ? store.getBoolean(key, false) : null;
    }

    public static void put(String key, String value) throws MIBException {
        store().edit().putString(key, value).apply();
    }

    public static void put(String key, long value) throws MIBException {
        store().edit().putLong(key, value).apply();
    }

    public static void put(String key, boolean value) throws MIBException {
        store().edit().putBoolean(key, value).apply();
    }
}
