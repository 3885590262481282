/*
 * Sends one JSON request to the server as an HTTP POST and returns the parsed, validated JSON
 * reply. sendRequest builds the X-Admin headers from the caller identity and posts to the config's
 * current TSM URL. It then runs checkHttpResponse and calls setNextUri, which replaces that URL
 * with the one from the X-Admin-Next-URI header so the next call goes where the server pointed.
 * JSON, URI, HTTP and I/O failures are rethrown as TeeException with their own codes.
 */
package com.calnelio.softtee.agentlibrary.proxy;

import android.util.Log;

import com.calnelio.softtee.agentlibrary.proxy.protocol.SpPaRequest;
import com.calnelio.softtee.agentlibrary.proxy.protocol.SpPaResponse;
import com.calnelio.tee.agentlibrary.CallerIdentity;
import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.tee.agentlibrary.TeeServiceConfig;
import com.calnelio.tee.agentlibrary.http.HttpClient;
import com.calnelio.tee.agentlibrary.http.HttpException;
import com.calnelio.tee.agentlibrary.http.HttpResponse;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;
import com.calnelio.tee.agentlibrary.util.JsonException;
import com.calnelio.tee.agentlibrary.util.JsonUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SpPaConnection {

	public static final String TAG = "SpPaConnection";

	public static final String HEADER_PROTOCOL = "X-Admin-Protocol";
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_FROM = "X-Admin-From";
	public static final String HEADER_NEXT_URI = "X-Admin-Next-URI";

	public static final String CONTENT_TYPE_JSON = "application/json";

	public static final String PROTOCOL_PREFIX = "tee-remote-admin/";

	public static void checkHttpResponse(HttpResponse response) throws TeeException {
		if (response == null) {
			throw new TeeException("Http response is null", 5006);
		}

		int httpStatus = response.getStatusCode();
		// Only statuses 300 to 499 are rejected here, so a 500 reply still goes on to the header
		// checks.
		if (httpStatus > 299 && httpStatus < 500) {
			throw new TeeException("Invalid Http status:" + httpStatus, 5003);
		}

		String header = response.getHeader(HEADER_PROTOCOL);
		if (header == null || !header.equals(PROTOCOL_PREFIX + "1.0")) {
			throw new TeeException("Protocol header invalid", 5004);
		}

		String contentType = response.getHeader(HEADER_CONTENT_TYPE);
		// The match is exact, so a value such as "application/json; charset=utf-8" is rejected
		// with 5005.
		if (contentType == null || !contentType.equals(CONTENT_TYPE_JSON)) {
			throw new TeeException("Content type invalid", 5005);
		}
	}

	public static Map<String, String> buildHeaders(CallerIdentity device) {
		Map<String, String> headers = new ConcurrentHashMap<String, String>();

		headers.put(HEADER_PROTOCOL, PROTOCOL_PREFIX + "1.0");
		// The header carries the caller identity bytes as a hex string.
		headers.put(HEADER_FROM, HexStringHelper.convertBytesToHex(device.getBytes()));

		return headers;
	}

	public static SpPaResponse sendRequest(SpPaRequest request, TeeServiceConfig serviceConfig, CallerIdentity deviceId)
			throws TeeException {

		try {
			// Validation runs before the URL check, so a bad request fails before any network
			// work.
			request.validate();

			String url = serviceConfig.getTsmUrl();
			if (DebugConfig.debugEnabled) {
				Log.i(TAG, "Connecting to " + url);
			}
			if (url == null) {
				throw new TeeException("Next URL is null", 5002);
			}

			String data = JsonUtils.toJson(request);
			HttpClient client = new HttpClient();

			Map<String, String> requestHeaders = buildHeaders(deviceId);

			// getBytes() encodes the JSON with the platform default charset.
			HttpResponse response = client.send(url, null, data.getBytes(), "POST", requestHeaders);
			checkHttpResponse(response);

			// The stored URL is replaced before the body is parsed, so it has already moved on
			// even when parsing later fails.
			setNextUri(serviceConfig, response);

			ByteArrayInputStream bis = new ByteArrayInputStream(response.getBody());
			BufferedInputStream is = new BufferedInputStream(bis);
			SpPaResponse responseFromJson = JsonUtils.fromJson(is, SpPaResponse.class);
			responseFromJson.validate();
			if (DebugConfig.debugEnabled) {
				Log.i(TAG, "Response validated");
			}
			return responseFromJson;
		} catch (JsonException e) {
			Log.i(TAG, "JsonException :" + e.getMessage());
			// Error code 102 from JsonUtils is treated as a failure to build the request, and any
			// other code as a failure to parse the reply.
			if (e.getErrorCode() == 102) {
				throw new TeeException("Failed to create json request", 5105, e);
			} else
				throw new TeeException("Failed to parse json response", 5106, e);
		} catch (URISyntaxException ue) {
			Log.i(TAG, "URISyntaxException :" + ue.getMessage());
			throw new TeeException("Failed to generate next uri", 5103, ue);
		} catch (HttpException he) {
			Log.i(TAG, "HttpConnectionException :" + he.getMessage());
			throw new TeeException("Encountered error when executing HTTP request", 5001, he);
		} catch (IOException e) {
			Log.i(TAG, "IOException :" + e.getMessage());
			throw new TeeException("Connection error", 5001, e);
		}
	}

	public static void setNextUri(TeeServiceConfig serviceConfig, HttpResponse response) throws URISyntaxException {
		String nextUri = null;
		URI url = new URI(serviceConfig.getTsmUrl());
		String protocol = url.getScheme();
		String host = url.getHost();
		int port = url.getPort();

		nextUri = response.getHeader(HEADER_NEXT_URI);

		if (nextUri != null) {
			String query = url.getQuery();
			if (query != null) {
				// getPort() returns -1 when the URL names no port, so the ":port" part is left
				// out.
				if (port == -1) {
					nextUri = protocol + "://" + host + nextUri + "?" + query;
				} else {
					nextUri = protocol + "://" + host + ":" + port + nextUri + "?" + query;
				}
			} else {
				if (port == -1) {
					nextUri = protocol + "://" + host + nextUri;
				} else {
					nextUri = protocol + "://" + host + ":" + port + nextUri;
				}
			}

		}

		// When the header is absent, nextUri is still null here, and null is passed to setTsmUrl.
		serviceConfig.setTsmUrl(nextUri);

	}
}
