package com.welrotec.core;

/**
 * Enum specifying the different classification of storage types.
 *
 */
public enum Classification {
    /**
     * Stores data in clear and unencrypted form.
     * This will store everything serialized as plaintext (unencrypted)
     */
    STANDARD,

    /**
     * Stores sensitive data in encrypted form More specifically, the
     * interaction and storage of data will follow the security adaptation
     * measures defined on the built-in backend data-providers which offer
     * additional details and configuration specification
     */
    CONFIDENTIAL,

    /**
     * Highly sensitive data that requires application layer encryption. The
     * stored data are secured cryptographically with the aid of a provided
     * passcode.
     */
    SECRET
}
