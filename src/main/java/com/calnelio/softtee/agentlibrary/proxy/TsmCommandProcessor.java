/*
 * Turns a TSM request from the server into the next SP PA request. A RETRY command only sleeps for
 * the server's delay and yields null, while a CMP_CMD batch is run command by command through the
 * TeeClientProxy, with each result wrapped as a CmpResponse. The proxy's command count, raised
 * once per processed CMP_CMD request, decides when one extra command built from the proxy's
 * session data is slipped into a batch. Every command result also updates or clears the service
 * version cached in Utils, depending on the four status bytes at its end.
 */
package com.calnelio.softtee.agentlibrary.proxy;

import android.util.Log;

import com.calnelio.softtee.agentlibrary.proxy.protocol.SpPaRequest;
import com.calnelio.softtee.agentlibrary.proxy.protocol.SpPaRequestBuilder;
import com.calnelio.softtee.agentlibrary.proxy.protocol.SpPaResponse;
import com.calnelio.softtee.agentlibrary.proxy.protocol.TsmRequest;
import com.calnelio.tee.agentlibrary.CmpCommand;
import com.calnelio.tee.agentlibrary.CmpResponse;
import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.tee.agentlibrary.Utils;
import com.calnelio.tee.agentlibrary.proxy.Notification;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Processor of the TsmRequest.
 */
public final class TsmCommandProcessor {
    
    public static final String TAG = "TsmCommandProcessor";

    public static final int TIMEOUT_MS = 60000;

    public int retryCount = 0;

    /**
     * Wait before next retry.
     * 
     * @param spPaRes
     *            The SP PA Response received from the server
     */
    public static void waitBeforeRetry(SpPaResponse spPaRes)
            throws TeeException {
        try {
            if (DebugConfig.debugEnabled) {
                Log.i(TAG, "Waiting for " + spPaRes.getTsmRequest().getNextRetry() 
                        + " ms before next retry");
            }
            // The delay is the TsmRequest's nextRetry value in milliseconds; with nextRetry 3000
            // the calling thread blocks for three seconds. spPaRes and its TsmRequest must be
            // non-null.
            Thread.sleep(spPaRes.getTsmRequest().getNextRetry());
        } catch (InterruptedException e) {
            if (DebugConfig.debugEnabled) {
                Log.w(TAG, "Delay interrupted", e);
            }
            // An interruption reaches callers as TeeException code 5104 instead of
            // InterruptedException.
            throw new TeeException("Delay interrupted",
                    5104);
        }
    }

    /**
     * dependencies must hold at least one element, since index 0 is read before the command type
     * is checked; a TeeClientProxy there becomes the default proxy. For RETRY the SpPaResponse is
     * expected at index 1, and null is returned after the wait. Any command type other than RETRY
     * or CMP_CMD returns null without touching the proxy.
     */
    public static SpPaRequest processRequest(TsmRequest tsmRequest,
            Object... dependencies) throws TeeException {
        TeeClientProxy proxy = null;
        if (dependencies[0] instanceof TeeClientProxy) {
            proxy = (TeeClientProxy) dependencies[0];
        }
        if (tsmRequest.getTsmCmd().equals(TsmRequest.TsmCommand.RETRY)) {
            SpPaResponse spPaRes = null;
            if (dependencies[1] instanceof SpPaResponse) {
                spPaRes = (SpPaResponse) dependencies[1];
            }
            try {
                waitBeforeRetry(spPaRes);
            } catch (TeeException teeException) {
                teeException.printStackTrace();
                throw teeException;
            }
            return null;

        } else if (tsmRequest.getTsmCmd().equals(TsmRequest.TsmCommand.CMP_CMD)) {
            long sir = 0;
            Notification notification = null;
            String serviceVersion = null;
            // Starts at 1 because slot 0 was read above. Slots are matched by type in any order
            // and a later slot of the same type wins: a Long supplies the sir and a String the
            // service version. A Notification must be present, because buildCmpResponse calls it
            // unconditionally.
            for (int i = 1; i < dependencies.length; i++) {
                if (dependencies[i] instanceof Notification) {
                    notification = (Notification) dependencies[i];
                } else if (dependencies[i] instanceof TeeClientProxy) {
                    proxy = (TeeClientProxy) dependencies[i];
                } else if (dependencies[i] instanceof Long) {
                    sir = (Long) dependencies[i];
                } else if (dependencies[i] instanceof String) {
                    serviceVersion = (String) dependencies[i];
                }
            }

            // The count is raised before the batch runs, so during the second CMP_CMD request
            // handled by this proxy, buildCmpResponse sees a count of 2.
            try {
                // increase command counter
                proxy.setCommandCount(proxy.getCommandCount() + 1);

                // build observer response
                return buildCmpResponse(notification, proxy, sir,
                        serviceVersion, tsmRequest);
            } catch (TeeException teeException) {
                teeException.printStackTrace();
                throw teeException;
            }

        }
        return null;

    }

    /**
     * Reads the first 16 bytes as two signed big-endian 64-bit halves: bytes 0-7 become the UUID's
     * most significant bits and bytes 8-15 the least. longValue keeps the low 64 bits of the
     * two's-complement value, so each 8-byte half maps exactly to its long, and a leading 0xFF
     * byte still gives a negative long. Fewer than 16 bytes make arraycopy throw.
     */
    public static UUID bytesToUuid(byte[] bytes) {
        byte[] uidHigh = new byte[8];
        byte[] uidLow = new byte[8];
        System.arraycopy(bytes, 0, uidHigh, 0, 8);
        System.arraycopy(bytes, 8, uidLow, 0, 8);
        BigInteger highBigInt = new BigInteger(uidHigh);
        BigInteger lowBigInt = new BigInteger(uidLow);
        long highVal = highBigInt.longValue();
        long lowVal = lowBigInt.longValue();
        return new UUID(highVal, lowVal);
    }

