package com.jallazo.inblue.keyring.gto.sdk.taadmin;

/**
 * Exception related to storage (write/read) in the database.
 */
public class StorageException extends Exception {

    /**
     * Fixed so serialized instances stay readable when the class changes.
     */
    public static final long serialVersionUID = -4579868092028969857L;

    /**
     * Default constructor.
     */
    public StorageException() {
    }

    /**
     * Construct a new {@code StorageException} with the given detail message
     *
     * @param detailMessage the detail message for this StorageException.
     */
    public StorageException(String detailMessage) {
        super(detailMessage);
    }

}
