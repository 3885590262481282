package com.calnelio.tee.agentlibrary.proxy;

/**
 * Immutable holder with final public fields. The getters return exactly the stored values. Nothing
 * is validated, so null host or token and any port number are kept as given.
 */
public final class ConnectionInfo {
    public final String token;
    public final String host;
    public final int port;

    /**
     * Class constructor sets the class variables.
     *
     * @param host: this is the host where the communication with the server will take place.
     * @param token: this is the application token that identifies an user login in a server.
     * @param port: this is the port number that dedicates the place where communication will occur.
     */
    public ConnectionInfo(String host, String token, int port) {
        this.token = token;
        this.host = host;
        this.port = port;
    }

    /**
     * @return agent port
     */
    public int getPort() {
    	return port;
	}

    /**
     * @return resource token
     */
    public String getToken() {
        return token;
    }

    /**
     * @return agent host
     */
	public String getHost() {
		return host;
	}
}
