package com.jallazo.inblue.sdk.serverManager.platform;

import static org.junit.Assert.assertEquals;

import com.jallazo.inblue.sdk.virtualkeymanager.CredentialsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The INBLUE-HMAC-SHA256 signature of a platform request: canonical request, string to sign, the
 * TA's signing call and the Authorization value.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RequestSignerTest {

    @Test
    public void signsTheCanonicalRequestWithTheTaKeyOfTheDay() throws Exception {
        List<Object> signed = new ArrayList<>();
        byte[] accessId = new byte[32];
        for (int i = 0; i < 32; i++) {
            accessId[i] = (byte) i;
        }
        CredentialsManager ta = (CredentialsManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CredentialsManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getAccessId")) {
                        return accessId;
                    }
                    signed.add(args[0]);
                    signed.add(args[1]);
                    return "5167";
                });
        Request request = new Request.Builder().url("http://platform.test/inblue/v1/x?b=2&a=1%20x")
                .header("X-Inblue-Date", "20240102T030405Z").header("Content-Type", "application/json")
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"k\":1}")).build();
        RequestSigner signer = new RequestSigner(ta);

        String authorization = signer.signRequest(request);

        String scope = "00010203-0405-0607-0809-0a0b0c0d0e0f00000000000000000000000000000000/20240102/smartphone/request";
        String canonical = "POST\n/inblue/v1/x\na=1%20x&b=2\ncontent-type:application/json\n"
                + "x-inblue-date:20240102T030405Z\n\ncontent-type;x-inblue-date\n" + sha256("{\"k\":1}");
        assertEquals(canonical, signer.getCanonicalRequest());
        assertEquals("20240102", signed.get(0));
        assertEquals("INBLUE-HMAC-SHA256\n20240102T030405Z\n" + scope + "\n" + sha256(canonical), signed.get(1));
        assertEquals("INBLUE-HMAC-SHA256 Credential=" + scope + ", SignedHeaders=content-type;x-inblue-date, Signature=5167",
                authorization);
    }

    private static String sha256(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new BigInteger(1, hash));
    }
}
