package com.welrotec.core;

/**
 * Exception thrown by the Crypto API in cases of an error.
 */
public class CryptoException extends Exception {
    /**
     * Keep this value fixed so that serialized exceptions stay compatible across builds.
     */
    public static final long serialVersionUID = 7406103486294715091L;

    /**
     * Construct new exception with a message
     *
     * @param msg error message
     */
    public CryptoException(String msg) {
        // No cause is kept, so callers that wrap lower-level errors lose the original exception.
        super(msg);
    }
}
