/*
 * Holds one immutable server answer: a status, the TsmRequest to act on, the sir and a service
 * version.
 */
package com.calnelio.softtee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.tee.agentlibrary.Validatable;

public class SpPaResponse implements Validatable {

    public static final int SUCCESS_STATUS = 0;
    public final int status;
    public final TsmRequest tsmRequest;
    public final long sir;
    public final String serviceVersion;

    public SpPaResponse(int status, TsmRequest tsmRequest, long sir, String serviceVersion){
        this.status = status;
        this.tsmRequest = tsmRequest;
        this.sir = sir;
        this.serviceVersion = serviceVersion;
    }
    
    /**
     * @return the serviceVersion
     */
    public String getServiceVersion() {
        return serviceVersion;
    }

    public long getSir() {
        return sir;
    }

    public int getStatus() {
        return status;
    }

    public TsmRequest getTsmRequest() {
        return tsmRequest;
    }

    /**
     * Only negative status values are rejected, so SUCCESS_STATUS (0) passes. The TsmRequest must
     * then be present and is validated in turn, which applies its command-specific checks.
     */
    @Override
    public void validate() throws TeeException {
        if(status < 0) {
            throw new TeeException("SpPaResponse status should be a positive number", 5108);
        }
        
        if(tsmRequest == null) {
            throw new TeeException("TsmRequest can not be null", 5108);
        }
        tsmRequest.validate();

    }
}
