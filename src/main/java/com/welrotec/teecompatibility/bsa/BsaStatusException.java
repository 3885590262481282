/*
 * Checked exception carrying only a message, without the error code BsaException has.
 */
package com.welrotec.teecompatibility.bsa;

public class BsaStatusException extends Exception {

    public static final long serialVersionUID = -4579868092028969857L;

    public BsaStatusException(final String message) {
        super(message);
    }
}
