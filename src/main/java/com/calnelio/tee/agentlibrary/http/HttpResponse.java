package com.calnelio.tee.agentlibrary.http;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents an HTTP response after execution through the {@link HttpClient}
 *
 */
public final class HttpResponse {

    /**
     * Response headers
     */
    public final Map<String, String> headers;

    /**
     * Response body.
     */
    public transient byte[] body = null;

    /**
     * Response code
     */
    public final int statusCode;

    /**
     * Response message can be null
     */
    public final String message;

    /**
     * Creates a new instance of {@link HttpResponse}
     * 
     * @param headers the response headers
     * @param body the response body
     * @param statusCode the response status code
     * @param message the response message
     */
    public HttpResponse(final Map<String, String> headers, final byte[] body, final int statusCode, final String message) {
        this.headers = new HashMap<String, String>(headers);
        this.statusCode = statusCode;
        this.message = message;

        if (body != null) {
            this.body = new byte[body.length];
            System.arraycopy(body, 0, this.body, 0, body.length);
        }
    }

    /**
     * Gets the value of the header given a header name.
     * 
     * @param headerName the name of the requested header
     * @return the value of the header or null
     */
    public String getHeader(final String headerName) {
        return headers.get(headerName);
    }

    /**
     * Gets a copy of the body of this response
     * 
     * @return the body as a byte array
     */
    public byte[] getBody() {
        byte[] copyBody = null;

        if (body != null) {
            copyBody = new byte[body.length];
            System.arraycopy(body, 0, copyBody, 0, body.length);
        }

        return copyBody;
    }

    /**
     * Gets a copy of the response headers.
     * 
     * @return A copy of the map containing the response headers
     */
    public Map<String, String> getHeaders() {
        return new HashMap<String, String>(headers);
    }

    /**
     * Gets the message returned along with the status code
     * 
     * @return the message or null
     */
    public String getMessage() {
        return message;
    }

    /**
     * Gets the HTTP status code of the response.
     * 
     * @return the HTTP status code
     */
    public int getStatusCode() {
        return statusCode;
    }
}
