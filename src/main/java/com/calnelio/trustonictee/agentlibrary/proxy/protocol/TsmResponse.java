package com.calnelio.trustonictee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.CmpResponse;
import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.tee.agentlibrary.Validatable;

import java.util.List;

/**
 * Class which will hold the response from TSM to Agent
 */
public class TsmResponse implements Validatable {
    /**
     * success error code
     */
    public static final int SUCCESS_CODE = 0;
    /**
     * the SP structure
     */
    public SpStructure spStructure;
    /**
     * a list of CMP responses
     */
    public List<CmpResponse> cmpRsps;

    /**
     * Authorization consent, stored as a copy by setAuthorizationConsent. The getter returns the
     * stored array itself.
     */
    public byte[] authConsent;
    /**
     * The response code
     */
    public int tsmRsp;
    /**
     * DeviceInfo object
     */
    public DeviceInfo deviceInfo;

    /**
     * TsmResponse constructor
     */
    public TsmResponse() {
        super();
    }

    /**
     * Returns authConsent
     *
     * @return the authConsent
     */
    public byte[] getAuthorizationConsent() {
        return authConsent;
    }

    /**
     * Returns command responses
     *
     * @return the cmpRsps
     */
    public List<CmpResponse> getCmpRsps() {
        return cmpRsps;
    }

    /**
     * Returns deviceInfo object
     *
     * @return the deviceInfo
     */
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Returns spStructure
     *
     * @return the spStructure
     */
    public SpStructure getSpStructure() {
        return spStructure;
    }

    /**
     * Returns tsm response value
     *
     * @return the tsmRsp
     */
    public int getTsmRsp() {
        return tsmRsp;
    }

    /**
     * @param authorizationConsent the authorizationConsent to set
     */
    public void setAuthorizationConsent(byte[] authorizationConsent) {
        if (authorizationConsent != null) {
            // The copy keeps later edits to the caller's array from changing what is sent. A null
            // argument leaves any previous value in place.
            this.authConsent = new byte[authorizationConsent.length];
            System.arraycopy(authorizationConsent, 0, this.authConsent,
                    0, authorizationConsent.length);
        }
    }

    /**
     * @param cmpRsps the command response to set
     */
    public void setCmpRsps(List<CmpResponse> cmpRsps) {
        this.cmpRsps = cmpRsps;
    }

    /**
     * @param deviceInfo the device info to set
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * @param spStructure the SpStructure to set
     */
    public void setSpStructure(SpStructure spStructure) {
        this.spStructure = spStructure;
    }

    /**
     * @param tsmRsp tsm response error code
     */
    public void setTsmRsp(int tsmRsp) {
        this.tsmRsp = tsmRsp;
    }

    @Override
    public void validate() throws TeeException {
        // Negative codes are rejected outright. Only SUCCESS_CODE (0) triggers nested validation.
        // A positive code is accepted with whatever payload is attached, even an invalid one.
        if (tsmRsp < 0) {
            throw new TeeException("Invalid Tsm response code", 5108);
        }
        if (tsmRsp == SUCCESS_CODE) {
            // Each part is optional and only the parts present are validated, so an empty response
            // passes.
            if (spStructure != null) {
                spStructure.validate();
            }
            if (deviceInfo != null) {
                deviceInfo.validate();
            }
            if (cmpRsps != null) {
                for (CmpResponse cmpRsp : cmpRsps) {
                    cmpRsp.validate();
                }
            }
        }
    }

}
