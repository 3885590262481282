package com.welrotec.core;

import android.content.Context;

import com.welrotec.core.impl.crypto.CryptoProvider;

/**
 * Represents Crypto environment configuration container. It holds the
 * Application context used by the Crypto API.
 * <p>
 * In order for the Crypto-API to work on Android platform Application context is
 * required. Any attempts to obtain the environment without initializing
 * Crypto-API will end up with an {@link IllegalStateException}.
 * </p>
 * The following code is an example on how to initialize Crypto-API inside your
 * Android Application:
 * 
 * <pre>
 * {@code
 * public class MyApplication extends Application {
 * 
 *     &#64;Override
 *     public void onCreate() {
 *         super.onCreate();
 *         try {
 *             CryptoEnvironment.initialize(this);
 *         } catch (CryptoException e) {
 *             // handle exception or ignore it on production builds
 *             throw new IllegalStateException("Unable to initialize Crypto SDK!", e);
 *         }
 *     }
 * }
 * </pre>
 */
public class CryptoEnvironment {
    static {
        /* Make sure the crypto provider is registered */
        CryptoProvider.register();
    }

    public static CryptoEnvironment instance;

    public static Context applicationContext;

    public CryptoEnvironment() {
    }

    /**
     * @param context the application context - <code>null</code> is not accepted
     * @throws CryptoException if the context is null
     */
    public synchronized static void configure(Context context)
            throws CryptoException {
        // Only the first successful call takes effect. Later calls ignore their argument, even a
        // null one, and do not throw.
        if (instance == null) {
            if (context == null) {
                throw new CryptoException("Context must not be null");
            }
            // Stores the application context, which lives as long as the process, rather than the
            // caller's context, such as an Activity.
            applicationContext = context.getApplicationContext();
            try {
                // Points java.io.tmpdir at the app's private directory. Any failure here is
                // swallowed, so configuration still completes.
                System.setProperty("java.io.tmpdir", applicationContext.getDir(
                        "files", Context.MODE_PRIVATE).getPath());
            } catch (Exception e) {
                //Ignore the Exception
            }
            // Set last, so a null context or a thrown exception leaves the environment
            // unconfigured and a later call can retry.
            instance = new CryptoEnvironment();
        }
    }

    /**
     * Initializes <code>CryptoEnvironment</code> by setting it Application
     * Context.
     *
     * @param context application
     * @throws CryptoException on failure.
     */
    public synchronized static void initialize(Context context)
            throws CryptoException {
        // configure is also synchronized on the class. The lock is re-entrant, so calling it from
        // here cannot deadlock.
        configure(context);
    }

    /**
     * @return instance of Crypto environment
     * @throws IllegalStateException if initialize hasn't been called yet
     */
    public synchronized static CryptoEnvironment getInstance() {
        return requireInstance();
    }

    /**
     * Require some CryptoEnvironment to already be initialized.
     *
     * @return the CryptoEnvironment
     * @throws IllegalStateException if initialize hasn't been called yet
     */
    public synchronized static CryptoEnvironment requireInstance() {
        // Every consumer reaches the context through here, so nothing works until initialize or
        // configure has succeeded.
        if (instance == null) {
            throw new IllegalStateException("Not yet configured!");
        }

        return instance;
    }

    /**
     * This will return the Application Context
     *
     * @return The Application context
     */
    public Context getApplicationContext() {
        return applicationContext;
    }
}
