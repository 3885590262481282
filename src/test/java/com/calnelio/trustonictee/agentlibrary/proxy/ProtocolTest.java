package com.calnelio.trustonictee.agentlibrary.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.tee.agentlibrary.http.HttpResponse;
import com.calnelio.tee.agentlibrary.http.PinningTrustManager;
import com.calnelio.tee.agentlibrary.util.JsonException;
import com.calnelio.tee.agentlibrary.util.JsonUtils;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.DeviceInfo;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.SpPaRequestFactory;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.SpPaResponse;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.TsmRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/** The TSM exchange on the wire: JSON encoding, response checks and the TLS pinning decisions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProtocolTest {

    private static final String SELF_SIGNED = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBRTCB7KADAgECAgkAmysDH2gJAPIwCgYIKoZIzj0EAwIwFjEUMBIGA1UEAxML\n"
            + "dHNtLmludmFsaWQwIBcNMjYxMjE3MTIyMjAwWhgPMjEyNjExMjMxMjIyMDBaMBYx\n"
            + "FDASBgNVBAMTC3RzbS5pbnZhbGlkMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE\n"
            + "1ZJAMNy/CROkjqmxH5KmwpD2MwoLSx6HxJLrFVrtnTXD5+rDmv4l9G0yCsb4HHx3\n"
            + "8GBwA68JVDFkicDkE4hRAqMhMB8wHQYDVR0OBBYEFPx7V3V7WciPHDiXy58SaSW+\n"
            + "iTOAMAoGCCqGSM49BAMCA0gAMEUCIQC5p1nBsNntGN/LuhyoawrwetO90yvkNcis\n"
            + "ZIskSVKQCQIgc35UPZ/3zkPlDMK1G2TuXhMbTJixK/sM64tuZi3mAkk=\n"
            + "-----END CERTIFICATE-----\n";

    @Test
    public void requestIsEncodedWithBase64BytesEnumNamesAndNoNulls() throws Exception {
        DeviceInfo device = new DeviceInfo();
        device.setSuid(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15});
        JsonObject json = JsonParser.parseString(JsonUtils.toJson(
                SpPaRequestFactory.createEnrollmentRequest(5, device, new byte[]{1, 2, 3}))).getAsJsonObject();

        assertEquals("ENROLLMENT", json.get("reqType").getAsString());
        assertEquals("TRUSTONIC_TEE", json.get("teeType").getAsString());
        assertEquals(5, json.get("serviceID").getAsInt());
        assertFalse(json.has("sir"));
        JsonObject tsmResponse = json.getAsJsonObject("tsmResponse");
        assertEquals("AQID", tsmResponse.get("authConsent").getAsString());
        assertEquals("000102030405060708090A0B0C0D0E0F",
                tsmResponse.getAsJsonObject("deviceInfo").get("suid").getAsString().toUpperCase());
    }

    @Test
    public void responseIsParsedAndValidated() throws Exception {
        SpPaResponse response = JsonUtils.fromJson("{\"status\":0,\"sir\":7,\"serviceVersion\":\"3\","
                + "\"tsmRequest\":{\"tsmCmd\":\"CMP_CMD\",\"spID\":1,\"nextRetry\":0,"
                + "\"cmpCmds\":[{\"id\":4,\"ignoreError\":false,\"content\":\"AAECAw==\"}]}}", SpPaResponse.class);
        response.validate();
        assertEquals(7, response.getSir());
        assertEquals(TsmRequest.TsmCommand.CMP_CMD, response.getTsmRequest().getTsmCmd());
        assertArrayEquals(new byte[]{0, 1, 2, 3}, response.getTsmRequest().getCmpCmds().get(0).getContent());

        assertInvalid("{\"status\":0,\"sir\":7,\"tsmRequest\":{\"tsmCmd\":\"CMP_CMD\"}}");
        assertInvalid("{\"status\":-1,\"sir\":7,\"tsmRequest\":{\"tsmCmd\":\"FINISHED\"}}");
        assertInvalid("{\"status\":0,\"sir\":7}");
        assertInvalid("{\"status\":0,\"sir\":7,\"tsmRequest\":{\"tsmCmd\":\"BINARY\",\"binaries\":"
                + "[{\"type\":\"TRUSTLET_BINARY\",\"uuid\":\"0102\",\"data\":\"AA==\"}]}}");

        try {
            JsonUtils.fromJson("{\"status\":0,\"tsmRequest\":{\"cmpCmds\":[{\"content\":\"not base64!\"}]}}",
                    SpPaResponse.class);
            fail("bad Base64 must be refused");
        } catch (JsonException e) {
            assertEquals(JsonException.ERROR_PARSE, e.getErrorCode());
        }
    }

    private static void assertInvalid(String json) throws JsonException {
        try {
            JsonUtils.fromJson(json, SpPaResponse.class).validate();
            fail("must be refused: " + json);
        } catch (TeeException e) {
            assertEquals(5108, e.getErrorCode());
        }
    }

    @Test
    public void responseHeadersAreCheckedInOrder() throws Exception {
        assertRefused(null, 5006);
        assertRefused(response(404, "tee-remote-admin/1.0", "application/json"), 5003);
        assertRefused(response(200, "tee-remote-admin/2.0", "application/json"), 5004);
        assertRefused(response(500, null, "application/json"), 5004);
        assertRefused(response(200, "tee-remote-admin/1.0", "application/json; charset=utf-8"), 5005);
        SpPaConnection.validateResponse(response(200, "tee-remote-admin/1.0", "application/json"));
    }

    private static HttpResponse response(int status, String protocol, String contentType) {
        Map<String, String> headers = new HashMap<>();
        if (protocol != null) {
            headers.put("X-Admin-Protocol", protocol);
        }
        headers.put("Content-Type", contentType);
        return new HttpResponse(headers, "{}".getBytes(StandardCharsets.UTF_8), status, "");
    }

    private static void assertRefused(HttpResponse response, int code) {
        try {
            SpPaConnection.validateResponse(response);
            fail("must be refused with " + code);
        } catch (TeeException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void pinningRefusesMissingAndUntrustedChainsBeforeThePins() throws Exception {
        PinningTrustManager pinning = new PinningTrustManager(null);
        X509Certificate selfSigned = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(SELF_SIGNED.getBytes(StandardCharsets.US_ASCII)));

        for (X509Certificate[] chain : new X509Certificate[][]{null, {}}) {
            try {
                pinning.checkServerTrusted(chain, "ECDHE_ECDSA");
                fail("an empty chain must be refused");
            } catch (CertificateException e) {
                assertTrue(e.getMessage().startsWith("checkServerTrusted"));
            }
        }
        try {
            pinning.checkServerTrusted(new X509Certificate[]{selfSigned}, "ECDHE_ECDSA");
            fail("a chain the platform does not trust must be refused");
        } catch (CertificateException e) {
            // the platform's refusal, kept as the cause; the pins are not consulted
            assertTrue(e.getCause() instanceof CertificateException);
        }
    }
}
