package com.jallazo.inblue.keyring.gto.sdk.taadmin;

import android.content.Context;
import android.util.Log;

import com.welrotec.tee.trustonic.helper.model.BasicTrustonicTAInfo;
import com.welrotec.tie.tee.admin.TeeOperationalService;
import com.calnelio.tee.agentlibrary.AndroidContextResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.util.Properties;
import java.util.UUID;

/**
 * The class is to abstract the Configuration of the All Trusted Application.
 * <p>
 * The user just need to add the TA into the Properties.
 * </p>
 */
public class TaConfiguration {
  /**
   * Debugging.
   */
  public static final boolean DEBUG = true;

  /**
   * Instance of the configuration.
   */
  public static TaConfiguration _INSTANCE = null;

  /**
   * Path of the inblue TA description file.
   */
  public final String TA_CONF_PATH = "taConf/taConfig.properties";

  /**
   * List of property to load.
   */
  public final String[] mTaProps = {"ta.spid", "ta.uuid", "ta.key.pid"};

  /**
   * Tag for logging in logcat.
   */
  public final String TAG = TaConfiguration.class.getSimpleName();

  /**
   * The application context.
   */
  public Context mContext = null;

  /**
   * Description of the inblueTA.
   */
  public BasicTrustonicTAInfo mTaInBlue = null;

  /**
   * Creates the configuration and reads the TA description.
   */
  public TaConfiguration() {
    // The context comes from the agent library, not from a caller. If it is null, nothing is read
    // and mTaInBlue stays null.
    mContext = AndroidContextResolver.getContext();
    readTaConfiguration();
  }

  /**
   * Gets the single instance of Configuration of the TAs.
   *
   * @return TaConfiguration
   */
  public static TaConfiguration getInstance() {
    // The configuration file is read only once, on first use. Later changes to the asset are not
    // seen.
    if (_INSTANCE == null) {
      _INSTANCE = new TaConfiguration();
    }
    return _INSTANCE;
  }

  /**
   * Load TA description file.
   *
   * @param taInfo structure in which TA description is store
   * @param force  Boolean to force the reload of the binary
   * @throws InvalidObjectException
   */
  private void loadTaInfo(BasicTrustonicTAInfo taInfo, boolean force)
      throws InvalidObjectException {
    // This is also the path taken when the configuration could not be read, because mTaInBlue is
    // then null.
    if (taInfo == null || mContext == null) {
      throw new InvalidObjectException("Not able to load from configuration file");
    }
    // Binaries are loaded from storage only once unless force is set; getTaInfo never forces.
    if (force || taInfo.getBinaries() == null) {
      TeeOperationalService.INSTANCE.loadTaInfo(taInfo);
      if (taInfo.getBinaries() != null) {
        if (DEBUG) {
          Log.v(TAG, "TA binary successfully loaded from storage");
        }
      }
    }
  }

  /**
   * Read TA description structure
   *
   * @return true if configuration structure has been read successfully
   */
  private boolean readTaConfiguration() {
    if (mContext == null) {
      Log.e(TAG, "Failed when reading TA configuration, context is null");
      return false;
    }
    Properties properties = new Properties();
    try {
      try (InputStream in = mContext.getAssets().open(TA_CONF_PATH)) {
        properties.load(in);
      }
      // Both ta.spid and ta.uuid must be non-empty, or mTaInBlue stays null. ta.spid must be a
      // decimal integer, e.g. "123", and ta.uuid a standard UUID string.
      if (!properties.getProperty(mTaProps[0], "").isEmpty()
          && !properties.getProperty(mTaProps[1], "").isEmpty()) {
        mTaInBlue =
            new BasicTrustonicTAInfo(Integer.parseInt(properties.getProperty(mTaProps[0])),
                UUID.fromString(properties.getProperty(mTaProps[1])));
      }
    } catch (IOException e) {
      if (DEBUG) {
        Log.e(TAG, "Failed when reading TA configuration.. " + e.getMessage());
      }
      return false;
    }
    if (DEBUG) {
      if (mTaInBlue != null) {
        Log.d(TAG, "spid: " + mTaInBlue.getSpid() + ", uuid: " + mTaInBlue.getUuid());
      } else {
        Log.d(TAG, "TA Inblue is empty");
      }
    }

    // True means the file was read, not that a TA description was built; mTaInBlue may still be
    // null.
    return true;
  }

  /**
   * Gets the InBlue TA Description.
   *
   * @return BasicTrustonicTAInfo
   * @throws InvalidObjectException exception thrown when retrieving TA
   */
  public BasicTrustonicTAInfo getTaInfo() throws InvalidObjectException {
    BasicTrustonicTAInfo taInfo = null;

    taInfo = mTaInBlue;
    // Throws rather than returning null when no TA description exists.
    loadTaInfo(taInfo, false);

    return taInfo;
  }
}
