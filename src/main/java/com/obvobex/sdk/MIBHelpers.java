package com.obvobex.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Dates, strings, app information, the stored SDK and app versions, and the TA's files.
 */
public final class MIBHelpers {
    public static final String TAG = "MIBHelpers";
    private static final String SDK_VERSION_KEY = "MIB_SDK_VERSION";
    private static final String APP_VERSION_KEY = "MIB_APP_VERSION_CODE";

    private MIBHelpers() {
    }

    public static Date addMillisecondsToDate(Date date, int milliseconds) {
        return new Date(date.getTime() + milliseconds);
    }

    public static Date stringAsDate(String value, String format) throws ParseException {
        return new SimpleDateFormat(format, Locale.US).parse(value);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(String value) {
        return isNullOrEmpty(value);
    }

    /** Compares dotted versions number by number: negative, 0 or positive like compareTo. */
    public static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? number(left[i]) : 0;
            int r = i < right.length ? number(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    /** The leading digits of a version part ("7-rc1" gives 7), 0 without any. */
    private static int number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    /** The drawable of that name in the app, or -1. */
    public static int getIconId(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? -1 : id;
    }

    public static int getAppIconId(Context context) {
        return context.getApplicationInfo().icon;
    }

    /** APP_VERSION, APP_VERSION_CODE, ANDROID_VERSION, OS_API_LEVEL, DEVICE, MANUFACTURER and MODEL. */
    public static Map<String, String> getAppInfo(Context context) {
        Map<String, String> info = new HashMap<>();
        PackageInfo packageInfo = packageInfo(context);
        if (packageInfo != null) {
            info.put("APP_VERSION", packageInfo.versionName);
            info.put("APP_VERSION_CODE", String.valueOf(packageInfo.versionCode));
        }
        info.put("ANDROID_VERSION", Build.VERSION.RELEASE);
        info.put("OS_API_LEVEL", String.valueOf(Build.VERSION.SDK_INT));
        info.put("DEVICE", Build.DEVICE);
        info.put("MANUFACTURER", Build.MANUFACTURER);
        info.put("MODEL", Build.MODEL);
        return info;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Records the app's version, against which the next start tells whether the app was upgraded. */
    public static void setup(Context context) {
        try {
            KeyValueStore.put(APP_VERSION_KEY, String.valueOf(getAppInfo(context).get("APP_VERSION_CODE")));
        } catch (MIBException e) {
            MIBLog.exception(TAG, "Cannot store the app version", e);
        }
    }

    /** True when the app's version differs from the one recorded at the last start. */
    public static boolean isAppUpgraded(Context context) {
        try {
            String previous = KeyValueStore.getString(APP_VERSION_KEY);
            return previous != null && !previous.equals(getAppInfo(context).get("APP_VERSION_CODE"));
        } catch (MIBException e) {
            MIBLog.exception(TAG, "Cannot read the app version", e);
            return false;
        }
    }

    public static void saveSdkVersion() {
        try {
            KeyValueStore.put(SDK_VERSION_KEY, MIBManager.getInstance().getMibSDKVersion());
        } catch (MIBException e) {
            MIBLog.exception(TAG, "Cannot store the SDK version", e);
        }
    }

    public static String getPreviousSdkVersion() {
        try {
            return KeyValueStore.getString(SDK_VERSION_KEY);
        } catch (MIBException e) {
            MIBLog.exception(TAG, "Cannot read the SDK version", e);
            return null;
        }
    }

    /** The folder that holds the TA's databases, files and preferences: the app's data folder. */
    public static String getTaStoragePath(Context context) {
        return context.getApplicationInfo().dataDir;
    }

    /** Deletes root + relativePath (a file, or a folder with its content). */
    public static void deleteFile(String root, String relativePath) {
        delete(new File(root + relativePath));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (file.exists() && !file.delete()) {
            MIBLog.warn(TAG, "Cannot delete " + file);
        }
    }

    /** Starts the app again on that screen, in a new task. */
    public static void relaunchApp(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
