package com.calnelio.tee.agentlibrary;

/**
 * A protocol object that checks its own content before it is sent or after it is parsed.
 */
public interface Validatable {

    /** Throws with code 5108 when a required field is missing or malformed. */
    void validate() throws TeeException;
}
