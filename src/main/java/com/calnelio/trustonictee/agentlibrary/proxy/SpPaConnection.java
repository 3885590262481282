/*
 * Sends one JSON request to the TSM server by HTTP POST, turns the reply into a validated
 * response, and advances the stored server URL for the next exchange. sendRequest validates the
 * request and serializes it, then attaches protocol and sender headers from buildHeaders. It
 * checks the status and headers with validateResponse and rewrites the config URL with
 * updateNextUri, and only then parses the body. Every failure along that path surfaces as a
 * TeeException with a numeric code.
 */
package com.calnelio.trustonictee.agentlibrary.proxy;

import android.util.Log;

import com.calnelio.tee.agentlibrary.Credentials;
import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.tee.agentlibrary.TsmAgentConfig;
import com.calnelio.tee.agentlibrary.http.HttpClient;
import com.calnelio.tee.agentlibrary.http.HttpException;
import com.calnelio.tee.agentlibrary.http.HttpResponse;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;
import com.calnelio.tee.agentlibrary.util.JsonException;
import com.calnelio.tee.agentlibrary.util.JsonUtils;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.SpPaRequest;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.SpPaResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Facilitate connection to trusted platform infrastructure service
 */
public final class SpPaConnection {

	public static final String TAG = "SpPaConnection";

	public static final String PROTOCOL_PREFIX = "tee-remote-admin/";
	public static final String HEADER_PROTOCOL = "X-Admin-Protocol";
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_NEXT_URI = "X-Admin-Next-URI";
	public static final String HEADER_FROM = "X-Admin-From";

	public static final String CONTENT_TYPE_JSON = "application/json";
	
	public static void updateNextUri(final TsmAgentConfig config, final HttpResponse response)
			throws URISyntaxException {

		// Next URI
		final URI nextUri = new URI(config.getTsmUrl());
		final String scheme = nextUri.getScheme();
		final String hostname = nextUri.getHost();
		final int port = nextUri.getPort();
		final String spNextUri = response.getHeader(HEADER_NEXT_URI);
		final String query = nextUri.getQuery();
		String newNextUri = null;
		if (spNextUri != null) {
			if (query != null)
			{
				if (port == -1)
					newNextUri = scheme + "://" + hostname + spNextUri + "?" + query;
				else
					newNextUri = scheme + "://" + hostname + ":" + port + spNextUri + "?"
							+ query;
			}
			else
			{
				if (port == -1)
					newNextUri = scheme + "://" + hostname + spNextUri;
				else
					newNextUri = scheme + "://" + hostname + ":" + port + spNextUri;
			}
		}
		// With no next-URI header the URL is set to null, so the following sendRequest fails with
		// code 5002.
		config.setTsmUrl(newNextUri);
	}

	public static SpPaResponse sendRequest(final SpPaRequest container, final TsmAgentConfig config, final Credentials credentials)
			throws TeeException {
		try {
			container.validate();

			final String url = config.getTsmUrl();

			if (DebugConfig.debugEnabled)
				Log.i(TAG, "Connecting to " + url);

			if (url == null) {
				throw new TeeException("Next URL is null",
						5002);
			}

			final String json = JsonUtils.toJson(container);//打包为json数据发送给服务器

			final HttpClient client = new HttpClient();
			final Map<String, String> headers = buildHeaders(credentials);
			// The body is encoded with the platform default charset, and null is passed in the
			// second argument.
			final HttpResponse response = client.send(url, null, json.getBytes(),
					"POST", headers);

			validateResponse(response);

			// Runs before the body is parsed, so the config URL has already advanced even if
			// parsing or response validation then fails.
			updateNextUri(config, response);

			//下面是处理来自服务端返回来的信息
			final ByteArrayInputStream jsonStream = new ByteArrayInputStream(response.getBody());
			
			final SpPaResponse spPaResponse = JsonUtils.fromJson(
					new BufferedInputStream(jsonStream), SpPaResponse.class);

			spPaResponse.validate();

			if (DebugConfig.debugEnabled)
				Log.i(TAG, "Response validated");

			return spPaResponse;

		} catch (JsonException e) {
			// Error code 102 is mapped to a failure to build the request; every other code is
			// treated as a failure to parse the reply.
			if (e.getErrorCode() == 102)
				throw new TeeException("Failed to create json request",
						5105, e);
			else
				throw new TeeException("Failed to parse json response",
						5106, e);
		} catch (URISyntaxException e) {
			throw new TeeException("Failed to generate next uri",
					5103, e);
		} catch (HttpException e) {
			throw new TeeException(
					"Encountered error when executing HTTP request",
					5001, e);
		} catch (IOException e) {
			// cannot connect due to invalid server url or network problems
			throw new TeeException("Connection error",
					5001, e);
		}

	}

	public static Map<String, String> buildHeaders(final Credentials credentials) {

		final Map<String, String> headers = new ConcurrentHashMap<String, String>();
		// This version value must match the one that validateResponse demands back from the
		// server.
		headers.put(HEADER_PROTOCOL, PROTOCOL_PREFIX + "1.0");
		headers.put(
				HEADER_FROM,
				HexStringHelper.convertBytesToHex(credentials.getBytes()));
		return headers;
	}

	public static void validateResponse(final HttpResponse response)
			throws TeeException {
		if (response == null) {
			throw new TeeException("Http response is null",
					5006);
		} else {
			final int status = response.getStatusCode();
			// Rejects only statuses 300 to 499; 2xx and anything from 500 upward go on to the
			// header checks.
			if (status > 299 && status < 500) {
				// ignore any 500+ errors.
				throw new TeeException("Invalid Http status:" + status,
						5003);
			}

			final String protocol = response.getHeader(HEADER_PROTOCOL);
			if (protocol == null || !protocol.equals(PROTOCOL_PREFIX + "1.0")) {
				throw new TeeException("Protocol header invalid",
						5004);
			}

			final String contentType = response.getHeader(HEADER_CONTENT_TYPE);
			// Exact string match, so a value carrying parameters such as a charset suffix is
			// refused with 5005.
			if (contentType == null || !contentType.equals(CONTENT_TYPE_JSON)) {
				throw new TeeException("Content type invalid",
						5005);
			}
		}

	}

}
