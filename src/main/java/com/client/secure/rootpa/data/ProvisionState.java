package com.client.secure.rootpa.data;

/**
 * Crosses parcels by name through valueOf, so renaming a constant breaks reading of data written
 * earlier.
 */
public enum ProvisionState {
    UNDEFINED, REGISTERED, ACTIVATED, SP_LOCKED
}
