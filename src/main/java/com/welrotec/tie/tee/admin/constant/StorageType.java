package com.welrotec.tie.tee.admin.constant;

public enum StorageType {

	SECURE_STORAGE(0x00), //Data is stored to secure storage.
	TEE_STORAGE(0x01); //Data is stored to TEE.

	/**
	 * Defaults to 0x00 and is replaced by the constructor.
	 */
	public byte storageTypeValue = (byte) 0x00;

	private StorageType(byte value) {
		this.storageTypeValue = value;
	}

	public byte getValue() {
		return storageTypeValue;
	}

	/**
	 * Constants use this int constructor.
	 */
	private StorageType(int value) {
		this.storageTypeValue = (byte) value;
	}
}
