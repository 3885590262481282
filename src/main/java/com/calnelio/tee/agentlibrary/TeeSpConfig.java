package com.calnelio.tee.agentlibrary;

/**
 * Service configuration together with its Service Provider Id.
 */
public class TeeSpConfig {

	/** The spId. */
	public int spId;
	
	/** The config. */
	public TeeServiceConfig config;

	/**
	 * Gets the spId.
	 *
	 * @return spId
	 */
	public int getSpId() {
		return spId;
	}
	
	/**
	 * Gets the config.
	 *
	 * @return config
	 */
	public TeeServiceConfig getConfig() {
		return config;
	}
	
	/**
	 * Instantiates a config.
	 *
	 * @param config the config
	 * @param spId the Service Provider Id
	 */
	public TeeSpConfig(TeeServiceConfig config, int spId) {
		// The config is not copied. Later changes to it, such as setTsmUrl, are seen through this
		// object, and both fields are public and writable.
		this.config = config;
		this.spId=spId;
	}

}
