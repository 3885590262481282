/*
 * Builds a TeeSpConfig from saved values in the "serviceParameters" preferences and falls back to
 * an app asset properties file. The preferences path is taken only when a tsmUrl entry exists. The
 * asset path chooses a key prefix by TEE type and trims the values. A failed asset read yields
 * null.
 */
package com.calnelio.tee.agentlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calnelio.tee.agentlibrary.util.HexStringHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class AppConfigUtil
{
	public static final String TAG = "AppConfigUtil";
	public static final String CONFIG_FILE = "app_config.txt";

	public static final String KEY_SERVICE_PARAMETERS="serviceParameters";
	public static final String KEY_TSM_URL="tsmUrl";
	public static final String KEY_SE_URL="seUrl";
	public static final String KEY_SERVICE_ID="serviceId";
	public static final String KEY_TA_ID="taId";
	public static final String KEY_SP_ID="spId";


	/**
	 * teeType matters only for the asset fallback. Keys missing here come back as null strings or
	 * 0 ints, since the only presence test is on tsmUrl.
	 */
	public static final TeeSpConfig loadFromPreferences(Context context, Utils.TEE_TYPE teeType) {
		SharedPreferences preferences = context.getSharedPreferences(KEY_SERVICE_PARAMETERS, Context.MODE_PRIVATE);
		if (preferences.contains(KEY_TSM_URL)) {
			TeeServiceConfig config = null;
			String tsmUrl = preferences.getString(KEY_TSM_URL,null);
			String seUrl = preferences.getString(KEY_SE_URL,null);
			int serviceId = preferences.getInt(KEY_SERVICE_ID, 0);
			String tmpTaId = preferences.getString(KEY_TA_ID, null);
			byte[] taId = HexStringHelper.hexaToBytes(tmpTaId);

			config = new TeeServiceConfig(tsmUrl, seUrl, serviceId, taId);

			int spId = preferences.getInt(KEY_SP_ID, 0);
			return new TeeSpConfig(config, spId);
		} else {
			return loadFromAssets(context, CONFIG_FILE, teeType);
		}
	}

	/**
	 * Keys are matched case-insensitively, so "TT_TSM_URL" and "tt_tsm_url" both count. If both
	 * appear, the later one in the set's unspecified iteration order wins. A non-numeric service
	 * or SP id makes parseInt throw NumberFormatException, which is not caught here.
	 */
	public static TeeSpConfig loadFromAssets(Context context, String configFile, Utils.TEE_TYPE teeType){
		InputStream inputStream = null;
		TeeSpConfig appParamTP = null;

		try {
			inputStream = context.getAssets().open(configFile);
			Properties properties = new Properties();
			properties.load(inputStream);

			String tsmUrl = null;
			String seUrl  = null;
			int serviceId = 0;
			String tmpTaId = null;
			int spId = 0;

			// The tt_ keys are used for this one type; every other type, including automatic and
			// unknown, reads the st_ keys.
			if (teeType == Utils.TEE_TYPE.TRUSTONIC_TEE) {

				for (String key : properties.stringPropertyNames()) {

					if ("tt_tsm_url".equalsIgnoreCase(key)) {
						tsmUrl = properties.getProperty(key);
					} else if ("tt_se_url".equalsIgnoreCase(key)) {
						seUrl = properties.getProperty(key);
					} else if ("tt_service_id".equalsIgnoreCase(key)) {
						String tmpServiceId = properties.getProperty(key);
						if (tmpServiceId != null)
							serviceId = Integer
									.parseInt(tmpServiceId.trim());
					} else if ("tt_sp_id".equalsIgnoreCase(key)) {
						String tmpSpId = properties.getProperty(key);
						if (tmpSpId != null)
							spId = Integer.parseInt(tmpSpId.trim());
					} else if ("tt_ta_id".equalsIgnoreCase(key)) {
						tmpTaId = properties.getProperty(key);
					}

				}
			}
			else
			{

				for (String key : properties.stringPropertyNames()) {

					if ("st_tsm_url".equalsIgnoreCase(key)) {
						tsmUrl = properties.getProperty(key);
					} else if ("st_se_url".equalsIgnoreCase(key)) {
						seUrl = properties.getProperty(key);
					} else if ("st_service_id".equalsIgnoreCase(key)) {
						String tmpServiceId = properties.getProperty(key);
						if (tmpServiceId != null)
							serviceId = Integer
									.parseInt(tmpServiceId.trim());
					} else if ("st_sp_id".equalsIgnoreCase(key)) {
						String tmpSpId = properties.getProperty(key);
						if (tmpSpId != null)
							spId = Integer.parseInt(tmpSpId.trim());
					} else if ("st_ta_id".equalsIgnoreCase(key)) {
						tmpTaId = properties.getProperty(key);
					}

				}

			}

			if (tsmUrl != null) {
				tsmUrl = tsmUrl.trim();
			}
			if (seUrl != null) {
				seUrl = seUrl.trim();
			}
			byte[] taId = null;
			TeeServiceConfig config;
			// Without a TA id the three-argument constructor is used instead of passing a null
			// array.
			if (tmpTaId != null) {
				tmpTaId = tmpTaId.trim();
				taId = HexStringHelper.hexaToBytes(tmpTaId);
				config = new TeeServiceConfig(tsmUrl, seUrl, serviceId, taId);
			} else {
				config = new TeeServiceConfig(tsmUrl, seUrl, serviceId);
			}

			appParamTP = new TeeSpConfig(config, spId);

		} catch (FileNotFoundException e) {
			if (DebugConfig.debugEnabled) Log.w(TAG,"Failed to read inputstream" , e);
		} catch (IOException e) {
			if (DebugConfig.debugEnabled) Log.w(TAG,"Failed to read file",e);
		} finally {
			// A close failure is logged even when debugging is off and does not change the
			// returned value.
			if (inputStream != null) try { inputStream.close(); } catch (IOException e) { Log.w(TAG,"Failed to close inputstream", e); }
		}
		return appParamTP;
	}


}
