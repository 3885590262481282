/*
 * Static helpers around the Android keystore. generateKeyPair creates an RSA key pair with a
 * one-year certificate under an alias unless that alias already exists, as reported by hasKey.
 * getCertificate returns the certificate only when a private key is stored, and
 * getEncodedCertificate turns it into single-line Base64 text. The class also shifts characters
 * and reads a device identifier from Build.SERIAL, with Settings.Secure ANDROID_ID as the
 * fallback.
 */
package com.obvobex.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

public class KeystoreHelper {

    public static void generateKeyPair(Context context, String alias) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        MIBLog.d("MIBSecurityHelper");
        // An existing alias is left untouched, so repeated calls keep the first key; if the
        // keystore cannot be read, hasKey returns false and generation is attempted anyway.
        if (KeystoreHelper.hasKey(alias)) {
            MIBLog.d("MIBSecurityHelper", "key already exists");
            return;
        }
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // Certificate valid for one year
        end.add(Calendar.YEAR, 1);
        // The subject is CN=alias and the serial number is the absolute value of the alias
        // hashCode, so the same alias always gets the same serial; for alias "a" the hashCode is
        // 97 and the serial is 97.
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context).setAlias(alias).setSubject(new X500Principal("CN=" + alias)).setSerialNumber(BigInteger.valueOf(Math.abs(alias.hashCode()))).setStartDate(start.getTime()).setEndDate(end.getTime()).build();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(spec);
        // The returned pair is not kept because the AndroidKeyStore provider stores it under the
        // alias, where getCertificate and hasKey find it.
        generator.generateKeyPair();
    }

    public static Certificate getCertificate(String alias) {
        MIBLog.d("MIBSecurityHelper");
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
            if (privateKey == null) {
                MIBLog.e("MIBSecurityHelper", "No key found under alias: " + alias);
                return null;
            }
            return keyStore.getCertificate(alias);
        } catch (Exception e) {
            MIBLog.logException("MIBSecurityHelper", e.getMessage(), e);
            return null;
        }
    }

    public static String getEncodedCertificate(String alias) {
        MIBLog.d("MIBSecurityHelper");
        Certificate certificate = getCertificate(alias);
        if (certificate == null) {
            return null;
        }
        try {
            // NO_WRAP gives a single line with no line breaks.
            return Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean hasKey(String alias) {
        MIBLog.d("MIBSecurityHelper");
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore.containsAlias(alias);
        } catch (Exception e) {
            MIBLog.logException("MIBSecurityHelper", e.getMessage(), e);
            return false;
        }
    }

    // Shifts every character code up by 6
    public static String shiftCharacters(String str) {
        MIBLog.d("MIBSecurityHelper");
        StringBuilder sb = new StringBuilder(str);
        for (int i = 0; i < sb.length(); i++) {
            // The cast back to char wraps modulo 65536, so 'A' (65) becomes 'G' (71) and a code of
            // 65530 becomes 0.
            sb.setCharAt(i, (char) (sb.charAt(i) + 6));
        }
        return sb.toString();
    }

    public static String getDeviceId(Context context) {
        MIBLog.d("MIBSecurityHelper");
        try {
            // Build.SERIAL is read by reflection. Any exception here, such as a missing field or a
            // security restriction, falls back to ANDROID_ID just as an empty serial does.
            String serial = (String) Build.class.getField("SERIAL").get(null);
            if (TextUtils.isEmpty(serial)) {
                return Settings.Secure.getString(context.getContentResolver(), "android_id");
            }
            return serial;
        } catch (Exception e) {
            return Settings.Secure.getString(context.getContentResolver(), "android_id");
        }
    }
}
