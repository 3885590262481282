package com.calnelio.softtee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.tee.agentlibrary.Utils;
import com.calnelio.tee.agentlibrary.Validatable;

/**
 * sir and serviceID are boxed and stay null until set. Of the builder methods, only the update
 * request sets serviceVersion.
 */
public class SpPaRequest implements Validatable {

    public static enum Type {
        CONTINUE, ENROLLMENT, UNENROLLMENT, UPDATE
    }
    
    public final Type reqType;
    
    public TsmResponse tsmResponse;
    public Long sir;
    public String serviceVersion;
    public Integer serviceID;
    /**
     * A fixed default with no setter.
     */
    public Utils.TEE_TYPE teeType = Utils.TEE_TYPE.WELROTEC_SOFTTEE; 

    /**
     * Constructs a new instance of SpPaRequest.
     * 
     * @param reqType
     *            the request type
     */
    public SpPaRequest(Type reqType) {
        // Starts with an empty TsmResponse, so validate fails only if null is later set in its
        // place.
        this.reqType = reqType;
        tsmResponse = new TsmResponse();
    }

    @Override
    public void validate() throws TeeException {

        if (reqType == null) {
            throw new TeeException("SpPaRequest type can not be null",
                    5108);
        }

        if (tsmResponse == null) {
            throw new TeeException("TsmResponse can not be null",
                    5108);
        }
        tsmResponse.validate();
    }

    /**
     * Unboxes sir, so it throws NullPointerException on a request that was never given one, such
     * as a builder's enrollment request.
     */
    public long getSir() {
        return sir;
    }

    /**
     * @return the serviceVersion
     */
    public String getServiceVersion() {
        return serviceVersion;
    }

    /**
     * @return the serviceID
     */
    public Integer getServiceId() {
        return serviceID;
    }

    /**
     * @param sir the sir to set
     */
    public void setSir(long sir) {
        this.sir = sir;
    }

    /**
     * @param serviceVersion the serviceVersion to set
     */
    public void setServiceVersion(String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    /**
     * @param serviceId the serviceID to set
     */
    public void setServiceId(int serviceId) {
        this.serviceID = serviceId;
    }

    /**
     * @return the tsmResponse
     */
    public TsmResponse getTsmResponse() {
        return tsmResponse;
    }

    /**
     * @return the reqType
     */
    public Type getReqType() {
        return reqType;
    }

    /**
     * @return the serviceID
     */
    public int getServiceIdValue() {
        // Also unboxes, so a CONTINUE request from SpPaRequestBuilder, which has no service id,
        // throws here.
        return serviceID;
    }

    /**
     * @param tsmResponse the tsmResponse to set
     */
    public void setTsmResponse(TsmResponse tsmResponse) {
        this.tsmResponse = tsmResponse;
    }
    
    /**
     * @return the teeType
     */
    public Utils.TEE_TYPE getTeeType() {
        return this.teeType;
    }

    /**
     * @param serviceId the serviceID to set
     */
    public void setServiceIdValue(int serviceId) {
        // Stores the same field as setServiceId.
        this.serviceID = serviceId;
    }

}
