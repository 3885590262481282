package com.calnelio.trustonictee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.tee.agentlibrary.Validatable;

/**
 * Class which will hold the response from SP PA to TSM
 */
public class SpPaResponse implements Validatable {
    /**
     * success status
     */
    public static final int SUCCESS_STATUS = 0;
    public final int status;
    public final long sir;
    public final TsmRequest tsmRequest;
    public final String serviceVersion;

    /**
     * Constructor
     * @param status status of the CMP operation
     * @param tsmRequest requested command by called TEE component
     * @param sir sessionId of the request
     * @param sv the service version
     */
    public SpPaResponse (int status, TsmRequest tsmRequest, long sir, String sv) {
        // Nothing is checked here; call validate before using a received response.
        this.status = status;
        this.tsmRequest = tsmRequest;
        this.sir = sir;
        this.serviceVersion = sv;
    }

    /**
     * Returns the service version was registered with
     *
     * @return the serviceVersion
     */
    public String getServiceVersion () {
        return serviceVersion;
    }

    /**
     * Returns sir
     *
     * @return the sir
     */
    public long getSir () {
        return sir;
    }

    /**
     * returns status
     *
     * @return status
     */
    public int getStatus() {
        return status;
    }

    /**
     * Returns tsm request
     *
     * @return the tsmRequest
     */
    public TsmRequest getTsmRequest() {
        return tsmRequest;
    }

    @Override
    public void validate() throws TeeException {
        // Zero (SUCCESS_STATUS) passes; only a negative status is rejected. A null tsmRequest
        // fails whatever the status.
        if (status < 0) {
            throw new TeeException("SpPaResponse status should be a positive number", 5108);
        }
        if (tsmRequest == null) {
            throw new TeeException("TsmRequest can not be null", 5108);
        }
        // Nested validation runs last, so a negative status is reported before any problem inside
        // the request.
        tsmRequest.validate();
    }
}
