package com.calnelio.trustonictee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.tee.agentlibrary.Utils;
import com.calnelio.tee.agentlibrary.Validatable;

/**
 * Class which will hold the request from SP PA to TSM
 */
public class SpPaRequest implements Validatable {
    /**
     * Type of the request
     */
    public final Type reqType;
    /**
     * serviceID and sir stay null until set. Set them before calling getServiceIDValue or
     * getSessionId, which unbox the values.
     */
    public Integer serviceID;
    public String serviceVersion;

    public Long sir;

    /**
     * Defaults to TRUSTONIC_TEE. There is no setter, so another type requires assigning the public
     * field.
     */
    public Utils.TEE_TYPE teeType = Utils.TEE_TYPE.TRUSTONIC_TEE;

    /**
     * Object holding TSM response
     */
    public TsmResponse tsmResponse;

    /**
     * SpPaRequest constructor
     * @param type type of the request
     */
    public SpPaRequest (Type type) {
        this.reqType = type;
        // Every request starts with an empty TsmResponse, so a fresh instance with a non-null type
        // passes validate until setTsmResponse(null) is called.
        this.tsmResponse = new TsmResponse();
    }

    /**
     * Returns serviceID
     *
     * @return the serviceID
     */
    public Integer getServiceID () {
        return serviceID;
    }

    /**
     * gets TEE type
     *
     * @return the TEE type
     */
    public Utils.TEE_TYPE getTeeType() {
        return teeType;
    }

    /**
     * Returns request type
     *
     * @return the reqType
     */
    public Type getReqType() {
        return reqType;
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
     * Returns sessionId
     *
     * @return the sir
     */
    public long getSessionId () {
        return sir;
    }

    /**
     * Returns tsm response
     *
     * @return the tsmResponse
     */
    public TsmResponse getTsmResponse() {
        return tsmResponse;
    }

    @Override
    public void validate() throws TeeException {
        // Only the type and the response are required. Continue requests carry only a session id
        // and the other requests only a service id, so neither is checked here.
        if (reqType == null) {
            throw new TeeException("SpPaRequest type can not be null", 5108);
        }
        if (tsmResponse == null) {
            throw new TeeException("TsmResponse can not be null", 5108);
        }
        tsmResponse.validate();
    }

    /*
     * getters and setters
     */

    /**
     * @param i the service id
     */
    public void setServiceID (int i) {
        this.serviceID = i;
    }

    /**
     * @param sessionId the sir to set
     */
    public void setSessionId (long sessionId) {
        this.sir = sessionId;
    }

    /**
     * @param serviceVersion the version
     */
    public void setServiceVersion (String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    /**
     * @param serviceID service id
     */
    public void setServiceIDValue (int serviceID) {
        // Writes the same field as setServiceID; either may be used.
        this.serviceID = serviceID;
    }

    /**
     * @return the service id as a primitive value
     */
    public int getServiceIDValue () {
        return serviceID;
    }

    /**
     * @param tsmResponse the tsm response to set
     */
    public void setTsmResponse (TsmResponse tsmResponse) {
        this.tsmResponse = tsmResponse;

    }

    /**
     * List of possible request type values for SpPaRequest
     */
    public enum Type {
        CONTINUE,
        ENROLLMENT,
        UNENROLLMENT,
        UPDATE
    }
}
