package com.calnelio.trustonictee.agentlibrary.proxy;

/**
 * Checked exception declared by the trustlet storage operations in SecureStore.
 */
public class StorageException extends Exception {

	public static final long serialVersionUID = -4579868092028969857L;

	public StorageException(final String message) {
		super(message);
	}
}
