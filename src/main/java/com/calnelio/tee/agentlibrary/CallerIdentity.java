package com.calnelio.tee.agentlibrary;

import android.os.Process;

import com.calnelio.tee.agentlibrary.util.ArrayUtils;

/**
 * Pairs the caller's identity bytes with its Android uid.
 */
public class CallerIdentity implements Credentials {
    public final byte[] bytes;
    public final int uid;

    /**
     * @param bytes - identity information of the caller.
     *
     * @param uid - uid of the caller.
     */
    public CallerIdentity(byte[] bytes, int uid) {
        this.bytes = ArrayUtils.copy(bytes);
        this.uid = uid;
    }

    /**
     * @return a copy of the bytes which were passed to the constructor
     */
    public byte[] getBytes() {
        return ArrayUtils.copy(this.bytes);
    }

    /**
     * @return the uid which was passed to the constructor
     */
    public int getUid() {
        return uid;
    }

    /**
     * Returns the uid of the current process, not the uid stored in any instance.
     */
    public static int getCurrentUid() {
        return Process.myUid();
    }
}
