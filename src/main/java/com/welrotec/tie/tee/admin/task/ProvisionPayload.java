package com.welrotec.tie.tee.admin.task;

import com.calnelio.tee.agentlibrary.ISpPaService;

public class ProvisionPayload implements ISpPaService.DataPayload {

    /** The task that created this payload. */
    public final ProvisionTask provisionTask;

    /**
     * A list of payloads; only the first one is returned.
     */
    public final byte[][] payloads;

    /**
     *
     * @param provisionTask the task that created this payload
     * @param payloads the payloads
     */
    public ProvisionPayload(ProvisionTask provisionTask, byte[][] payloads) {
        this.provisionTask = provisionTask;
        this.payloads = payloads;
    }

    /**
     * Returns null for a null or empty array. Otherwise returns only the first element and ignores
     * the rest.
     */
    @Override
    public byte[] getPayload() {
        if (payloads == null || payloads.length < 1) {
            return null;
        } else {
            return payloads[0];
        }
    }
}
