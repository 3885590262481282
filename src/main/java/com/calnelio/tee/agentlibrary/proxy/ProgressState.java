package com.calnelio.tee.agentlibrary.proxy;

/**
 * This enum is used to represent every progress state that happen during the
 * agent initialization.
 */
public enum ProgressState {
    /**
     * Three sequences, each ending in a FINISHED state. Reordering constants changes their ordinal
     * values.
     */
    CONNECTING_ROOT, CREATING_ROOT_CONTAINER, CREATING_SP_CONTAINER, FINISHED_PROVISIONING,
    CONNECTING_SM, DOWNLOADING_SM_BINS, EXECUTING_SM_CMDS, FINISHED,
    CONNECTING_KPS, CREATING_ROOT_SD, DOWNLOADING_PERSO, FINISHED_BOOTSTRAP
}
