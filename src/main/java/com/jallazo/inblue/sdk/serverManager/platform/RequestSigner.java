/*
 * Builds an Authorization header value for an OkHttp request by canonicalizing the request,
 * hashing it and having the CredentialsManager sign the result. signRequest drives the path: it
 * builds a scope from the access id and the X-Inblue-Date header, and normalizes the headers. It
 * then hashes a canonical request made of the method, path, sorted query, headers, signed header
 * names and body hash, wraps that hash in a four-line string to sign, and signs it. Each stage
 * stores its output in the public fields, so the getters return values from the latest signRequest
 * call and a later call overwrites them.
 */
package com.jallazo.inblue.sdk.serverManager.platform;

import com.jallazo.inblue.sdk.virtualkeymanager.CredentialsManager;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.Headers;
import okhttp3.Request;

import okio.Buffer;

public class RequestSigner {
    public final String logTag = "Inblue.WSAuthentication";

    public String method;
    public String canonicalUri;
    public String canonicalQuery;
    public String canonicalHeaders;
    public String signedHeaders;
    /**
     * Holds the raw body text from readPayload, not a hash; the SHA-256 hex of that text is what
     * enters the canonical request.
     */
    public String payloadHash;
    public String canonicalRequest;
    public String algorithm = "INBLUE-HMAC-SHA256";
    /**
     * Set by signRequest from X-Inblue-Date; shortDate is its first eight characters and is what
     * signStringToSign passes to the credentials manager.
     */
    public String shortDate = "";
    public String requestDate = "";
    public String hashedCanonicalRequest = "";
    public String stringToSign = "";
    public String signature = "";

    public CredentialsManager credentialsManager;

    public RequestSigner(CredentialsManager credentialsManager){
        this.credentialsManager = credentialsManager;
    }


    public String getPayloadHash() {
        return payloadHash;
    }

    /**
     * Replaces the one character at position with "%" plus hexValue, so the string grows by
     * hexValue.length().
     */
    private String percentEncodeAt(String str, int position, String hexValue) {
        StringBuilder strBuilder = new StringBuilder(str);
        strBuilder.deleteCharAt(position);
        strBuilder.insert(position, "%" + hexValue);

        return strBuilder.toString();
    }

