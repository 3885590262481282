package com.calnelio.tee.agentlibrary.http;

import android.net.SSLCertificateSocketFactory;
import android.util.Log;

import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.ssl.TlsSocketFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.X509HostnameVerifier;

public final class HttpClient {

    // HTTP methods
    public static final String METHOD_POST = "POST";
    public static final String METHOD_GET = "GET";

    static {
        // Sets the cookie manager
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    public static final String LOG_TAG = "HttpConnection";
    public static final int DEFAULT_TIMEOUT = 30000;
    public static final boolean ENABLED_DEFAULT = true;
    public static final int RETRY_COUNT = 0;

    public final transient ConnectionPolicy connectionPolicy;

    /**
     * Creates a new instance of {@link HttpClient}
     */
    public HttpClient() {
        this(new ConnectionPolicy());
    }

    /**
     * Creates a new instance of {@link HttpClient}
     * 
     * @param connectionPolicy the connection policy
     */
    public HttpClient(ConnectionPolicy connectionPolicy) {
        if (DebugConfig.debugEnabled) {
            this.connectionPolicy = new ConnectionPolicy(ConnectionPolicy.SecurityFlag.UNSECURE_CONNECTIONS,
                    ConnectionPolicy.SecurityFlag.INVALID_CERTIFICATE);
        } else {
            this.connectionPolicy = connectionPolicy;
        }
    }

    /**
     * Adds a cookie to the manager for the specified host
     * 
     * @param host the host for which the cookie will be stored
     * @param cookie the cookie
     */
    public static void addCookie(final URI host, final HttpCookie cookie) {
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().add(host, cookie);
    }

    /**
     * Removes all cookies from the cookie manager
     * 
     * @return true if some cookies were removed, otherwise returns false
     */
    public static boolean clearCookies() {
        return ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
    }

    /**
     * Gets all the cookies currently added to the default cookie manager
     * 
     * @return a List of {@link HttpCookie}
     */
    public static List<HttpCookie> getAllCookies() {
        return ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies();
    }

    /**
     * Returns all cookies stored for the specified host
     * 
     * @param host the host to retrieve the cookies from
     * @return A List containing the cookies or an empty list
     */
    public static List<HttpCookie> getCookies(final URI host) {
        return ((CookieManager) CookieHandler.getDefault()).getCookieStore().get(host);
    }

    /**
     * Removes all the cookies from the manager that are related to the given host
     * 
     * @param host the host
     */
    public static void removeCookies(final URI host) {
        final CookieStore cookieStore = ((CookieManager) CookieHandler.getDefault()).getCookieStore();
        List<HttpCookie> cookies = cookieStore.get(host);

        for (HttpCookie cookie : cookies) {
            cookieStore.remove(host, cookie);
        }
    }

    /**
     * Builds a query string that will be appended to the URL.<br>
     * <b>This method will not add the ? to the url, just the query string</b>
     * 
     * @param data the map with Key Value pairs
     * @return the query string
     * @throws HttpException if something fails during the building process
     */
    public static String buildQuery(final Map<String, String> data) throws HttpException {
        String query = null;
        StringBuffer queryBuffer = new StringBuffer();

        try {
            String value;
            for (String key : data.keySet()) {
                if (key == null) {
                    throw new HttpException("Keys cannot be null");
                }

                value = data.get(key);

                if (value == null) {
                    throw new HttpException("Values cannot be null");
                }

                queryBuffer.append(urlEncode(key));
                queryBuffer.append('=');
                queryBuffer.append(urlEncode(value));
                queryBuffer.append('&');
            }

            query = queryBuffer.substring(0, queryBuffer.length() > 0 ? queryBuffer.length() - 1 : 0);
        } finally {
            queryBuffer.delete(0, queryBuffer.length());
            queryBuffer = null;
        }

        return query;
    }

    /**
     * Encodes a string to be safely added to an HTTP URL
     * 
     * @param value the value to encode
     * @return the already URL encoded value or an empty string when the value is null
     */
    public static String urlEncode(final String value) throws HttpException {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new HttpException("Failed to encode data", e);
        }
    }

