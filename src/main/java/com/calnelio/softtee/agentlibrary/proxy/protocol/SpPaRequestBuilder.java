/*
 * Builds the four kinds of SpPaRequest sent to the server, each with a fresh TsmResponse replacing
 * the one the SpPaRequest constructor made. CONTINUE requests carry the sir and a TSM response
 * code, optionally with CMP results. ENROLLMENT, UNENROLLMENT and UPDATE requests carry a service
 * id and a DeviceInfo, and UPDATE also carries the service version currently cached in Utils.
 */
package com.calnelio.softtee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.CmpResponse;
import com.calnelio.tee.agentlibrary.Utils;

import java.util.List;

public final class SpPaRequestBuilder {

    /**
     * Create Continue request with data part input, and return it as a SpPaRequest
     * 
     * @param sir Long
     * @param tsmRsp int
     * @return SpPaRequest
     */
    public static SpPaRequest createContinueRequest(long sir, int tsmRsp){
        SpPaRequest spPaReq = new SpPaRequest(SpPaRequest.Type.CONTINUE);
        spPaReq.setSir(sir);
        TsmResponse tsmResponse = new TsmResponse();
        tsmResponse.setTsmRsp(tsmRsp);
        spPaReq.setTsmResponse(tsmResponse);

        return spPaReq;
    }

    /**
     * @param serviceId
     * @param deviceInfo
     * @return SpPaRequest
     */
    public static SpPaRequest createUnenrollmentRequest(int serviceId, 
            DeviceInfo deviceInfo){
        SpPaRequest spPaReq = new SpPaRequest(SpPaRequest.Type.UNENROLLMENT);
        spPaReq.setServiceIdValue(serviceId);
        TsmResponse tsmResponse = new TsmResponse();
        tsmResponse.setDeviceInfo(deviceInfo);
        spPaReq.setTsmResponse(tsmResponse);

        return spPaReq;
    }

    /**
     * Matches the unenrollment request but is typed ENROLLMENT, with the consent bytes attached
     * only when non-null; a null consent leaves the field null.
     */
    public static SpPaRequest createEnrollmentRequest(int serviceId, 
            DeviceInfo deviceInfo, byte[] authConsent) {
        SpPaRequest spPaReq = new SpPaRequest(SpPaRequest.Type.ENROLLMENT);
        spPaReq.setServiceIdValue(serviceId);
        TsmResponse tsmResponse = new TsmResponse();
        tsmResponse.setDeviceInfo(deviceInfo);
        if (authConsent != null) {
            tsmResponse.setAuthorizationConsent(authConsent);
        }
        spPaReq.setTsmResponse(tsmResponse);

        return spPaReq;
    }

    /**
     * @param serviceId
     * @param deviceInfo
     * @return SpPaRequest
     */
    public static SpPaRequest createUpdateRequest(int serviceId, 
            DeviceInfo deviceInfo, byte[] authConsent){
        SpPaRequest spPaReq = new SpPaRequest(SpPaRequest.Type.UPDATE);
        spPaReq.setServiceIdValue(serviceId);
        // The cached version is read at build time, so a version stored or cleared by
        // TsmCommandProcessor.executeCommand shows up in the next update request.
        spPaReq.setServiceVersion(Utils.getServiceVersion());
        TsmResponse tsmResponse = new TsmResponse();
        tsmResponse.setDeviceInfo(deviceInfo);
        if (authConsent != null) {
            tsmResponse.setAuthorizationConsent(authConsent);
        }
        spPaReq.setTsmResponse(tsmResponse);

        return spPaReq;
    }

    /**
     * @param sir
     * @param cmpResps
     * @param tsmRsp
     * @return SpPaRequest
     */
    public static SpPaRequest createCmpContinueRequest(long sir, 
            List<CmpResponse> cmpResps, int tsmRsp){
        SpPaRequest spPaReq = new SpPaRequest(SpPaRequest.Type.CONTINUE);
        spPaReq.setSir(sir);
        TsmResponse tsmResponse = new TsmResponse();
        // The code decides validation: TsmResponse.validate rejects negative codes and checks the
        // CMP responses only when the code is 0.
        tsmResponse.setTsmRsp(tsmRsp);
        tsmResponse.setCmpRsps(cmpResps);
        spPaReq.setTsmResponse(tsmResponse);

        return spPaReq;
    }

    /**
     * Plain int codes, one per request type plus NONE; being static final, they are read through
     * the class name without any instance of this inner class.
     */
    public class RequestCode{
        public final static int NONE = 0;
        public final static int ENROLLMENT_CODE = 3001;
        public final static int UNENROLLMENT_CODE = 3002;
        public final static int UPDATE_CODE = 3003;
        public final static int CONTINUE_CODE = 3004;
    }

}
