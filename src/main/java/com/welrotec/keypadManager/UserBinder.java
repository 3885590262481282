package com.welrotec.keypadManager;

import android.app.KeyguardManager;
import android.content.Context;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Calendar;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/**
 * Boiler-plate code to create and encrypt the required user data
 *
 */
public class UserBinder {

    public static final String KEYPAIR_ALIAS = "welrotec-keypair";

    public static final String TAG = "UserBinder";

    /**
     * Check if the device has any kind of screen lock enabled.
     *
     * @param context :  says Context of SDK.
     * @return true if there is any kind of lock on device and false if there is no lock.
     */
    public static boolean doesDeviceHaveSecuritySetup(Context context) {
        boolean hasSecuritySetup = false;

        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // KeyguardManager.isDeviceSecure requires API level 23 or higher.
        hasSecuritySetup = myKM.isDeviceSecure();
        return hasSecuritySetup;
    }

    /**
     * Generates the user data bytes to bind the SoftTEE with
     * The current user
     *
     * @param context
     * @return A byte[] of generated user data
     * @throws Exception
     */
    public static byte[] generateBindData(Context context) throws Exception {

            // Security should be enabled for the app to continue
            if (!doesDeviceHaveSecuritySetup(context)) {
                throw new IllegalStateException("Setup passcode/PIN/pattern first!");
            }

                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                // The AndroidKeyStore must be loaded with null before it can be used.
                keyStore.load(null);

                // Check to see if we have already generated the keys and already stored on
                // KeyStore
                PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEYPAIR_ALIAS, null);
                // The key pair is created once under KEYPAIR_ALIAS and reused afterwards. Raw RSA
                // is deterministic, so the same device id always gives the same bind data.
                if (privateKey == null) {
                    KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    // The certificate is valid for one year from creation.
                    end.add(Calendar.YEAR, 1);

                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(KEYPAIR_ALIAS)
                            .setSubject(new X500Principal("CN=keypair1"))
                            .setSerialNumber(BigInteger.valueOf(1337))
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .setEncryptionRequired()
                            .build();

                    keyGen.initialize(spec);
                    KeyPair keyPair = keyGen.generateKeyPair();
                    privateKey = keyPair.getPrivate();

                }
                // With NoPadding, the input must be no longer than the key modulus. The output is
                // one modulus-sized block.
                Cipher inCipher = Cipher.getInstance("RSA/ECB/NoPadding");
                inCipher.init(Cipher.ENCRYPT_MODE, privateKey); //private key to encrypt, public key to decrypt
                // getBytes uses the platform default charset.
                byte[] encodedBytes = inCipher.doFinal(getDeviceId(context).getBytes());

                Log.d(TAG, "User bind data generated");

                return encodedBytes;
    }

    public static String getDeviceId(Context context)
    {
        StringBuilder deviceIdBuilder = new StringBuilder();

        // Let's retrieve ANDROID_ID
        deviceIdBuilder.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        deviceIdBuilder.append(android.os.Build.SERIAL);


        // The random UUID is used only when both parts are empty. It differs on every call, so the
        // bind data would change too.
        if (deviceIdBuilder.length() <= 0) {
            // Appending a UUID to our string builder
            deviceIdBuilder.append(UUID.randomUUID().toString());
        }

        return deviceIdBuilder.toString();
    }
}
