package com.calnelio.tee.agentlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.calnelio.tee.agentlibrary.util.HexStringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

/** Stores and loads the TEE service configuration. */
public final class TeeConfigStore {

    /** The Constant SP_ID_KEY. */
    public static final String SP_ID_KEY = "spId";

    /** The Constant SERVICE_ID_KEY. */
    public static final String SERVICE_ID_KEY = "serviceId";

    /** The Constant TA_ID_KEY. */
    public static final String TA_ID_KEY = "taId";

    /** The Constant SE_URL_KEY. */
    public static final String SE_URL_KEY = "seUrl";

    /** The Constant SERVICE_PARAMETERS_PREF. */
    public static final String SERVICE_PARAMETERS_PREF = "serviceParameters";

    /** The Constant TSM_URL_KEY. */
    public static final String TSM_URL_KEY = "tsmUrl";

    /** Log tag for Logcat. */
    public static final String LOG_TAG = "ConfigUtil";

    /** Setting (system property) that replaces the TSM url of the config file. */
    public static final String TSM_URL_SETTING = "tee.tsm.url";

    /** Setting (system property) that replaces the soft TEE's SE (bootstrap server) url. */
    public static final String BSA_URL_SETTING = "tee.bsa.url";

    /** The config file name (in assets). */
    public static final String CONFIG_FILE_NAME = "tee_config.txt";

    /** Saves the the SP ID in shared prefs. */
    public static final void saveSpId(Context context, int spId) {
        // Shares the preference file with saveConfig, so this spId replaces the one saveConfig
        // stored.
        SharedPreferences pref = context.getSharedPreferences(
                SERVICE_PARAMETERS_PREF, Context.MODE_PRIVATE);
        Editor edit = pref.edit();
        edit.putInt(SP_ID_KEY, spId);
        // commit writes before returning, so a loadConfig that follows sees the new value.
        edit.commit();
    }

    /** Saves the config in shared prefs. */
    public static final void saveConfig(Context context, TeeSpConfig config) {
        // Every field goes into the same preference file that loadConfig reads, overwriting
        // earlier values.
        TeeServiceConfig serviceConfig = config.getConfig();
        SharedPreferences pref = context.getSharedPreferences(
                SERVICE_PARAMETERS_PREF, Context.MODE_PRIVATE);
        Editor edit = pref.edit();
        edit.putString(TSM_URL_KEY, serviceConfig.getTsmUrl());
        edit.putString(SE_URL_KEY, serviceConfig.getSeUrl());
        edit.putInt(SERVICE_ID_KEY, serviceConfig.getServiceId());
        edit.putInt(SP_ID_KEY, config.getSpId());
        // The TA id is stored as hex text, and loadConfig turns it back into bytes with
        // hexaToBytes.
        edit.putString(TA_ID_KEY, HexStringHelper.convertBytesToHex(serviceConfig.getTaId()));

        edit.commit();
    }

