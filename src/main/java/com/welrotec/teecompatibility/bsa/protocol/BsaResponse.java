/*
 * Parsed server reply: a status, a KpsRequest telling the agent what to do next, and a long sir
 * value. validate accepts any status of zero or above, so a status other than SUCCESS_STATUS still
 * passes.
 */
package com.welrotec.teecompatibility.bsa.protocol;

import com.welrotec.teecompatibility.bsa.BsaException;

/**
 * Bootstrap service response, received by the bootstrap agent from the bootstrap server.
 * 
 */
public class BsaResponse implements Validatable {

    public final int status;
    public final KpsRequest kpsRequest;
    public final long sir;
    public static final int SUCCESS_STATUS = 0;

    public BsaResponse(final int status, final KpsRequest kpsRequest, final long sir) {
        this.status = status;
        this.kpsRequest = kpsRequest;
        this.sir = sir;
    }

    public KpsRequest getKpsRequest() {
        return kpsRequest;
    }

    public long getSir() {
        return sir;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void validate() throws BsaException {
        if (status < 0) {
            throw new BsaException("BsaResponse status should be a positive number", 5108);
        }
        // The KpsRequest must be present and itself valid.
        if (kpsRequest == null) {
            throw new BsaException("KpsRequest can not be null", 5108);
        }
        this.kpsRequest.validate();
    }
}
