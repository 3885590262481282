package com.calnelio.tee.agentlibrary;

/**
 * TEE exception carrying an error code.
 */
public class TeeException extends Exception {

    /** The Constant serialVersionUID. */
    public static final long serialVersionUID = 1070620323808912090L;

    /** The error code. */
    public final int errorCode;

    /**
     * Instantiates a new tEE exception.
     *
     * @param message the message
     * @param errorCode the error code
     * @param cause the cause
     */
    public TeeException(String message, int errorCode, Throwable cause) {
        // The cause remains available through getCause. errorCode is final and set once in each
        // constructor.
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * Gets the error code.
     *
     * @return the error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Instantiates a new tEE exception.
     *
     * @param message the message
     * @param errorCode the error code
     */
    public TeeException(String message, int errorCode) {
        // This form has no cause, so getCause returns null.
        super(message);
        this.errorCode = errorCode;
    }
}
