/*
 * Lazily created singleton that passes encrypted and MAC bootstrap data to the SoftTEE admin. A
 * non-zero admin result is turned into a BsaException.
 */
package com.welrotec.teecompatibility.bsa;

import android.content.Context;
import android.util.Log;

import com.welrotec.teecompatibility.teec.SoftTeeAdmin;
import com.calnelio.tee.agentlibrary.AndroidContextResolver;

public final class BootstrapProcessor {

  public static BootstrapProcessor instance = null;

  /**
   * constructor.
   *
   * @param context The Android Context
   */
  public BootstrapProcessor(Context context) { }

  /**
   * Any non-zero code from _bootstrap is reported only as BOOTSTRAP_RESPONSE_ERROR; the admin's
   * own code is not carried in the exception.
   */
  public void bootstrap(short version, byte[] encData, byte[] macData) throws BsaException {
    int error = SoftTeeAdmin.getInstance()._bootstrap(version, encData, macData);
    if (error != 0) {
      Log.e("Bootstrap", "Error processing Bootstrap Response from provisioning server");
      throw new BsaException("Error processing Bootstrap Response",
          BsaErrorCodes.BOOTSTRAP_RESPONSE_ERROR);
    }
  }


  public synchronized void release() {
  }

  /**
   * Synchronized on the class, so concurrent first calls create one instance. The constructor does
   * not store the context it is given.
   */
  public synchronized static BootstrapProcessor getInstance() {
    if (instance == null) {
      instance = new BootstrapProcessor(AndroidContextResolver.getContext());
    }
    return instance;
  }

}