    /**
     * Content shorter than four bytes makes copyOfRange throw. The proxy's reply must end in four
     * status bytes; these drive the service-version bookkeeping but stay in the result, which gets
     * a four-byte header and is appended to cmpResponses.
     */
    public static void executeCommand(CmpCommand cmpCmd, TeeClientProxy proxy,
            String serviceVersion, List<CmpResponse> cmpResponses) {

        byte[] proxyCmd = cmpCmd.getContent();

        // chop off TA identifier
        byte[] gpCmd = Arrays.copyOfRange(proxyCmd, 4, proxyCmd.length);

        if (DebugConfig.debugEnabled) {
            Log.i(TAG, "gpCmd: " + HexStringHelper.convertBytesToHex(gpCmd));
        }

        byte[] cmdResultwithGpStatus = proxy.transmit(gpCmd);

        // retrieve GP status
        byte[] gpStatus = new byte[4];
        // For a 10-byte reply these are bytes 6 to 9; a reply shorter than four bytes makes
        // arraycopy throw.
        System.arraycopy(cmdResultwithGpStatus, cmdResultwithGpStatus.length - 4,
                gpStatus, 0, 4);

        // Only an all-zero status counts as success. In that case a service version handed in by
        // processRequest replaces the cached one, while a null version leaves the cache as it is.
        if (Arrays.equals(gpStatus, new byte[] {0, 0, 0, 0})) {
            if (serviceVersion != null && serviceVersion != Utils.getServiceVersion()) {
                Utils.setServiceVersion(serviceVersion, true);
            }
        } else {
            // On failure, the cached service version is deleted
            Utils.clearCachedServiceVersion();
        }

        // add the result header
        byte[] cmdResult = addResultHeader(cmdResultwithGpStatus);

        // The response keeps the command's own id; the extra session-data command built in
        // buildCmpResponse always answers with id 2.
        CmpResponse cmpResponse = new CmpResponse(cmpCmd.getId(), cmdResult);
        cmpResponses.add(cmpResponse);
    }

    /**
     * Reports EXECUTING_SM_CMDS before any command runs, so observer must be non-null. Commands
     * run in list order and their responses collect in that order; a runtime exception from any
     * command ends the batch with no request built. The result is a CONTINUE request with TSM code
     * 0, which TsmResponse.validate treats as success, so each CmpResponse gets validated.
     */
    public static SpPaRequest buildCmpResponse(Notification observer,
            TeeClientProxy proxy, long sir, String serviceVersion,
            TsmRequest tsmRequest) throws TeeException {
        List<CmpResponse> cmpResponses = new ArrayList<CmpResponse>();

        // notify user
        observer.notifyProgress(ProgressState.EXECUTING_SM_CMDS);

        boolean sessionDataSent = false;
        for (CmpCommand cmpCmd : tsmRequest.getCmpCmds()) {
            executeCommand(cmpCmd, proxy, serviceVersion, cmpResponses);

            // on the second command, also execute the session data command
            if (proxy.getCommandCount() == 2 && !sessionDataSent) {
                // The count rises once per processRequest call, not once per command, so during
                // the second CMP_CMD request the check passes right after that batch's first
                // command; this flag keeps the extra command to a single run. Example: three
                // commands in that batch yield four responses, in the order cmd1, session data,
                // cmd2, cmd3.
                sessionDataSent = true;
                byte[] sessionData = proxy.getSessionData();
                CmpCommand deselectCmd = new CmpCommand(2, false, sessionData);
                executeCommand(deselectCmd, proxy, serviceVersion, cmpResponses);
            }
        }

        // build CMP continue request
        return SpPaRequestBuilder
                .createCmpContinueRequest(sir, cmpResponses, 0);
    }

    /**
     * Add status header to result.
     * 
     * @param cmdResult
     *            response APDU with its status
     * @return cmdResult with header gpStatus
     */
    public static byte[] addResultHeader(byte[] cmdResult) {
        String a = "0x0";
        String b = "0xC2";
        String c = "0x0";
        String d = "0x0";

        // The four strings are parsed with Integer.decode and narrowed to bytes, forming a fixed
        // four-byte header.
        byte gpStatusHead[] = { (byte) (int) Integer.decode(a),
                (byte) (int) Integer.decode(b), (byte) (int) Integer.decode(c),
                (byte) (int) Integer.decode(d) };

        int gpStatusLenth = gpStatusHead.length;
        int cmdResultLength = cmdResult.length;

        if (DebugConfig.debugEnabled) {
            Log.i(TAG, "cmdResult length" + cmdResultLength);
        }

        // The output is always four bytes longer than the input. A 6-byte result gives 10 bytes,
        // with the header in bytes 0-3 and the result unchanged in bytes 4-9; an empty result
        // yields only the header.
        int cmdResultwithGpStatusLength = gpStatusLenth + cmdResultLength;

        byte[] cmdResultwithGpStatus = new byte[cmdResultwithGpStatusLength];

        System.arraycopy(gpStatusHead, 0, cmdResultwithGpStatus, 0,
                gpStatusHead.length);

        System.arraycopy(cmdResult, 0, cmdResultwithGpStatus, 0
                + gpStatusHead.length, cmdResult.length);
        cmdResult = cmdResultwithGpStatus;

        return cmdResult;
    }

}
