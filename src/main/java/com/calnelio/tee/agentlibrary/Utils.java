/*
 * Persists the service version and SP id as strings in the "SpFile" preferences and keeps the
 * version cached in memory. It also merges two TeeSpConfigs and defines the OS and TEE type enums.
 * prefs and prefsEditor are created lazily from AndroidContextResolver, so its context must be set
 * before first use, or getSharedPreferences is called on null.
 */
package com.calnelio.tee.agentlibrary;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;

public class Utils {

    public static SharedPreferences.Editor prefsEditor;
    public static SharedPreferences prefs;
    public final static String PREFS_NAME = "SpFile";
    public final static int MODE_PRIVATE = 0;
    /**
     * Once loaded, the cache is returned without re-reading preferences until
     * clearCachedServiceVersion or setServiceVersion changes it.
     */
    public static String cachedServiceVersion;

    public static String getServiceVersion() {
        if (prefs == null) {
            prefs = AndroidContextResolver.getContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            prefsEditor = prefs.edit();
        }
        if (cachedServiceVersion == null) {
            cachedServiceVersion = prefs.getString("serviceVersion", null);
        }
        return cachedServiceVersion;
    }

    /**
     * The cache is always updated, but preferences are written only when update is true. The
     * clear-then-rewrite keeps spId and drops any other keys in the file.
     */
    public static void setServiceVersion(String newVersion, boolean update) {
        cachedServiceVersion = newVersion;
        if (update) {
            if (prefs == null) {
                prefs = AndroidContextResolver.getContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                prefsEditor = prefs.edit();
            }
            String spId = prefs.getString("spId", null);
            prefsEditor.clear();
            prefsEditor.putString("serviceVersion", cachedServiceVersion);
            prefsEditor.putString("spId", spId);
            prefsEditor.commit();
        }
    }

    /**
     * Mirrors setServiceVersion: clearing the editor would erase serviceVersion, so it is read
     * first and written back.
     */
    public static void setSpId(int spId) {
        if (prefs == null) {
            prefs = AndroidContextResolver.getContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            prefsEditor = prefs.edit();
        }
        String serviceVersion = prefs.getString("serviceVersion", null);
        prefsEditor.clear();
        prefsEditor.putString("serviceVersion", serviceVersion);
        prefsEditor.putString("spId", String.valueOf(spId));
        prefsEditor.commit();
    }

    /**
     * Returns -1 when no SP id has been saved; a stored non-numeric string would make parseInt
     * throw.
     */
    public static int getSpId() {
        if (prefs == null) {
            prefs = AndroidContextResolver.getContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            prefsEditor = prefs.edit();
        }
        String spId = prefs.getString("spId", null);
        if (spId != null) {
            return Integer.parseInt(spId);
        } else {
            Log.e("Utils","getSpId: This should never execute!!!");
        }
        return -1;
    }

    public static void clearCachedServiceVersion() {
        cachedServiceVersion = null;
    }

	// Values set in config2 that differ from config1 take precedence
	public static TeeSpConfig mergeConfig(TeeSpConfig config1, TeeSpConfig config2) {
		int spId1 = config1.getSpId();
		String tsmUrl1 = config1.getConfig().getTsmUrl();
		String seUrl1 = config1.getConfig().getSeUrl();
		int authrisationId1 = config1.getConfig().getServiceId();
		byte[] ta1 = config1.getConfig().getTaId();

		int spId2 = config2.getSpId();
		String tsmUrl2 = config2.getConfig().getTsmUrl();
		String seUrl2 = config2.getConfig().getSeUrl();
		int authrisationId2 = config2.getConfig().getServiceId();
		byte[] ta2 = config2.getConfig().getTaId();

		// A null value in config2 keeps config1's value; otherwise config2's value wins, which
		// gives the same result when the two are equal. For example, seUrl1 "a" and seUrl2 null
		// give "a".
		String finalTsmUrl = (tsmUrl2!=null&&(!tsmUrl2.equals(tsmUrl1))?tsmUrl2:tsmUrl1);
		String finalSeUrl = (seUrl2!=null&&(!seUrl2.equals(seUrl1))?seUrl2:seUrl1);
		// For ints, 0 plays the role of unset: serviceId 4 and 0 give 4, while 4 and 9 give 9.
		int serviceId = (authrisationId2!=0&&(authrisationId2!=authrisationId1)?authrisationId2:authrisationId1);
		// The chosen array itself is handed to the new TeeServiceConfig; no copy is made here.
		byte[] taId = (ta2!=null&&(!Arrays.equals(ta2, ta1))?ta2:ta1);
		int spId = (spId2!=0&&(spId2!=spId1)?spId2:spId1);
		TeeServiceConfig finalServiceConfig = new TeeServiceConfig(
				finalTsmUrl, finalSeUrl, serviceId, taId);
		TeeSpConfig finalTeeSpConfig = new TeeSpConfig(
				finalServiceConfig, spId);
		return finalTeeSpConfig;
	}

	public enum OsType {
		UNKNOWN, ANDROID, IOS, MIPS
	};

	public enum  TEE_TYPE {
		TRUSTONIC_TEE(0x00), WELROTEC_SOFTTEE(0x01), TEE_AUTOMATIC(0x7E), UNKNOWN(0x7F);

		public byte type = 0x00;

		TEE_TYPE(byte type){
			this.type = type;
		}

		public byte getValue(){return type;}

		/**
		 * The int constructor casts to byte; all four constants fit in the 0 to 127 range, so no
		 * value changes sign.
		 */
		TEE_TYPE(int type){
			this.type = (byte) type;
		}
	}

}
