package com.welrotec.tie.tee.admin.constant;

/**
 *<h1>TEE Status</h1>
 * <p>
 *The TEE_STATUS defines the status of TEE.
 * <p>
 */
public enum TEE_STATUS {

	/**
	 * The TEE status is not known.
	 */
	TEE_UNKNOWN(0x00),
	
	/**
	 * The TEE is not yet ready to be used.
	 */
	TEE_NOT_ENABLE(0x01),
	


	/**
	 * The TEE is ready but no credential is installed yet.
	 */
	TEE_ENABLE_PROV_NOT_DONE(0x02),
	
	/**
	 * The TEE is ready but the credential provisioning failed.
	 */
	TEE_ENABLE_PROV_FAILED(0x03),

	/**
	 * The TEE is ready and the credential has been installed.
	 */
	TEE_ENABLE_PROV_SUCCESSFUL(0x04);

	/**
	 * Values 0x00..0x04 equal the ordinals, which stored-status lookups rely on.
	 */
	public byte value = (byte) 0x00;
	
	private TEE_STATUS(byte value) {
		this.value = value;
	}
	/**
	 * Gets the TEE status.
	 *
	 * @return The TEE status value.
	 */
	public byte getValue() {
		return value;
	}

	/**
	 * Hex literals are int, so the constants come through here and are cast to byte.
	 */
	private TEE_STATUS(int value) {
		this.value = (byte) value;
	}
}
