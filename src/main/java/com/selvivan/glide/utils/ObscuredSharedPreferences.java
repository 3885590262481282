package com.selvivan.glide.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values are not stored in clear: each value is written as text,
 * encrypted with AES under a key tied to the app and the device (package name and ANDROID_ID),
 * and kept in Base64 with its random IV in front. Keys stay readable. A value that does not
 * decrypt, such as one written on another device, reads as the default.
 */
public class ObscuredSharedPreferences {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SharedPreferences delegate;
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    @SuppressLint("HardwareIds")
    private ObscuredSharedPreferences(Context context, SharedPreferences delegate) {
        this.delegate = delegate;
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = context.getPackageName() + ":" + (androidId != null ? androidId : "");
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ObscuredSharedPreferences getPrefs(Context context, String name, int mode) {
        return new ObscuredSharedPreferences(context, context.getSharedPreferences(name, mode));
    }

    public String getString(String name, String defaultValue) {
        String value = decrypt(delegate.getString(name, null));
        return value != null ? value : defaultValue;
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        String value = decrypt(delegate.getString(name, null));
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    /**
     * Every entry, values still encrypted: read a value with getString.
     */
    public Map<String, ?> getAll() {
        return delegate.getAll();
    }

    public Editor edit() {
        return new Editor(delegate.edit());
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] stored = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            if (bytes.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Changes take effect on apply(). Putting a null string removes the entry.
     */
    public class Editor {

        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor putString(String name, String value) {
            if (value == null) {
                editor.remove(name);
            } else {
                editor.putString(name, encrypt(value));
            }
            return this;
        }

        public Editor putBoolean(String name, boolean value) {
            editor.putString(name, encrypt(Boolean.toString(value)));
            return this;
        }

        public Editor remove(String name) {
            editor.remove(name);
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