    /**
     * Configures the socket factory for the connection
     * 
     * @param conn the connection
     */
    private void configureSocketFactory(final HttpsURLConnection conn) throws HttpException {
        SSLSocketFactory delegate = null;

        if (DebugConfig.debugEnabled && connectionPolicy.allows(ConnectionPolicy.SecurityFlag.INVALID_CERTIFICATE)) {
            delegate = SSLCertificateSocketFactory.getInsecure(0, null);
        }

        if (delegate == null) {
            try {
                if (StringDecryptor.strings != null && StringDecryptor.strings.length > 0) {
                    TrustManager[] lst = new TrustManager[1];
                    lst[0] = new PinningTrustManager(null);

                    SSLContext context = SSLContext.getInstance("");
                    context.init(null, lst, null);

                    delegate = context.getSocketFactory();
                } else {
                    delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
                }
            } catch (NoSuchAlgorithmException ex) {
                throw new HttpException(ex.getMessage());
            } catch (KeyManagementException ex) {
                throw new HttpException(ex.getMessage());
            } catch (KeyStoreException ex) {
                throw new HttpException(ex.getMessage());
            }
        }

        TlsSocketFactory factory = new TlsSocketFactory(delegate);
        conn.setSSLSocketFactory(factory);
    }

    /**
     * Configures the hostname verifier for the HTTP connection
     * 
     * @param conn the connection
     */
    private void configureHostnameVerifier(final HttpsURLConnection conn) {
        X509HostnameVerifier verifier = org.apache.http.conn.ssl.SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;

        if (DebugConfig.debugEnabled && connectionPolicy.allows(ConnectionPolicy.SecurityFlag.INVALID_CERTIFICATE)) {
            verifier = org.apache.http.conn.ssl.SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
        }

        conn.setHostnameVerifier(verifier);
    }

    /**
     * Configure the connection by setting the timeout, method and etc.
     * 
     * @param conn the connection
     * @param method the HTTP method
     * @param timeout the connect and read timeout
     */
    private void configureConnection(final HttpURLConnection conn, final String method, final int timeout)
            throws ProtocolException {
        if ("https".equals(conn.getURL().getProtocol())) {
            HttpsURLConnection hsc = (HttpsURLConnection) conn;

            configureHostnameVerifier(hsc);
            try {
                configureSocketFactory(hsc);
            } catch (HttpException e) {
                throw new ProtocolException("Fail to setup");
            }
        }

        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setUseCaches(false);
        conn.setRequestMethod(method);

        if (method.equals(METHOD_POST)) {
            conn.setDoOutput(true);
        }
    }

