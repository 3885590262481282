/*
 * Wraps a single native entry point, executeCmd, for a TEE client. Each public method encrypts and
 * signs its argument through BindingHelper and sends it with one of the CMD_ codes. It then either
 * returns the raw reply bytes or reads a fixed-width little-endian status from the start of the
 * reply. The only shared state is the lazily created singleton. The class itself enforces no order
 * among its calls.
 */
package com.calnelio.softtee.teecconnector;

import android.util.Log;

import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.util.BindingHelper;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 *  JNI bridge
 */
public final class TeeClientConnector {
    public static final String TAG = TeeClientConnector.class.getSimpleName();
    /**
     * Thrown whenever a reply carries a nonzero status, a -1 status or a null byte array,
     * depending on the method.
     */
    public static final String TAMPER_MESSAGE="Tampering in method call detected.";
    public static final int PARAM_LENGTH = 16;

    /**
     * Command codes passed as the first argument of executeCmd; each public method uses exactly
     * one of them.
     */
    public static final int CMD_INITIALIZE = 1;
    public static final int CMD_OPEN_SESSION = 2;
    public static final int CMD_TRANSMIT = 3;
    public static final int CMD_CLOSE_SESSION = 4;
    public static final int CMD_FINALIZE = 5;
    public static final int CMD_GET_TEE_ID = 6;
    public static final int CMD_GET_TA_STATUS = 7;
    public static final int CMD_GET_LOTA = 8;
    public static final int CMD_CLEAR_STORAGE = 9;
    public static final int CMD_SET_LOG_LEVEL = 10;
    public static final int CMD_GET_ROOTED_STATUS = 11;

    /**
     * Remains null until the first getInstance call creates it.
     */
    public static TeeClientConnector instance;

    /**
     * Synchronized so that two threads making the first call cannot both see null and create two
     * instances.
     */
    public static synchronized TeeClientConnector getInstance() {
        if (instance == null) instance = new TeeClientConnector();
        return instance;
    }

    /**
     * Reads the first 8 reply bytes as a little-endian long; only 0 is accepted, so a successful
     * call always returns 0. For example, the reply 01 00 00 00 00 00 00 00 decodes to 1 and
     * throws. A reply shorter than 8 bytes makes getLong throw BufferUnderflowException.
     */
    public long initializeContext() {
        if(DebugConfig.debugEnabled) Log.i(TAG,"initializeContext");
        long status = -1;
        byte[] param = BindingHelper.encryptParamAndSign(null);
        status = ByteBuffer.wrap(executeCmd(CMD_INITIALIZE,param,param.length)).order(ByteOrder.LITTLE_ENDIAN).getLong();
        if(status!=0) throw new RuntimeException(TAMPER_MESSAGE);
        return status;
    }

    /**
     * Reads a little-endian int; any value above 1 throws, so 0 and 1 (and negatives) are
     * returned. For example, 02 00 00 00 decodes to 2 and fails.
     */
    public int getDeviceRootedStatus() {
        if(DebugConfig.debugEnabled) Log.i(TAG, "getDeviceRootedStatus");
        byte[] param = BindingHelper.encryptParamAndSign(null);
        int status = ByteBuffer.wrap(executeCmd(CMD_GET_ROOTED_STATUS,param,param.length)).order(ByteOrder.LITTLE_ENDIAN).getInt();

        if(status > 1) {
            throw new RuntimeException("Get device rooted status failed.");
        }
        if(DebugConfig.debugEnabled) Log.i(TAG, "getDeviceRootedStatus: status= " + status);
        return status;
    }

    public long openSession() {
        if(DebugConfig.debugEnabled) Log.i(TAG,"openSession");
        long status = -1;
        byte[] param = BindingHelper.encryptParamAndSign(null);
        status = ByteBuffer.wrap(executeCmd(CMD_OPEN_SESSION,param,param.length)).order(ByteOrder.LITTLE_ENDIAN).getLong();
        if(status!=0) throw new RuntimeException(TAMPER_MESSAGE);
        return status;
    }

    /**
     * The encrypted command is sent, but the length argument is the caller's value rather than the
     * encrypted array's length; only a null reply is treated as failure.
     */
    public byte[] transmit(byte[] command, int length) {
        byte[] result = null;
        result = executeCmd(CMD_TRANSMIT, BindingHelper.encryptParamAndSign(command), length);
        if(result==null) throw new RuntimeException(TAMPER_MESSAGE);
        return result;
    }

