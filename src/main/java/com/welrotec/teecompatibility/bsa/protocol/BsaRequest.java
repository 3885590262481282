/*
 * Request body the agent sends to the bootstrap server: a request type, a KpsResponse carrying a
 * result code, and optional encrypted and MAC parameter bytes. sendRequest validates it before
 * serializing it to JSON.
 */
package com.welrotec.teecompatibility.bsa.protocol;

import com.welrotec.teecompatibility.bsa.BsaException;

/**
 * Represents a bootstrap service request that is sent by the bootstrap agent to the bootstrap server
 * 
 */
public class BsaRequest implements Validatable {

    public enum Type {
        CONTINUE, BOOTSTRAP_REQ
    };

    public final Type reqType;
    /**
     * Starts as a KpsResponse with code 0, so validate passes unless setKpsResponse replaces it
     * with null or a negative code.
     */
    public KpsResponse kpsResponse = new KpsResponse();
    public byte[] reqParamEnc;
    public byte[] reqParamMac;

    public BsaRequest(final Type type) {
        this.reqType = type;
    }

    public byte[] getReqParamEnc() {
        return reqParamEnc;
    }

    public byte[] getReqParamMac() {
        return reqParamMac;
    }

    public void setReqParamEnc(byte[] reqParamEnc) {
        this.reqParamEnc = reqParamEnc;
    }

    public void setReqParamMac(byte[] reqParamMac) {
        this.reqParamMac = reqParamMac;
    }

    @Override
    public void validate() throws BsaException {
        // reqParamEnc and reqParamMac are not checked; a CONTINUE request leaves both null and
        // still passes.
        if (reqType == null) {
            throw new BsaException("BsaRequest type can not be null", 5108);
        }
        if (kpsResponse == null) {
            throw new BsaException("KpsResponse can not be null", 5108);
        }

        this.kpsResponse.validate();
    }

    public Type getReqType() {
        return reqType;
    }

    public void setKpsResponse(KpsResponse kpsResponse) {
        this.kpsResponse = kpsResponse;
    }

    public KpsResponse getKpsResponse() {
        return kpsResponse;
    }

}
