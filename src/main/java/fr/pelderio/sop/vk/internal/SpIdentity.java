package fr.pelderio.sop.vk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * The SDK's own key pair (EC P-256, kept in software in private preferences). Its public key,
 * X.509 encoded in base64, is the "SP info token" that the app hands to its backend and that the
 * virtual-key server binds into every pop token; the private key signs the commands sent to cars.
 */
public final class SpIdentity {
    public static final String PREFS = "fr.pelderio.sop.vk.sp";
    public static final String KEY_PRIVATE = "private";
    public static final String KEY_PUBLIC = "public";

    private static SpIdentity sInstance;

    private final PrivateKey mPrivateKey;
    private final String mSpInfoToken;

    private SpIdentity(PrivateKey privateKey, String spInfoToken) {
        mPrivateKey = privateKey;
        mSpInfoToken = spInfoToken;
    }

    /** Loads the key pair, generating and storing it on first use. */
    public static synchronized SpIdentity get(@NonNull Context context) {
        if (sInstance == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            try {
                String privateKey = prefs.getString(KEY_PRIVATE, null);
                String publicKey = prefs.getString(KEY_PUBLIC, null);
                if (privateKey == null || publicKey == null) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                    generator.initialize(new ECGenParameterSpec("secp256r1"));
                    KeyPair pair = generator.generateKeyPair();
                    privateKey = Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP);
                    publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
                    prefs.edit().putString(KEY_PRIVATE, privateKey).putString(KEY_PUBLIC, publicKey).apply();
                }
                PrivateKey key = KeyFactory.getInstance("EC")
                        .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.NO_WRAP)));
                sInstance = new SpIdentity(key, publicKey);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("No EC key for the virtual key SDK", e);
            }
        }
        return sInstance;
    }

    public String getSpInfoToken() {
        return mSpInfoToken;
    }

    public byte[] sign(byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(mPrivateKey);
        signature.update(data);
        return signature.sign();
    }

}
