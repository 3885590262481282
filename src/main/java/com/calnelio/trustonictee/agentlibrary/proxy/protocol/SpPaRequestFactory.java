package com.calnelio.trustonictee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.CmpResponse;
import com.calnelio.tee.agentlibrary.Utils;

import java.util.List;

/**
 * Class used to create the various requests to TSM
 */
public final class SpPaRequestFactory {

    /**
     * Creates an enrolment request
     * @param serviceID service provider ID
     * @param di device info
     * @param authorizationConsent authorisation consent
     * @return enrolment request
     */
    public static SpPaRequest createEnrollmentRequest(
            int serviceID,
            DeviceInfo di,
            byte[] authorizationConsent) {
        // Enrollment carries only the service id and the device info. No service version or
        // session id is set, so sir stays null.
        SpPaRequest req = new SpPaRequest(SpPaRequest.Type.ENROLLMENT);
        req.setServiceIDValue(serviceID);
        TsmResponse tsmRsp = new TsmResponse();
        tsmRsp.setDeviceInfo(di);
        // A null consent leaves authConsent null. A non-null one is copied by
        // setAuthorizationConsent, so later changes to the caller's array don't reach the request.
        if (authorizationConsent != null) {
            tsmRsp.setAuthorizationConsent(authorizationConsent);
        }
        // Replaces the empty TsmResponse that the SpPaRequest constructor created.
        req.setTsmResponse(tsmRsp);
        return req;
    }

    /**
     * Creates an update request
     * @param serviceID service provider ID
     * @param di device info
     * @param authorizationConsent authorisation consent
     * @return update request
     */
    public static SpPaRequest createUpdateRequest(
            int serviceID,
            DeviceInfo di,
            byte[] authorizationConsent) {
        SpPaRequest req = new SpPaRequest(SpPaRequest.Type.UPDATE);
        req.setServiceIDValue(serviceID);

        // Only update requests carry the service version, read from Utils when the request is
        // built.
        String serviceVersion = Utils.getServiceVersion();

        req.setServiceVersion(serviceVersion);

        TsmResponse tsmRsp = new TsmResponse();
        tsmRsp.setDeviceInfo(di);
        if (authorizationConsent != null) {
            tsmRsp.setAuthorizationConsent(authorizationConsent);
        }
        req.setTsmResponse(tsmRsp);
        return req;
    }

    /**
     * Creates a continue request after having received a SpStructure from SE
     * @param sessionId the session id of the session associated to the provided structure
     * @param spStructure the SpStructure to send to TSM
     * @param tsmRsp TSM response to be sent to TSM
     * @return the continue request to send to TSM
     */
    public static SpPaRequest createContinueRequest(
            long sessionId,
            SpStructure spStructure,
            int tsmRsp) {
        // Continue requests are keyed by session id only, and serviceID stays null. A tsmRsp of 0
        // (ErrorCodes.NO_ERROR) makes TsmResponse.validate also check the attached structure. A
        // positive code skips that check, and a negative one fails validation.
        SpPaRequest req = new SpPaRequest(SpPaRequest.Type.CONTINUE);
        req.setSessionId(sessionId);
        TsmResponse response = new TsmResponse();
        response.setTsmRsp(tsmRsp);
        response.setSpStructure(spStructure);
        req.setTsmResponse(response);
        return req;
    }

    /**
     * Creates a continue request after having sent a list of commands to SE
     * @param sessionId the session id of the session associated to the provided responses
     * @param cmpResponse the list of responses from SE
     * @param tsmRsp TSM response to be sent to TSM
     * @return the continue request to send to TSM
     */
    public static SpPaRequest createContinueRequest(
            long sessionId,
            List<CmpResponse> cmpResponse,
            int tsmRsp) {
        SpPaRequest req = new SpPaRequest(SpPaRequest.Type.CONTINUE);
        req.setSessionId(sessionId);
        TsmResponse response = new TsmResponse();
        response.setTsmRsp(tsmRsp);
        // The list is stored as given, not copied, so it must not be changed after this call.
        response.setCmpRsps(cmpResponse);
        req.setTsmResponse(response);
        return req;

    }

    /**
     * Create an unenrollment request
     * @param serviceID the service provider id
     * @param di the device information
     * @return the request to send
     */
    public static SpPaRequest createUnenrollmentRequest(
            int serviceID,
            DeviceInfo di) {
        // Unenrollment sends no authorization consent, unlike enrollment and update.
        SpPaRequest req = new SpPaRequest(SpPaRequest.Type.UNENROLLMENT);
        req.setServiceIDValue(serviceID);
        TsmResponse tsmRsp = new TsmResponse();
        tsmRsp.setDeviceInfo(di);
        req.setTsmResponse(tsmRsp);
        return req;
    }

    /**
     * Creates a continue request with an error code
     * @param sessionId the session id of the session associated to the provided responses
     * @param tsmRsp TSM response to be sent to TSM
     * @return the continue request to send to TSM
     */
    public static SpPaRequest createContinueRequest(
            long sessionId,
            int tsmRsp) {
        // No structure or command responses are attached, so only the session id and tsmRsp reach
        // the TSM.
        SpPaRequest req = new SpPaRequest(SpPaRequest.Type.CONTINUE);
        req.setSessionId(sessionId);
        TsmResponse response = new TsmResponse();
        response.setTsmRsp(tsmRsp);
        req.setTsmResponse(response);
        return req;

    }

    /**
     * list of common error codes
     */
    public class ErrorCodes {
        /**
         * no error
         */
        public static final int NO_ERROR = 0;
        /**
         * Positive codes pass TsmResponse.validate but skip its nested checks.
         */
        public static final int ERROR_CODE_3001 = 3001;
        public static final int ERROR_CODE_3002 = 3002;
        public static final int ERROR_CODE_3003 = 3003;
        public static final int ERROR_CODE_3004 = 3004;
    }
}
