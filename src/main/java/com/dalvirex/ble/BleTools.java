/*
 * Static helpers for the BLE link: splitting a payload into 20-byte packets with a length header,
 * mapping error bytes to names, and building a 20-byte signed command from a salt, a command mask
 * and a secret via HMAC-SHA1. They also check whether location is usable and prompt the user to
 * open the Bluetooth or location settings.
 */
package com.dalvirex.ble;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.selvivan.glide.R;
import com.selvivan.glide.utils.AlertDialogHelper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BleTools {

    public static byte[] decodeBase64(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    /**
     * Splits source into packets made of a 2-byte header plus at most 18 payload bytes; the header
     * holds the number of bytes still to send from this packet on, low byte first, masked to 16
     * bits. E.g. 40 bytes give headers 40, 22 and 4 with payloads of 18, 18 and 4 bytes; an empty
     * source gives an empty list.
     */
    public static List<byte[]> divideArray(byte[] source) {
        List<byte[]> result = new ArrayList<byte[]>();
        int start = 0;
        while (start < source.length) {
            int end = Math.min(source.length, start + 20 - 2);
            byte Msb = (byte) (source.length - start >> 8 & 0xFF);
            byte Lsb = (byte) (source.length - start & 0xFF);
            ByteBuffer bb;
            // The header bytes are put explicitly as Lsb then Msb, so the order() call does not
            // change the layout; the payload bytes are copied as they are.
            bb = ByteBuffer.allocate(end - start + 2).put(new byte[]{Lsb, Msb}).order(ByteOrder.LITTLE_ENDIAN).put(Arrays.copyOfRange(source, start, end));
            result.add(bb.array());
            start += 20 - 2;
        }
        return result;
    }

    /**
     * Names the error code in the first byte; codes outside 1 to 6 give null, and an empty array
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String interpretError(byte[] errorPacket) {
        switch (errorPacket[0]) {
            case 0x01:
                return "TOKEN_ERROR_TIMEOUT";
            case 0x02:
                return "TOKEN_ERROR_TIME_WINDOW";
            case 0x03:
                return "TOKEN_ERROR_HMAC";
            case 0x04:
                return "TOKEN_ERROR_QNR";
            case 0x05:
                return "TOKEN_ERROR_FORMATTING";
            case 0x06:
                return "TOKEN_ERROR_ACCESS_LEVEL";
            default:
                return null;
        }
    }

    /**
     * Pads salt with zeros to 10 bytes, signs that block followed by commandMask with HMAC-SHA1
     * under secret, and returns the padded salt plus the first 10 of the 20 HMAC bytes, 20 bytes
     * in all. E.g. a 4-byte salt gets 6 zero bytes. A salt longer than 10 bytes makes the
     * zero-array size negative; that and any other exception is printed, and null is returned.
     */
    public static byte[] generateSafeCommand(byte[] salt, byte[] commandMask, byte[] secret) {

        try {
            int zerosBytesLength = 10 - salt.length;
            byte[] zeroBytes = new byte[zerosBytesLength];

            final byte[] data = ByteBuffer.allocate(10).put(salt).put(zeroBytes).array();
            byte[] hash = hmacSha1(ByteBuffer.allocate(data.length + commandMask.length).put(data).put(commandMask).array(), secret);
            byte[] safeCommand = ByteBuffer.allocate(20).put(data).put(Arrays.copyOfRange(hash, 0, 10)).array();

            return safeCommand;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] hmacSha1(final byte[] value, final byte[] secretCode) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {

        // A new Mac is built and initialised on every call, so calls share no state.
        final SecretKeySpec signingKey = new SecretKeySpec(secretCode, "HmacSHA1");
        final Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        return mac.doFinal(value);
    }

    public static boolean isLocationServicesAvailable(Context context){

        int locationMode = 0;
        boolean isAvailable;
        boolean isLocationAvailable;

        try {
            // If the setting is missing, locationMode stays 0, which equals LOCATION_MODE_OFF, so
            // location counts as off.
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        isAvailable = (locationMode != Settings.Secure.LOCATION_MODE_OFF);

        int permissionLocationWifi = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean isWifiLocationAvailable = (permissionLocationWifi == PackageManager.PERMISSION_GRANTED);

        int permissionLocationGps = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean isGpsLocationAvailable = (permissionLocationGps == PackageManager.PERMISSION_GRANTED);

        // True only when location is on and at least one of the coarse or fine location
        // permissions is granted.
        isLocationAvailable = isAvailable && (isWifiLocationAvailable || isGpsLocationAvailable);

        return isLocationAvailable;
    }

    public static void showBluetoothSettingsAlert(final Context context) {
        String message = context.getString(R.string.unlock_tv_enable_bluetooth);
        String button_positive = context.getString(R.string.settings).toUpperCase();
        String button_negative = context.getString(R.string.cancel).toUpperCase();
        // The positive button opens the system Bluetooth settings and closes the dialog; the
        // negative button gets no listener.
        AlertDialogHelper.showTwoChoicesAlertAlert(context, null, message, button_positive, (dialog, which) -> {
            context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            dialog.dismiss();
        }, button_negative, null);
    }

    public static void showGPSSettingsAlert(final Context context){
        String title = context.getString(R.string.alert_title_gps_is_deactivated);
        String message = context.getString(R.string.alert_message_gps_is_deactivated);
        String button_positive = context.getString(R.string.settings).toUpperCase();
        String button_negative = context.getString(R.string.cancel).toUpperCase();
        AlertDialogHelper.showTwoChoicesAlertAlert(context, title, message, button_positive, (dialog, which) -> {
            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            dialog.dismiss();
        }, button_negative, null);
    }


}
