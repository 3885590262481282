package com.jallazo.inblue.utils.sdk;

import android.os.Build;

import com.jallazo.inblue.keyring.gto.sdk.KeyRing;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Byte and hex helpers shared by the SDK. Multi-byte numbers are big-endian.
 */
public final class Utils {

    private Utils() {
    }

    /** Upper-case hex of the bytes, "" for null. */
    public static String byteArrayToHexString(byte[] bytes) {
        return bytes == null ? "" : KeyRing.bytesToHex(bytes);
    }

    public static String getHexString(byte[] bytes) {
        return byteArrayToHexString(bytes);
    }

    public static byte[] hexStringToByteArray(String hex) {
        int length = hex.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /** All rows one after the other. */
    public static byte[] tableByteToByteArray(byte[][] table) {
        byte[] result = new byte[0];
        for (byte[] row : table) {
            result = concat(result, row);
        }
        return result;
    }

    public static int getIntFromByteArray(byte[] bytes) {
        return (int) getLongFromByteArray(bytes);
    }

    public static long getLongFromByteArray(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static byte[] intToByteArray(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /** The 16 bytes as a UUID string (8-4-4-4-12, lower case). */
    public static String getUuidFromByteArray(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong()).toString();
    }

    /** Android 8 and later stop unfiltered BLE scans of apps in the background. */
    public static boolean isAbleToScanInBackground() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /** For retryWhen: resubscribes up to maxRetries times, delayMs apart, then passes the error on. */
    public static class RetryWithDelay implements Function<Observable<? extends Throwable>, ObservableSource<?>> {
        private final int maxRetries;
        private final int delayMs;
        private int retryCount;

        public RetryWithDelay(int maxRetries, int delayMs) {
            this.maxRetries = maxRetries;
            this.delayMs = delayMs;
        }

        @Override
        public ObservableSource<?> apply(Observable<? extends Throwable> errors) {
            return errors.flatMap(new Function<Throwable, ObservableSource<?>>() {
                @Override
                public ObservableSource<?> apply(Throwable throwable) {
                    if (++retryCount <= maxRetries) {
                        return Observable.timer(delayMs, TimeUnit.MILLISECONDS);
                    }
                    return Observable.error(throwable);
                }
            });
        }
    }
}
