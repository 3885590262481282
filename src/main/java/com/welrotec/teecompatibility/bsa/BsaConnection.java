/*
 * Runs one HTTP exchange with the bootstrap server and checks its answer. sendRequest validates
 * the BsaRequest, posts it as JSON to the endpoint's current URI with headers from buildHeaders,
 * rejects a bad status, protocol or content type through checkResponse, moves the endpoint to the
 * URI named in the X-Admin-Next-URI header with updateNextUri, then parses and validates the body
 * as a BsaResponse. The Endpoint is the state shared across calls: each reply rewrites its URI for
 * the next request. Library exceptions caught here become BsaException with codes in the 5000
 * range.
 */
package com.welrotec.teecompatibility.bsa;

import android.util.Log;

import com.welrotec.teecompatibility.bsa.protocol.BsaRequest;
import com.welrotec.teecompatibility.bsa.protocol.BsaResponse;
import com.welrotec.teecompatibility.teec.SoftTeeAdmin;
import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.http.HttpClient;
import com.calnelio.tee.agentlibrary.http.HttpException;
import com.calnelio.tee.agentlibrary.http.HttpResponse;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;
import com.calnelio.tee.agentlibrary.util.JsonException;
import com.calnelio.tee.agentlibrary.util.JsonUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends http requests to the bootstrap server and validates its answers.
 * 
 */
public final class BsaConnection {
    public static final String LOG_TAG = "BsaConnection";

    /**
     * Sends the request and returns the validated response, or throws BsaException. The endpoint
     * is changed as a side effect before the body is parsed, so a reply whose body then fails to
     * parse has still moved the endpoint.
     */
    public static BsaResponse sendRequest(final BsaRequest request, final Endpoint endpoint,
            final ClientInfo clientInfo)
            throws BsaException {
        try {
            // Checked before any network work, so an invalid request, such as one carrying a
            // negative KPS code, fails with 5108 without connecting.
            request.validate();
            final String nextUri = endpoint.getNextUri();
            if (DebugConfig.debugEnabled) {
                Log.i(LOG_TAG, new StringBuilder().append("Connecting to ").append(nextUri)
                        .toString());
            }
            // Checked after logging, so a null URI is logged as "null" first; it becomes null when
            // the previous reply carried no next-URI header.
            if (nextUri == null) {
                throw new BsaException("Next URL is null", 5002);
            }

            // Prepare request
            final String jsonRequest = JsonUtils.toJson(request);
            final HttpClient httpClient = new HttpClient();

            final Map<String, String> headers = buildHeaders(clientInfo);

            // Executing request
            final HttpResponse httpResponse = httpClient.send(nextUri, null,
                    jsonRequest.getBytes(), "POST", headers);

            // check response
            checkResponse(httpResponse);

            // update the next uri client side
            updateNextUri(endpoint, httpResponse);

            // Reading json response
            final InputStream istream = new ByteArrayInputStream(httpResponse.getBody());
            // The body is parsed only after the status and headers have passed and the endpoint
            // has been updated.
            final BsaResponse bsaResponse = JsonUtils.fromJson(new BufferedInputStream(istream),
                    BsaResponse.class);

            // Structural check of the parsed reply; a status above zero still passes here and is
            // returned to the caller.
            bsaResponse.validate();

            if (DebugConfig.debugEnabled) {
                Log.i(LOG_TAG, "Response validated");
            }
            return bsaResponse;
        } catch (JsonException exception) {
            Log.i(LOG_TAG, new StringBuilder().append("JsonException: ")
                    .append(exception.getMessage()).toString());
            int error = 5106; // "Failed to parse json response"
            String details = "Failed to parse json response";

            // Error code 102 is mapped to 5105; every other JsonException code keeps 5106.
            if (exception.getErrorCode() == 102) {
                error = 5105; // "Failed to create json request"
                details = "Failed to create json request";
            }
            throw new BsaException(details, error, exception);
        } catch (URISyntaxException exception) {
            Log.i(LOG_TAG, new StringBuilder().append("URISyntaxException: ")
                    .append(exception.getMessage()).toString());
            // Raised by updateNextUri when java.net.URI cannot parse the current endpoint URI.
            throw new BsaException("Failed to generate next uri", 5103, exception);
        } catch (HttpException exception) {
            Log.i(LOG_TAG, new StringBuilder().append("HttpConnectionException: ")
                    .append(exception.getMessage()).toString());
            // Transport failures from HttpClient and plain I/O errors share code 5001 and differ
            // only in their message.
            throw new BsaException("Encountered error when executing HTTP request", 5001, exception);

        } catch (IOException exception) {
            Log.i(LOG_TAG, new StringBuilder().append("IOException: ")
                    .append(exception.getMessage()).toString());
            throw new BsaException("Connection error", 5001, exception);
        }
    }

