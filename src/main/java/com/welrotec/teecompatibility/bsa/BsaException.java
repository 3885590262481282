package com.welrotec.teecompatibility.bsa;

import com.calnelio.tee.agentlibrary.TeeException;

/**
 * Exception raised by the bootstrap agent, carrying an error code.
 */
public class BsaException extends TeeException {

    public static final long serialVersionUID = 1070620323808912090L;

    /**
     * The return code is one of this package's 5xxx values, for example 5001 for connection
     * failures.
     */
    public BsaException(final String message, final int returnCode, final Throwable cause) {
        super(message, returnCode, cause);
    }

    public BsaException(final String message, final int returnCode) {
        super(message, returnCode);
    }

}