    /**
     * Writes each UTF-8 byte as two upper-case hex digits joined by "%" with no leading one, so a
     * space gives "20"; the & 0xFF stops bytes above 0x7F from sign-extending.
     */
    private String utf8Hex(char chr) {
        StringBuilder hex = new StringBuilder();
        for (byte b : String.valueOf(chr).getBytes(Charset.forName("UTF-8"))) {
            hex.append(hex.length() > 0 ? "%" : "").append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Joins algorithm, requestDate, scope and the hash with newlines and adds no trailing newline;
     * requestDate must already be set by signRequest.
     */
    private String buildStringToSign(String hashedCanonicalString, String scope) throws IOException {
        LogManager.i(logTag, "getStringToSign()");
        StringBuilder stringToSignBuilder = new StringBuilder();
        stringToSignBuilder.append(this.algorithm).append("\n");
        stringToSignBuilder.append(this.requestDate).append("\n");
        stringToSignBuilder.append(scope).append("\n");
        stringToSignBuilder.append(hashedCanonicalString);
        LogManager.i(logTag, "String To Sign: " + stringToSignBuilder.toString());
        return stringToSignBuilder.toString();
    }

    private String sha256Hex(String str) throws UnsupportedEncodingException {
        LogManager.i(logTag, "getHashedString()");
        MessageDigest digester = null;
        try {
            digester = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        digester.update(str.getBytes("UTF-8"));
        byte[] hash = digester.digest();
        // BigInteger(1, ...) reads the digest as a positive number and %064x pads leading zeros,
        // so a 32-byte digest always gives 64 hex digits.
        String hexHash = String.format("%064x", new BigInteger(1, hash));
        hexHash = hexHash.toLowerCase();

        return hexHash;
    }

    /**
     * Handles spaces only: it removes leading ones, collapses inner runs to one, then drops any
     * trailing space, so "  a   b " becomes "a b".
     */
    private String trimHeaderValue(String headerValue) {
        headerValue = headerValue.replaceFirst("^[ ]*", "");
        headerValue = headerValue.replaceAll("[ ]+", " ");
        headerValue = headerValue.replaceFirst("[ ]+$", "");

        return headerValue;
    }

    /**
     * Rebuilds the headers with lower-cased names in sorted TreeSet order. headers.get matches
     * names without regard to case and returns the last value, so a repeated name ends up as a
     * single header.
     */
    private Request normalizeHeaders(Request request) {
        Set<String> orderedNames = new TreeSet<>();
        Headers.Builder orderedHeadersBuilder = new Headers.Builder();
        Headers headers = request.headers();

        for (String headerName : headers.names()) {
            orderedNames.add(headerName.toLowerCase());
        }

        for (String headerName : orderedNames) {
            orderedHeadersBuilder.add(headerName, headers.get(headerName));
        }

        return request.newBuilder().headers(orderedHeadersBuilder.build()).build();
    }

    /**
     * Keeps A-Z, a-z, 0-9 and "-_.~", and replaces every other character with %XX in upper-case
     * hex for each of its UTF-8 bytes.
     */
    private String uriEncode(String str) {
        String modifiedStr = str;

        // position in modifiedStr, which grows by two for every encoded character and by three
        // more for each further UTF-8 byte of it
        int percentCount = 0;

        for (int i = 0; i < str.length(); i++) {
            Character chr = str.charAt(i);

            // Trace for "a b": 'a' moves percentCount to 1; the space at index 1 becomes "%20",
            // and percentCount grows by 2 and then 1 to reach 4, the index where 'b' now sits in
            // "a%20b".
            if (!((chr >= '0' && chr <= '9') || (chr >= 'a' && chr <= 'z') || (chr >= 'A' && chr <= 'Z')
                    || (chr == '-' || chr == '_' || chr == '.' || chr == '~'))) {

                String hexValue = utf8Hex(chr);
                modifiedStr = percentEncodeAt(modifiedStr, percentCount, hexValue);

                percentCount += hexValue.length();
            }

            percentCount += 1;
        }

        return modifiedStr;
    }



    /**
     * Must receive the normalized request so that the header lines and signed names come out
     * sorted and lower-cased. Sets the public fields on the way and returns the SHA-256 hex of the
     * six newline-joined parts.
     */
    private String hashCanonicalRequest(Request request) throws IOException {
        LogManager.i(logTag, "getHashedCanonicalRequest()");
        method = request.method();
        canonicalUri = getCanonicalUri(request);
        canonicalQuery = getCanonicalQuery(request);
        canonicalHeaders = getCanonicalHeaders(request);
        signedHeaders = getSignedHeaders(request);
        payloadHash = readPayload(request);
        String hashedPayload = sha256Hex(payloadHash);

        StringBuilder stringBuilder = new StringBuilder();
        // canonicalHeaders already ends with a newline, so an empty line comes before the signed
        // header names.
        stringBuilder.append(method).append("\n")
                .append(canonicalUri).append("\n")
                .append(canonicalQuery).append("\n")
                .append(canonicalHeaders).append("\n")
                .append(signedHeaders).append("\n")
                .append(hashedPayload);

        canonicalRequest = stringBuilder.toString();
        LogManager.i(logTag, "Canonical Header: \n" + canonicalRequest);
        return sha256Hex(canonicalRequest);
    }

    private String getCanonicalUri(Request request) throws IOException {
        LogManager.i(logTag, "getCanonicalURIStringFromRequest()");
        URI url = request.url().uri();
        return url.getPath();
    }

    private String getCanonicalQuery(Request request) throws IOException {
        LogManager.i(logTag, "getCanonicalQueryStringFromRequest()");

        String queryString = "";
        Set<String> queryNames = request.url().queryParameterNames();

        // Names are sorted and each contributes only its first value, so "?b=2&a=1" gives
        // "a=1&b=2" and a repeated name yields one pair.
        if (queryNames.size() > 0) {
            Set<String> orderedNames = new TreeSet<>();

            for (String queryName : queryNames) {
                orderedNames.add(queryName);
            }

            for (String queryName : orderedNames) {
                queryString += uriEncode(queryName) + "=";
                queryString += uriEncode(request.url().queryParameter(queryName)) + "&";
            }

            if (queryString.length() > 0) {
                queryString = queryString.substring(0, queryString.length() - 1);
            }
        }

        return queryString;
    }

    private String getCanonicalHeaders(Request request) throws IOException {
        LogManager.i(logTag, "getCanonicalHeadersFromRequest()");

        String headersString = "";
        Headers headers = request.headers();
        int nConcat = headers.size();

        for (int i = 0; i < nConcat; i++) {
            // Authorization is skipped here and in getSignedHeaders, so both lists cover the same
            // headers in the same order.
            if (!headers.name(i).equalsIgnoreCase("Authorization")) {
                headersString += headers.name(i).toLowerCase() + ":";
                headersString += trimHeaderValue(headers.value(i)) + "\n";
            }
        }

        return headersString;
    }

    private String getSignedHeaders(Request request) {
        LogManager.i(logTag, "getSignedHeadersFromRequest()");

        String headersString = "";
        Headers headers = request.headers();
        int nConcat = headers.size();

        for (int i = 0; i < nConcat; i++) {
            if (!headers.name(i).equalsIgnoreCase("Authorization")) {
                headersString += headers.name(i).toLowerCase() + ";";
            }
        }

        // Drops the trailing ";", so the headers content-type and host give "content-type;host".
        if (headersString.length() > 0) {
            headersString = headersString.substring(0, headersString.length() - 1);
        }

        return headersString;
    }

    public String getCanonicalRequest() {
        return canonicalRequest;
    }

    /**
     * Uses the shortDate left by the last signRequest, which is still "" if signRequest has not
     * run.
     */
    public String signStringToSign(String stringToSign) {
        LogManager.i(logTag, "getSignedStringFromCredentialsManager()");
        return credentialsManager.signStringForPlatformRequest(shortDate, stringToSign);
    }

    public String signRequest(Request request) throws IOException {
        LogManager.i(logTag, "handleRequest()");
        byte[] wsVK_ID;
        String user_id;
        // The first 16 bytes of the access id become a UUID string followed by 32 zeros; with no
        // access id the user part is empty and the scope starts with "/".
        wsVK_ID = credentialsManager.getAccessId();

        if (wsVK_ID == null) {
            user_id = "";
        } else {
            user_id = Utils.getUuidFromByteArray(Arrays.copyOfRange(wsVK_ID, 0, 16));
            user_id = user_id + "00000000000000000000000000000000";
        }

        // The request must carry X-Inblue-Date with at least eight characters, or the substring
        // below throws.
        this.requestDate = request.headers().get("X-Inblue-Date");

        this.shortDate = this.requestDate.substring(0, 8);
        StringBuilder builder = new StringBuilder();
        builder.append(user_id).append("/")
                .append(this.shortDate).append("/")
                .append("smartphone").append("/")
                .append("request");
         String scope = builder.toString();
         // requestDate and shortDate must be set before the string is built and signed, and
         // hashCanonicalRequest must set signedHeaders before the header value below.
         Request orderRequest = normalizeHeaders(request);
         this.hashedCanonicalRequest = hashCanonicalRequest(orderRequest );
         this.stringToSign = buildStringToSign(this.hashedCanonicalRequest, scope);
         this.signature = signStringToSign(this.stringToSign);

         StringBuilder sb = new StringBuilder();
         // Gives "INBLUE-HMAC-SHA256 Credential=<scope>, SignedHeaders=<names>,
         // Signature=<signature>".
         sb.append(this.algorithm).append(" Credential=").append(scope).append(", SignedHeaders=").append(this.signedHeaders).append(", Signature=").append(this.signature);

         String authorization = sb.toString();
         LogManager.i(logTag, "handleRequest() result computed");

         return authorization;
    }

    public String getHashedCanonicalRequest() {
        return this.hashedCanonicalRequest;
    }

    /**
     * Copies the body into an okio Buffer and reads it with the platform default charset. With no
     * body, request.body() is null and the NullPointerException is caught, so the payload stays
     * "", as it does on an IOException.
     */
    public String readPayload(Request request) throws IOException {
        LogManager.i(logTag, "getPayloadFromRequest()");
        String payload = "";

        try {
            final Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            payload = buffer.clone().readString(Charset.defaultCharset());
        } catch (IOException | NullPointerException e) {
            //do nothing...
        }

        return payload;
    }

    public String getSignature() {
        return this.signature;
    }

    public String getStringToSign() {
        return this.stringToSign;
    }

}
