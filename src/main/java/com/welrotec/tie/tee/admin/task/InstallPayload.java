package com.welrotec.tie.tee.admin.task;

import com.calnelio.tee.agentlibrary.ISpPaService;

public class InstallPayload implements ISpPaService.DataPayload {

    /** The task that created this payload. */
    public final InstallTask installTask;

    /**
     * A list of payloads; only the first one is returned.
     */
    public final byte[][] payloads;

    /**
     * The array is kept as given, without copying.
     */
    public InstallPayload(InstallTask installTask, byte[][] payloads) {
        this.installTask = installTask;
        this.payloads = payloads;
    }

    @Override
    public byte[] getPayload() {
        // Returns null when there is no payload; extra entries are ignored.
        if (payloads == null || payloads.length < 1) {
            return null;
        } else {
            return payloads[0];
        }
    }
}
