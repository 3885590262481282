package com.welrotec.tie.tee.admin.constant;

/**
 *<h1>TA Status</h1>
 * <p>
 *The TA_STATUS defines the status of the TA.
 * <p>
 */
public enum TA_STATUS {

	/**
	 * The TA status is not known.
	 */
	TA_UNKNOWN(0x00),
	
	/**
	 * The TA is not yet installed.
	 */
	TA_NOT_ENABLE(0x01),
	


	/**
	 * The TA has been installed but includes no application and keys.
	 */
	TA_ENABLE_PROV_NOT_DONE(0x02),
	
	/**
	 * The TA has been installed but the provisioning has failed.
	 */
	TA_ENABLE_PROV_FAILED(0x03),

	/**
	 * The TA has been installed and the provisioning has been done successfully.
	 */
	TA_ENABLE_PROV_SUCCESSFUL(0x04);

	/**
	 * Enum values match ordinals; SharedPrefsTeeDeviceInfo depends on this.
	 */
	public byte value = (byte) 0x00;
	
	private TA_STATUS(byte value) {
		this.value = value;
	}
	/**
	 * Gets the TA status value.
	 *
	 * @return the TA status value.
	 */
	public byte getValue() {
		return value;
	}

	/**
	 * The constants use this constructor because hex literals are int. The cast keeps the low 8
	 * bits.
	 */
	private TA_STATUS(int value) {
		this.value = (byte) value;
	}
	
}
