package com.client.secure.rootpa.data;

public enum LockState {
    DOES_NOT_EXIST,
    SP_LOCKED,
    ROOT_LOCKED,

    /**
     * UNDEFINED, REGISTERED and ACTIVATED share names with ProvisionState constants, but the two
     * enums are separate types.
     */
    UNDEFINED, REGISTERED,
    ACTIVATED, ROOT_SP_LOCKED;
}
