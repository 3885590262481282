/*
 * Immutable pair of an error message and its numeric code, both final and set only by the
 * constructor.
 */
package com.welrotec.teecompatibility.bsa;

/**
 * Pairs an error message with its code.
 */
public final class ErrorInfo {

    public final String message;
    public final int code;

    public ErrorInfo(final String message, final int code) {
        this.message = message;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
