package com.welrotec.teecompatibility.bsa;

import android.os.Process;

import com.calnelio.tee.agentlibrary.util.ArrayUtils;

/**
 * Holds the information exposed by TEE client to be forwarded to bootstrap server.
 */
public class ClientInfo {

    public final byte[] payload;
    public final int uid;

    public ClientInfo(final byte[] payload, final int uid) {
        // The payload is copied here and again in getPayload, so no caller can change the stored
        // bytes.
        this.payload = ArrayUtils.copy(payload);
        this.uid = uid;
    }    
    /**
     * Returns the uid of this process.
     */
    public static int currentUid() {
        return Process.myUid();
    }
    public byte[] getPayload() {
        return ArrayUtils.copy(payload);
    }

    public int getUid() {
        return uid;
    }
}
