package com.calnelio.softtee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.CmpResponse;
import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.tee.agentlibrary.Validatable;

import java.util.List;

public class TsmResponse implements Validatable {

    /**
     * Status code showing success.
     */
    public static final int SUCCESS_CODE = 0;

    public int tsmRsp;
    public DeviceInfo deviceInfo;
    public byte[] authConsent;
    public List<CmpResponse> cmpRsps;

    /**
     * @return the authorizationConsent
     */
    public byte[] getAuthorizationConsent() {
        return authConsent;
    }

    /**
     * @return the cmpRsps
     */
    public List<CmpResponse> getCmpRsps() {
        return cmpRsps;
    }

    /**
     * @return the deviceInfo
     */
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * @return the tsmRsp
     */
    public int getTsmRsp() {
        return tsmRsp;
    }

    /**
     * @param authConsent
     *            the authorizationConsent to set
     */
    public void setAuthorizationConsent(byte[] authConsent) {
        // A null argument is ignored, so any earlier consent is kept.
        if (authConsent != null) {
            this.authConsent = authConsent;
        }
    }

    /**
     * @param cmpRsps
     *            the cmpRsps to set
     */
    public void setCmpRsps(List<CmpResponse> cmpRsps) {
        this.cmpRsps = cmpRsps;
    }

    /**
     * @param deviceInfo
     *            the deviceInfo to set
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * @param tsmRsp
     *            the TSM response code to set
     */
    public void setTsmRsp(int tsmRsp) {
        this.tsmRsp = tsmRsp;
    }

    @Override
    public void validate() throws TeeException {
        // Negative codes fail. Device info and CMP responses are checked only when the code is 0,
        // so any positive code skips them. Null parts are allowed.
        if (tsmRsp < 0) {
            throw new TeeException("Invalid Tsm response code",
                    5108);
        }
        if (tsmRsp == SUCCESS_CODE) {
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
