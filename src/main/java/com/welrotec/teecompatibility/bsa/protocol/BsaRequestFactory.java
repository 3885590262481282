/*
 * Builds the two kinds of BsaRequest. createContinueRequest makes a CONTINUE request whose
 * KpsResponse carries the given result code. createBootstrapRequest makes a BOOTSTRAP_REQ with a
 * KpsResponse left at code 0 and fills its encrypted and MAC parameters from BootstrapManager for
 * the device's TEE id. ResultCodes lists the numeric result values.
 */
package com.welrotec.teecompatibility.bsa.protocol;

import com.welrotec.teecompatibility.bsa.BsaException;
import com.welrotec.teecompatibility.bsa.protocol.bootstrap.BootstrapManager;
import com.welrotec.teecompatibility.bsa.protocol.bootstrap.BootstrapRequest;

import java.security.GeneralSecurityException;

/**
 * Builds the requests sent to the bootstrap server.
 */
public final class BsaRequestFactory {

    public static BsaRequest createContinueRequest(final long sessionId,
            final int internalRet) {
        final BsaRequest resp = new BsaRequest(BsaRequest.Type.CONTINUE);

        final KpsResponse tsmResponse = new KpsResponse();
        // A negative internalRet makes validate fail with 5108 when the request is sent.
        tsmResponse.setKpsRsp(internalRet);
        resp.setKpsResponse(tsmResponse);

        return resp;
    }

    /**
     * Creates the BsaRequest
     * 
     * @throws BsaException in case of error
     */
    public static BsaRequest createBootstrapRequest(final int internalRet,
            final DeviceInfo deviceInfo2) throws BsaException {
        BsaRequest resp = new BsaRequest(BsaRequest.Type.BOOTSTRAP_REQ);

        // Left at the default code 0.
        KpsResponse tsmResponse = new KpsResponse();
        resp.setKpsResponse(tsmResponse);

        try {
            final BootstrapRequest request = BootstrapManager.getInstance()
                    .requestBootstrap(deviceInfo2.getTeeId());
            resp.setReqParamEnc(request.getEnc());
            resp.setReqParamMac(request.getMac());
        } catch (GeneralSecurityException exception) {
            // 5105 is the code sendRequest also uses when a JSON request cannot be created.
            throw new BsaException("Error creating secure bootstrap request", 5105, exception);
        }

        return resp;
    }

    public class ResultCodes {
        public static final int RESULT_0 = 0;
        public static final int RESULT_3001 = 3001;
        public static final int RESULT_3002 = 3002;
        public static final int RESULT_3003 = 3003;
        public static final int RESULT_3004 = 3004;
    }

}