    /**
     * Builds the HTTP header request to the bootstrap server
     */
    public static Map<String, String> buildHeaders(final ClientInfo clientInfo) {
        // ConcurrentHashMap rejects null keys and values, so each hex string put here must be
        // non-null.
        final Map<String, String> result = new ConcurrentHashMap<String, String>();
        // The value is prefix plus version, "softtee-bootstrap/2.1"; checkResponse expects the
        // server to echo this exact string.
        result.put(BsaConnection.HEADER_PROTOCOL, BsaConnection.USER_AGENT_PREFIX
                + BsaConnection.PROTOCOL_VERSION);
        result.put(HEADER_FROM, HexStringHelper.convertBytesToHex(clientInfo.getPayload()));
        // currentProtocolVersion gives 0x201 for "2.1", which exceeds 0x200, so the keyset UUID
        // header is sent; for "2.0", exactly 0x200, it would be left out.
        if (currentProtocolVersion() > 0x200) {
            // ksetUuid only exists for protocol after 2.0
            result.put(HEADER_KEYSET_UUID, HexStringHelper.convertBytesToHex(SoftTeeAdmin
                    .getInstance()._getCurrentKeysetUUID()));
        }
        return result;
    }

    /**
     * Updates the nextUri used in the session
     */
    public static void updateNextUri(final Endpoint endpoint, final HttpResponse response)
            throws URISyntaxException {
        // Only scheme, host, port and query of the current URI are kept; user info, the old path
        // and any fragment are dropped, and the header value becomes the new path.
        final URI uri = new URI(endpoint.getNextUri());
        // Stays null when the response has no next-URI header, so the endpoint URI is cleared and
        // the next sendRequest fails with 5002.
        String url = null;
        final String scheme = uri.getScheme();
        final String authority = uri.getHost();
        final String nextUri = response.getHeader(HEADER_NEXT_URI);
        if (nextUri != null) {
            final int port = uri.getPort();
            final String query = uri.getQuery();
            if (query == null) {
                // getPort returns -1 when the URI has no explicit port, and then no ":port" part
                // is written.
                if (port == -1) {
                    url = new StringBuilder().append(scheme).append("://").append(authority)
                            .append(nextUri).toString();
                } else {
                    url = new StringBuilder().append(scheme).append("://").append(authority)
                            .append(":").append(port)
                            .append(nextUri).toString();
                }
            } else {
                if (port == -1) {
                    url = new StringBuilder().append(scheme).append("://").append(authority)
                            .append(nextUri).append("?").append(query).toString();
                } else {
                    url = new StringBuilder().append(scheme).append("://")
                            .append(authority)
                            .append(":").append(port).append(nextUri)
                            .append("?").append(query).toString();
                }
            }

        }
        endpoint.setNextUri(url);
    }

    /**
     * Returns the current protocol version
     */
    public static short currentProtocolVersion() {
        // Splits on a literal dot; a version not of the form major.minor yields 0, and a
        // non-numeric part throws NumberFormatException.
        final String[] splittedVersion = BsaConnection.PROTOCOL_VERSION.split("\\.");
        short majorVersion = 0, minorVersion = 0;

        if (splittedVersion.length == 2) {
            majorVersion = Short.valueOf(splittedVersion[0]);
            minorVersion = Short.valueOf(splittedVersion[1]);
        }
        // Packs major into the high byte and minor into the low byte: "2.1" gives (2 << 8) + 1 =
        // 0x201 = 513.
        return (short) ((majorVersion << 8) + minorVersion);
    }

    /**
     * Checks the validity of the http response; this includes status code, and protocol version...
     */
    public static void checkResponse(final HttpResponse httpResponse) throws BsaException {
        if (httpResponse == null) {
            throw new BsaException("Http response is null", 5006);
        }
        // checking the status code
        final int statusCode = httpResponse.getStatusCode();
        // Only 300 to 499 are rejected here; 2xx and also 5xx responses go on to the header
        // checks, so 404 gives 5003 while 500 does not.
        if (statusCode > 299 && statusCode < 500) {
            throw new BsaException(new StringBuilder().append("Invalid Http status:")
                    .append(statusCode)
                    .toString(), 5003);
        }

        final String adminProtocol = httpResponse.getHeader(HEADER_PROTOCOL);
        // Exact, case-sensitive match with the value this agent sends in its own requests.
        if (adminProtocol == null || !adminProtocol.equals(USER_AGENT_PREFIX + PROTOCOL_VERSION)) {
            throw new BsaException("Protocol header invalid", 5004);
        }
        final String contentType = httpResponse.getHeader(HEADER_CONTENT_TYPE);
        // Exact match, so a value with parameters such as "application/json; charset=utf-8" is
        // rejected with 5005.
        if (contentType == null || !contentType.equals(CONTENT_TYPE_JSON)) {
            throw new BsaException("Content type invalid", 5005);
        }
    }

    // protocol constants for requests headers
    public static final String HEADER_PROTOCOL =
            "X-Admin-Protocol";
    /**
     * Read from responses by updateNextUri; its value replaces the path of the next request URI.
     */
    public static final String HEADER_NEXT_URI =
            "X-Admin-Next-URI";
    public static final String HEADER_FROM =
            "X-Admin-From";
    /**
     * Sent only when currentProtocolVersion is above 0x200.
     */
    public static final String HEADER_KEYSET_UUID =
            "X-Admin-KEYSET_UUID";
    public static final String USER_AGENT_PREFIX = "softtee-bootstrap/";
    // protocol constants for response headers
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * Must stay in major.minor form for currentProtocolVersion to parse it; changing it also
     * changes the protocol header the server has to echo.
     */
    public static final String PROTOCOL_VERSION = "2.1";

}
