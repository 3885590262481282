package com.jallazo.inblue.keyring.gto.sdk;

/***
 * Exception class generated on inblue operations.
 */
public final class InblueException extends Exception {

	/**
	 * Generated serial uid 
	 */
	public static final long serialVersionUID = -8072811000818610804L;

	public InblueException(String exception) {
		super(exception);
	}
	
	/**
	 * Keeps the underlying cause, whereas the TEE service passes on only the message.
	 */
	public InblueException(String message, Throwable e) {
	    super(message, e);
	}
}