    /** Clears the config from shared pref. */
    public static final void clearConfig(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                SERVICE_PARAMETERS_PREF, Context.MODE_PRIVATE);
        // Removes every key, including the TSM url, so the next loadConfig falls back to the asset
        // file.
        pref.edit().clear().commit();
    }

    /**
     * Load config.
     *
     * @param context the context
     * @param type the TEE type
     * @return The configuration
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static final TeeSpConfig loadConfig(Context context, Utils.TEE_TYPE type) throws IOException {
        SharedPreferences pref = context.getSharedPreferences(
                SERVICE_PARAMETERS_PREF, Context.MODE_PRIVATE);
        // If there is no config in shared prefs, load it from the config file in assets
        if (!pref.contains(TSM_URL_KEY)) {
            return loadConfigFromAssets(context, CONFIG_FILE_NAME, type);
        }
        // Only the TSM url key decides which source is used. Other keys that are missing read as
        // null or 0 here.
        String tsmUrl = pref.getString(TSM_URL_KEY, null);
        String seUrl = pref.getString(SE_URL_KEY, null);
        // A missing service id or SP id reads as 0, the same default the asset path uses.
        int serviceId = pref.getInt(SERVICE_ID_KEY, 0);
        String taIdStr = pref.getString(TA_ID_KEY, null);

        TeeServiceConfig seviceConfig = new TeeServiceConfig(tsmUrl, seUrl, serviceId,
                HexStringHelper.hexaToBytes(taIdStr));

        int spId = pref.getInt(SP_ID_KEY, 0);

        return new TeeSpConfig(seviceConfig, spId);
    }

    /**
     * Load config from assets.
     *
     * @param context the context
     * @param configFileName the configuration filename
     * @param type the TEE type
     * @return The configuration
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static TeeSpConfig loadConfigFromAssets(Context context, String configFileName, Utils.TEE_TYPE type)
            throws IOException {
        // Reads a Properties file. Keys start with tt_ for TRUSTONIC_TEE and st_ for any other
        // type, names match in any letter case, and unknown keys are ignored.
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(configFileName);
            Properties prop = new Properties();
            // Properties.load reads the stream as ISO-8859-1.
            prop.load(inputStream);

            // These defaults stay in place when a key is absent: 0 for the ids and null for the
            // strings.
            int spId = 0;
            String tsmUrl = null;
            String seUrl = null;
            int serviceId = 0;
            String taIdStr = null;

            if (type == Utils.TEE_TYPE.TRUSTONIC_TEE) {
                // The order of stringPropertyNames is not fixed. If two keys differ only in letter
                // case, which of them wins is undefined.
                for (String cle : prop.stringPropertyNames()) {
                    if ("tt_tsm_url".equalsIgnoreCase(cle)) {
                        tsmUrl = prop.getProperty(cle);
                    } else if ("tt_se_url".equalsIgnoreCase(cle)) {
                        seUrl = prop.getProperty(cle);
                    } else if ("tt_service_id".equalsIgnoreCase(cle)) {
                        String serviceIdString = prop.getProperty(cle);
                        if (serviceIdString != null) {
                            // A value that is not a decimal int, such as "0x10" or "3000000000",
                            // makes parseInt throw an unchecked NumberFormatException, not an
                            // IOException.
                            serviceId = Integer.parseInt(serviceIdString.trim());
                        }
                    } else if ("tt_sp_id".equalsIgnoreCase(cle)) {
                        String spIdString = prop.getProperty(cle);
                        if (spIdString != null) {
                            spId = Integer.parseInt(spIdString.trim());
                        }
                    } else if ("tt_ta_id".equalsIgnoreCase(cle)) {
                        taIdStr = prop.getProperty(cle);
                    }
                }
            } else {
                for (String cle : prop.stringPropertyNames()) {
                    if ("st_tsm_url".equalsIgnoreCase(cle)) {
                        tsmUrl = prop.getProperty(cle);
                    } else if ("st_se_url".equalsIgnoreCase(cle)) {
                        seUrl = prop.getProperty(cle);
                    } else if ("st_service_id".equalsIgnoreCase(cle)) {
                        String serviceIdString = prop.getProperty(cle);
                        if (serviceIdString != null) {
                            serviceId = Integer.parseInt(serviceIdString.trim());
                        }
                    } else if ("st_sp_id".equalsIgnoreCase(cle)) {
                        String spIdString = prop.getProperty(cle);
                        if (spIdString != null) {
                            spId = Integer.parseInt(spIdString.trim());
                        }
                    } else if ("st_ta_id".equalsIgnoreCase(cle)) {
                        taIdStr = prop.getProperty(cle);
                    }
                }
            }

            // Properties.load already strips leading whitespace but keeps trailing spaces, so
            // these trims remove the trailing ones.
            if (tsmUrl != null) {
                tsmUrl = tsmUrl.trim();
            }
            if (seUrl != null) {
                seUrl = seUrl.trim();
            }
            if (taIdStr != null) {
                taIdStr = taIdStr.trim();
            }
            // Settings that point the agent at other servers (the TSM; the soft TEE's bootstrap
            // server) replace the URLs of the file.
            tsmUrl = System.getProperty(TSM_URL_SETTING, tsmUrl);
            if (type != Utils.TEE_TYPE.TRUSTONIC_TEE) {
                seUrl = System.getProperty(BSA_URL_SETTING, seUrl);
            }

            TeeServiceConfig seviceConfig = new TeeServiceConfig(tsmUrl, seUrl, serviceId,
                    HexStringHelper.hexaToBytes(taIdStr));

            return new TeeSpConfig(seviceConfig, spId);
        } finally {
            // A failure to close is only logged, so it never replaces the result or an exception
            // from the try body.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Failed to close inputstream", e);
                }
            }
        }
    }
}
