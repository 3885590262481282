/*
 * Helpers for the bootstrap loop: waiting out a RETRY delay set by the server, turning a command's
 * binaries into one bootstrap call, and building the continue request that reports the outcome. An
 * interrupted wait is turned into a BsaException with DELAY_INTERRUPTED, so the session ends with
 * that code.
 */
package com.welrotec.teecompatibility.bsa;

import android.util.Log;

import com.welrotec.teecompatibility.bsa.protocol.Binary;
import com.welrotec.teecompatibility.bsa.protocol.BsaRequest;
import com.welrotec.teecompatibility.bsa.protocol.BsaRequestFactory;
import com.welrotec.teecompatibility.bsa.protocol.BsaResponse;
import com.welrotec.teecompatibility.bsa.protocol.KpsRequest;
import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.proxy.Notification;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;

import java.math.BigInteger;
import java.util.UUID;

public final class KpsCommandProcessor {

  public static final String TAG = "KpsCommandProcessor";

  public static final int TIMEOUT_MS = 60000; // 1 minute

  public static void waitForRetry(BsaResponse response) throws BsaException {
    try {
      if (DebugConfig.debugEnabled) {
        Log.i(TAG, "Waiting for " + response.getKpsRequest().getNextRetry() + " ms " +
            "before next retry");
      }
      // Blocks the calling session thread for the server's nextRetry value, in milliseconds.
      Thread.sleep(response.getKpsRequest().getNextRetry());
    } catch (InterruptedException e) {
      if (DebugConfig.debugEnabled) {
        Log.w(TAG, "Delay interrupted", e);
      }
      throw new BsaException("Delay interrupted", BsaErrorCodes.DELAY_INTERRUPTED);
    }
  }

  /**
   * Splits 16 bytes into two big-endian halves. BigInteger keeps the sign, and longValue returns
   * the same 64 bits, so a first byte of 0x80 gives a negative most-significant long. Arrays
   * shorter than 16 bytes throw from arraycopy.
   */
  public static UUID bytesToUuid(byte[] bytes) {
    byte[] mostSigBytes = new byte[8];
    System.arraycopy(bytes, 0, mostSigBytes, 0, 8);
    byte[] leastSigBytes = new byte[8];
    System.arraycopy(bytes, 8, leastSigBytes, 0, 8);
    BigInteger mostSigBits = new BigInteger(mostSigBytes);
    BigInteger leastSigBits = new BigInteger(leastSigBytes);
    return new UUID(mostSigBits.longValue(), leastSigBits.longValue());
  }

  public static BsaRequest processBinary(Notification notification, long sir,
      BootstrapProcessor processor, KpsRequest kpsRequest, short protocolVersion)
      throws BsaException {
    int status;
    byte[] encData = null;
    byte[] macData = null;

    // DOWNLOADING_PERSO is reported once per binary, whatever its type. If several binaries share
    // a type, the last one is kept, and other types are ignored.
    for (Binary binary : kpsRequest.getBinaries()) {
      notification.notifyProgress(ProgressState.DOWNLOADING_PERSO);
      binary.getData();
      if (binary.getType().equals(Binary.Type.PERSO_ENC)) {
        encData = binary.getData();
      } else if (binary.getType().equals(Binary.Type.PERSO_MAC)) {
        macData = binary.getData();
      }
    }

    // Both halves are required. If either is missing, no bootstrap call is made, and status 3004
    // goes back to the server instead of an exception.
    if (encData != null && macData != null) {
      notification.notifyProgress(ProgressState.CREATING_ROOT_SD);
      // A bootstrap failure throws out of this method, so no continue request is built for it.
      processor.bootstrap(protocolVersion, encData, macData);
      status = BsaErrorCodes.SUCCESS;
    } else {
      if (DebugConfig.debugEnabled) {
        Log.w(TAG, "Failed to perform BINARY, missing data from server");
      }
      status = 3004;
    }

    return BsaRequestFactory.createContinueRequest(sir, status);
  }

}