    /**
     * Writes the body to the connection
     * 
     * @param urlConn the URL connection
     * @param body the body to write
     */
    private void writeBody(final HttpURLConnection urlConn, final byte[] body) {
        if (body != null) {

            if (DebugConfig.debugEnabled) {
                Log.i(LOG_TAG, "Body:" + new String(body));
            }

            urlConn.setFixedLengthStreamingMode(body.length);
            OutputStream out = null;

            try {
                out = urlConn.getOutputStream();
                out.write(body);
                out.flush();
            } catch (IOException ex) {
                if (DebugConfig.debugEnabled) {
                    Log.w(LOG_TAG, "Failed to retrieve body. Cause: " + ex.getMessage());
                }
                // The stream is only closed when writing failed
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        if (DebugConfig.debugEnabled) {
                            Log.w(LOG_TAG, "Failed to close output stream", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the custom headers to the connection
     * 
     * @param urlConn the URL connection
     * @param headers the headers map
     */
    private void applyHeaders(final HttpURLConnection urlConn, final Map<String, String> headers) {
        // Adds the headers
        if (headers != null) {
            String key;
            String value;

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                key = entry.getKey();
                value = entry.getValue();

                if (DebugConfig.debugEnabled) {
                    Log.i(LOG_TAG, "Header:" + key + ":" + value);
                }

                urlConn.setRequestProperty(key, value);
            }
        }
    }

    /**
     * Reads the headers and body from the server response.
     * 
     * @param urlConn the connection
     * @return the HTTP response containing all the response data.
     */
    private HttpResponse readResponse(final HttpURLConnection urlConn) throws java.io.IOException {
        byte[] body = null;
        int statusCode;
        String message;
        HttpResponse result = null;
        Map<String, String> headers = new ConcurrentHashMap<String, String>();

        int i = 0;
        String key, val;

        // Reads server headers
        while (true) {
            key = urlConn.getHeaderFieldKey(i);
            val = urlConn.getHeaderField(i);

            if (key == null && val == null) {
                break;
            } else if (key != null) {
                headers.put(key, val);
            }

            i++;
        }

        statusCode = urlConn.getResponseCode();
        message = urlConn.getResponseMessage();

        if (DebugConfig.debugEnabled) {
            Log.i(LOG_TAG, "httpStatus  : " + statusCode);
            Log.i(LOG_TAG, "httpMessage : " + message);
        }

        // Reads the input stream, or the error stream when the input stream is unavailable
        BufferedInputStream bis = null;

        try {
            bis = new BufferedInputStream(urlConn.getInputStream());
        } catch (IOException e) {
            bis = new BufferedInputStream(urlConn.getErrorStream());
        }

        // Reads the body from the HTTP response
        body = readStream(bis);

        try {
            bis.close();
        } catch (IOException e) {
            if (DebugConfig.debugEnabled) {
                Log.w(LOG_TAG, "Failed to close input stream", e);
            }
        }

        // Print the response body
        logResponse(urlConn, headers, body);

        // Create the response object with the status code and body.
        result = new HttpResponse(headers, body, statusCode, message);

        return result;
    }

    /**
     * Logs details from the response
     * 
     * @param urlConn the connection
     * @param headers the headers in the response
     * @param body the body in the response
     * @throws SSLPeerUnverifiedException if the certificate wasn't verified
     * @throws UnsupportedEncodingException if the body could not be decoded using UTF-8 encoding
     */
    private void logResponse(HttpURLConnection urlConn, Map<String, String> headers, byte[] body)
            throws UnsupportedEncodingException, SSLPeerUnverifiedException {
        if (DebugConfig.debugEnabled) {
            if (urlConn instanceof HttpsURLConnection) {
                // Log certificate details when HTTPS is used
                HttpsURLConnection https = (HttpsURLConnection) urlConn;

                Certificate[] chain = https.getServerCertificates();
                Certificate cert;

                for (int idx = 0; idx < chain.length; idx++) {
                    cert = chain[idx];

                    Log.i(LOG_TAG, "Cert Type : " + cert.getType());
                    Log.i(LOG_TAG, "Cert Hash Code : " + cert.hashCode());
                    Log.i(LOG_TAG, "Cert Public Key Algorithm : " + cert.getPublicKey().getAlgorithm());
                    Log.i(LOG_TAG, "Cert Public Key Format : " + cert.getPublicKey().getFormat());
                }
            }

            // Dumps the headers when in debug
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                Log.i(LOG_TAG, "ResponseHeader:" + entry.getKey() + "=" + entry.getValue());
            }

            // Loads the ResponseJson
            String ResponseJson = new String(body, "UTF-8");

            Log.i(LOG_TAG, "-Response Body-");
            Log.i(LOG_TAG, ResponseJson);
        }
    }

    /**
     * Prepares and executes a request to the remote host.
     * 
     * @param urlPath the url path to the host
     * @param data the body of the request
     * @param method the HTTP method to use
     * @param headers the custom headers added to the request
     * @param connectTimeout the connect and read timeout
     * @return an {@link HttpResponse} with the response headers, body and status code
     * @throws HttpException when the connection attempts failed
     * @throws IOException when the connection attempts failed
     */
    private HttpResponse executeRequest(final String urlPath, final byte[] data, final String method,
            final Map<String, String> headers, int connectTimeout) throws HttpException, IOException {
        HttpURLConnection urlConn = null;
        HttpResponse resp = null;

        if (!DebugConfig.debugEnabled) {
            HttpsURLConnection.setFollowRedirects(false);
        }

        try {
            URL url = new URL(urlPath); // can throw MalformedURLException
            checkUrlSecurity(url); // can throw HttpException

            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.addRequestProperty("Connection", "Close");
            configureConnection(urlConn, method, connectTimeout);
            applyHeaders(urlConn, headers);
            writeBody(urlConn, data);

            if (DebugConfig.debugEnabled) {
                Log.d(LOG_TAG, "URL:" + urlPath);
                Log.i(LOG_TAG, "execute - conn.connect()");
                Log.d(LOG_TAG, "RequestMethod:" + urlConn.getRequestMethod());
                Log.d(LOG_TAG, "ConnectTimeout:" + urlConn.getConnectTimeout());
                Log.d(LOG_TAG, "ReadTimeout: " + urlConn.getReadTimeout());
            }

            urlConn.connect();
            resp = readResponse(urlConn);
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }

        return resp;
    }

    /**
     * Check if the provided URL meets the security needs
     * 
     * @param url the url
     * @throws HttpException if the URL is unsecure and no flag was set to allow unsecure connections
     */
    private void checkUrlSecurity(URL url) throws HttpException {
        if (!"https".equals(url.getProtocol()) && !connectionPolicy.allows(ConnectionPolicy.SecurityFlag.UNSECURE_CONNECTIONS)) {
            throw new HttpException("Unsecure connections are not allowed");
        }
    }

    /**
     * Sends a GET or POST request to the remote host
     * 
     * @param path the remote host path
     * @param urlData the query parameters appended to the URL
     * @param data the body of the request
     * @param method the HTTP method to use
     * @param headers the custom headers added to the request
     * @param requestTimeout the connect and read timeout
     * @return an {@link HttpResponse} with the response headers, body and status code
     * @throws HttpException when the connection attempts failed
     * @throws IOException when the connection attempts failed
     */
    public HttpResponse sendWithTimeout(final String path, final Map<String, String> urlData, final byte[] data,
            final String method, final Map<String, String> headers, int requestTimeout) throws HttpException, IOException {
        if (path == null || path.isEmpty()) {
            throw new HttpException("URL cannot be empty");
        } else if (method == null || method.isEmpty()) {
            throw new HttpException("Method cannot be empty");
        } else if (!method.equals(METHOD_GET) && !method.equals(METHOD_POST)) {
            throw new HttpException("Method " + method + " not supported");
        }

        StringBuilder urlBuilder = new StringBuilder(path);

        // Add parameters to the URL when specified
        if (urlData != null && !urlData.isEmpty()) {
            urlBuilder.append("?").append(buildQuery(urlData));
        }

        return executeRequest(urlBuilder.toString(), data, method, headers, requestTimeout);
    }

    /**
     * Sends a GET or POST request to the remote host with the default timeout
     * 
     * @param path the remote host path
     * @param urlData the query parameters appended to the URL
     * @param data the body of the request
     * @param method the HTTP method to use
     * @param headers the custom headers added to the request
     * @return an {@link HttpResponse} with the response headers, body and status code
     * @throws HttpException when the connection attempts failed
     * @throws IOException when the connection attempts failed
     */
    public HttpResponse send(final String path, final Map<String, String> urlData, final byte[] data, final String method,
            final Map<String, String> headers) throws HttpException, IOException {
        if (DebugConfig.debugEnabled) {
            Log.d(LOG_TAG, "timeout:" + DEFAULT_TIMEOUT);
        }
        return sendWithTimeout(path, urlData, data, method, headers, DEFAULT_TIMEOUT);
    }

    /**
     * Reads the whole stream into a byte array
     */
    public static byte[] readStream(final InputStream input) throws IOException {
        byte[] ba = new byte[1024];
        int n = 0;

        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);

        n = input.read(ba);

        try {
            while (n != -1) {
                baos.write(ba, 0, n);
                n = input.read(ba);
            }

            return baos.toByteArray();
        } catch (java.lang.OutOfMemoryError err) {
            // Rethrown as an IOException
            throw new IOException("Response body is too huge", err);
        }
    }

}
