/*
 * Decodes a remote diagnostic message into a DiagnosticData by cutting fixed fields out of the
 * copied data and converting each one with Utils. The field offsets are chained so that each field
 * starts where the previous one ends, covering indices 1 to 19 after the type byte. Each private
 * getter copies the bytes of one field, and getDiagnosticData passes them to the int or long
 * converter and then to the DiagnosticData builder.
 */
package com.jallazo.inblue.sdk.vehiclemanager.appmessage;

import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

/**
 * Remote diagnostic message, decoded into {@link DiagnosticData}.
 */
public class RemoteDiagnosticMessage extends AppMessage {

    public static final int OFFSET_TRX_RESET = 1;
    public static final int LENGTH_TRX_RESET = 1;

    /**
     * Each offset is the previous offset plus its length, for example OFFSET_T_COUNT = 5 + 2 = 7,
     * so changing one length moves every later field.
     */
    public static final int OFFSET_CC_RESET = OFFSET_TRX_RESET + LENGTH_TRX_RESET;
    public static final int LENGTH_CC_RESET = 1;

    public static final int OFFSET_SUCCESS_CMD = OFFSET_CC_RESET + LENGTH_CC_RESET;
    public static final int LENGTH_SUCCESS_CMD = 2;

    public static final int OFFSET_FAILED_CMD = OFFSET_SUCCESS_CMD + LENGTH_SUCCESS_CMD;
    public static final int LENGTH_FAILED_CMD = 2;

    public static final int OFFSET_T_COUNT = OFFSET_FAILED_CMD + LENGTH_FAILED_CMD;
    public static final int LENGTH_T_COUNT = 4;

    public static final int OFFSET_LAST_SYNC = OFFSET_T_COUNT + LENGTH_T_COUNT;
    public static final int LENGTH_LAST_SYNC = 4;

    public static final int OFFSET_SYNC_STATE = OFFSET_LAST_SYNC + LENGTH_LAST_SYNC;
    public static final int LENGTH_SYNC_STATE = 1;

    public static final int OFFSET_SW_CC = OFFSET_SYNC_STATE + LENGTH_SYNC_STATE;
    public static final int LENGTH_SW_CC = 2;

    public static final int OFFSET_SW_RL78 = OFFSET_SW_CC + LENGTH_SW_CC;
    public static final int LENGTH_SW_RL78 = 2;

    /**
     * There is no length check here. A short array reaches the field copies, where
     * Arrays.copyOfRange pads the missing tail with zeros, or throws when a field starts past the
     * end of the array.
     */
    public RemoteDiagnosticMessage(byte[] data) throws Exception {
        super(data);
        if(getType() != MessageType.REMOTE_DIAGNOSTIC.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     * Each range runs from one field's offset to the next field's offset, so it spans exactly that
     * field's length.
     */
    private byte[] getTrxResetBytes(){
        return Arrays.copyOfRange(data, OFFSET_TRX_RESET, OFFSET_CC_RESET);
    }

    private byte[] getCcResetBytes(){
        return Arrays.copyOfRange(data, OFFSET_CC_RESET, OFFSET_SUCCESS_CMD);
    }

    private byte[] getSuccessCommandBytes(){
        return Arrays.copyOfRange(data, OFFSET_SUCCESS_CMD, OFFSET_FAILED_CMD);
    }

    private byte[] getFailedCommandBytes(){
        return Arrays.copyOfRange(data, OFFSET_FAILED_CMD, OFFSET_T_COUNT);
    }

    private byte[] getTCountBytes(){
        return Arrays.copyOfRange(data, OFFSET_T_COUNT, OFFSET_LAST_SYNC);
    }

    private byte[] getLastSyncBytes(){
        return Arrays.copyOfRange(data, OFFSET_LAST_SYNC, OFFSET_SYNC_STATE);
    }

    private byte[] getSyncStateBytes(){
        return Arrays.copyOfRange(data, OFFSET_SYNC_STATE, OFFSET_SW_CC);
    }

    private byte[] getSwCcBytes(){
        return Arrays.copyOfRange(data, OFFSET_SW_CC, OFFSET_SW_RL78);
    }

    /**
     * The last field has no following offset, so its end is computed from its own length, 18 + 2 =
     * 20; a complete message is therefore 20 bytes long.
     */
    private byte[] getSwRl78Bytes(){
        return Arrays.copyOfRange(data, OFFSET_SW_RL78, OFFSET_SW_RL78 + LENGTH_SW_RL78);
    }

    /**
     * The two four-byte fields go through the long converter and all the others through the int
     * converter, and a new DiagnosticData is built on each call.
     */
    public DiagnosticData getDiagnosticData(){
        return new DiagnosticData.Builder()
                .setNumberTrxReset(Utils.getIntFromByteArray(getTrxResetBytes()))
                .setNumberCcReset(Utils.getIntFromByteArray(getCcResetBytes()))
                .setNumberSuccessfulCommands(Utils.getIntFromByteArray(getSuccessCommandBytes()))
                .setNumberFailedCommands(Utils.getIntFromByteArray(getFailedCommandBytes()))
                .setTCount(Utils.getLongFromByteArray(getTCountBytes()))
                .setDateLastSync(Utils.getLongFromByteArray(getLastSyncBytes()))
                .setSynchronizationState(Utils.getIntFromByteArray(getSyncStateBytes()))
                .setSwVersionCc(Utils.getIntFromByteArray(getSwCcBytes()))
                .setSwVersionRl78(Utils.getIntFromByteArray(getSwRl78Bytes()))
                .build();
    }
}