    /**
     * The decoded long is discarded, so no status is checked, although a reply under 8 bytes still
     * throws.
     */
    public void closeSession() {
        if(DebugConfig.debugEnabled) Log.i(TAG,"closeSession");
        byte[] param = BindingHelper.encryptParamAndSign(null);
        ByteBuffer.wrap(executeCmd(CMD_CLOSE_SESSION,param,param.length)).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    /**
     * Like closeSession, the status read here is ignored.
     */
    public void finalizeContext() {
        if(DebugConfig.debugEnabled) Log.i(TAG,"finalizeContext");
        byte[] param = BindingHelper.encryptParamAndSign(null);
        ByteBuffer.wrap(executeCmd(CMD_FINALIZE,param,param.length)).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    /**
     * Returns the reply bytes unchanged; the hex dump is only built when debugging is enabled.
     */
    public byte[] getTeeId(){
        if(DebugConfig.debugEnabled) Log.d("TEE.java","getTeeId");
        byte[] status = null;
        byte[] param = BindingHelper.encryptParamAndSign(null);
        status = executeCmd(CMD_GET_TEE_ID , param, param.length);
        if(status==null) throw new RuntimeException(TAMPER_MESSAGE);
        if(DebugConfig.debugEnabled) Log.i(TAG, "getTeeId:teeId: " + HexStringHelper
                .convertBytesToHex(status));
        return status;
    }

    /**
     * A null id is rejected before any native call. The raw id length, not the encrypted length,
     * is passed as the third argument.
     */
    public int getTaStatus( byte[] id ) {
        if( id==null ) {
            throw new RuntimeException("Tampering in method call detected.");
        }
        int idSize = id.length;
        if(DebugConfig.debugEnabled) Log.d("TEE.java", "geTaStatus uuid size:" + idSize);

        int taStatus = -1;
        taStatus = ByteBuffer
                .wrap( executeCmd(  CMD_GET_TA_STATUS , BindingHelper.encryptParamAndSign(id),
                        idSize ) )
                .order(ByteOrder.LITTLE_ENDIAN).getInt();
        // Only -1 counts as failure; every other int, including other negatives, is returned to
        // the caller.
        if(taStatus == -1) {
            throw new RuntimeException(TAMPER_MESSAGE);
        }
        if(DebugConfig.debugEnabled) Log.i(TAG, "geTaStatus:status:" + taStatus);
        return taStatus;
    }

    public byte[] getLotaCommand() {
        if( DebugConfig.debugEnabled ) Log.d("TEE.java","getLotaCommand");
        byte[] lota = null;
        byte[] param = BindingHelper.encryptParamAndSign( null );
        lota = executeCmd( CMD_GET_LOTA , param  , param.length );
        if( lota == null ) throw new RuntimeException(TAMPER_MESSAGE);
        if(DebugConfig.debugEnabled) Log.i(TAG, "getLotaCommand: " +
                HexStringHelper.convertBytesToHex(lota));
        return lota;
    }

    public void clearStorageOnFailure() {
        if(DebugConfig.debugEnabled) Log.i(TAG, "clearStorageOnFailure");
        byte[] param = BindingHelper.encryptParamAndSign(null);
        int status = ByteBuffer.wrap(executeCmd(CMD_CLEAR_STORAGE,param, param.length)).order(ByteOrder.LITTLE_ENDIAN).getInt();

        if(status != 0) {
            throw new RuntimeException ("Clear storage failed.");
        }

        if(DebugConfig.debugEnabled) Log.i(TAG, "clearStorageOnFailure: status= " + status);
    }

    /**
     * Wraps the single log-level byte in a one-element array; the call succeeds only with a 0
     * status, so it always returns 0.
     */
    public int setDebugLogLevel(byte logLevel) {
        if(DebugConfig.debugEnabled) Log.i(TAG, "setDebugLogLevel");
        byte[] param = BindingHelper.encryptParamAndSign(new byte[]{logLevel});
        int status = ByteBuffer.wrap(executeCmd(CMD_SET_LOG_LEVEL,param, param.length)).order
                (ByteOrder.LITTLE_ENDIAN).getInt();

        if(status != 0) {
            throw new RuntimeException("Set loglevel failed.");
        }

        if(DebugConfig.debugEnabled) Log.i(TAG, "setDebugLogLevel: status= " + status);
        return status;
    }

    /**
     * Implemented in native code; every command in this class goes through this one method.
     */
    private native byte[] executeCmd(int command,byte[] param, int length);
}
