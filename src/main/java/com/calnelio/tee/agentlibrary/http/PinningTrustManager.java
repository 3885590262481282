/*
 * Validates a server's X.509 chain in two stages. First it uses the platform default trust manager
 * built from the supplied KeyStore. Then it checks public-key pins: each certificate's encoded
 * public key is hashed with MD5 and compared against the hex pins in StringDecryptor.strings. The
 * chain is accepted once one hash matches and that certificate is within its validity dates.
 */
package com.calnelio.tee.agentlibrary.http;

import android.util.Log;

import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PinningTrustManager implements X509TrustManager {
    public static final String TAG = PinningTrustManager.class.getName();
    /**
     * Stays null when the factory returns no trust managers; checkServerTrusted then skips default
     * validation and relies on the pin check alone.
     */
    public X509TrustManager trustManager;

    /**
     * This constructor sets up a public key pinning trust manager on top of the
     * default trust manager initialised with the given KeyStore.
     *
     * @param trustStore KeyStore used to initialise the default trust manager
     */
    public PinningTrustManager(KeyStore trustStore) throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        TrustManager[] trustManagers = tmf.getTrustManagers();

        if (trustManagers != null && trustManagers.length != 0) {
            // Only the first manager is used; the cast throws ClassCastException if it is not an
            // X509TrustManager.
            trustManager = (X509TrustManager) trustManagers[0];

        } else if (DebugConfig.debugEnabled) {
            Log.d(TAG, "No trust manager found");
        }
    }

    private void verifyPinnedChain(X509Certificate[] chain) throws CertificateException  {
        // Certificates are tried in the order given; only the first one whose key matches a pin is
        // date-checked, and any later certificates are not examined.
        for (X509Certificate certificate : chain) {
            boolean isMatchingKey = matchesPinnedKey(certificate);

            if (isMatchingKey) {
                // Throws a CertificateException subclass if the matching certificate is expired or
                // not yet valid, which fails the whole chain.
                certificate.checkValidity();

                if (DebugConfig.debugEnabled) {
                    Log.d(TAG, "Public key pinning PASSED");
                }

                return; // Just one match is enough
            }
        }

        if (DebugConfig.debugEnabled) {
            Log.e(TAG, "Public key pinning FAILED. No matching public key in chain.");
        }

        throw new CertificateException("No matching public key in chain.");
    }

    @SuppressWarnings("unused")
    @Override
    public void checkClientTrusted(X509Certificate[] cert, String s) {
    }

    @SuppressWarnings("unused")
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null) {
            throw new CertificateException("checkServerTrusted: X509Certificate array is null");
        }

        // Empty chains are rejected here, so verifyPinnedChain always gets at least one
        // certificate.
        if (chain.length <= 0) {
            throw new CertificateException("checkServerTrusted: X509Certificate is empty");
        }

        if (null != trustManager) {
            try {
                trustManager.checkServerTrusted(chain, authType);

                if (DebugConfig.debugEnabled) {
                    Log.d(TAG, "checkServerTrusted: OK");
                }

            } catch (CertificateException ce) {
                if (DebugConfig.debugEnabled) {
                    Log.d(TAG, "checkServerTrusted: Failed: " + ce);
                }

                // Wraps the original exception as its cause, so the pin check is never reached for
                // a chain the default manager rejects.
                throw new CertificateException(ce);
            }
        }

        // A chain must pass both stages to be trusted, or only this one when trustManager is null.
        verifyPinnedChain(chain);
    }

    /**
     * Compares our pinned public key hashes to the one extracted from the certificate.
     *
     * @param certificate certificate taken from the chain presented by the server.
     * @return true if the public key on the certificate matches a valid pinned key and false otherwise.
     * @throws CertificateException when there's an error on the public pinning process
     */
    private boolean matchesPinnedKey(X509Certificate certificate) throws CertificateException {

        try {
            // A fresh digest per call shares no state between certificates; MD5 yields 16 bytes,
            // so only a pin of 32 hex characters can decode to a matching length.
            MessageDigest digest = MessageDigest.getInstance("MD5");

            // getEncoded gives the key's X.509 SubjectPublicKeyInfo bytes, so the hash covers the
            // key alone, not the rest of the certificate.
            byte[] publicKeyByte = certificate.getPublicKey().getEncoded();

            byte[] certPublicKeyHashBytes = digest.digest(publicKeyByte);

            if (DebugConfig.debugEnabled) {
                Log.d(TAG, "Public key hash to pin: " + HexStringHelper.convertBytesToHex(certPublicKeyHashBytes));
            }

            for (String VALID_PUBLIC_KEY_PIN : StringDecryptor.strings) {
                byte[] validPinnedPublicKeyHashBytes = HexStringHelper.hexaToBytes(VALID_PUBLIC_KEY_PIN);

                if (DebugConfig.debugEnabled) {
                    Log.d(TAG, "Valid Public Key Pin: " + VALID_PUBLIC_KEY_PIN);
                }

                if (Arrays.equals(validPinnedPublicKeyHashBytes, certPublicKeyHashBytes)) {
                    if (DebugConfig.debugEnabled) {
                        Log.i(TAG, "Matched Valid Pin!");
                    }
                    return true;
                }
            }

            return false;

        } catch (NoSuchAlgorithmException e) {
            // A provider without MD5 becomes a CertificateException, failing the check just as a
            // mismatch would.
            throw new CertificateException(e);
        }
    }

    @SuppressWarnings("unused")
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Empty rather than null: no issuer list is advertised.
        return new X509Certificate[0];
    }
}
