package com.calnelio.tee.agentlibrary;

import com.calnelio.tee.agentlibrary.proxy.Notification;

/**
 * The SP PA service of a TEE: provisions a trusted application through the TSM server.
 * <p>
 * Its callers and its two implementations name each operation differently: the TA admin and the
 * loader use the short names (install, update, uninstall, initialize, ...), the Trustonic agent
 * implements the perform... names, and the soft-TEE agent the perform_... names. Each short name
 * defaults to the Trustonic name, and each Trustonic name to the soft-TEE name, so a call reaches
 * whichever one the implementation overrides.
 */
public interface ISpPaService {

    /** Data sent to the TSM with an install or an update (the authorization consent). */
    interface DataPayload {
        byte[] getPayload();
    }

    // ---- names used by the loader and the TA admin --------------------------------------------

    /** Binds the TEE (loader, after creating the service). */
    default void initialize() {
        processSession();
    }

    /** Prepares the TEE for provisioning (the soft TEE bootstraps it). */
    default void initialize(Notification notification) throws TeeException {
        onNotificationReceived(notification);
    }

    default void install(Notification notification, DataPayload payload) throws TeeException {
        performEnrollment(notification, payload);
    }

    default void update(Notification notification, DataPayload payload) throws TeeException {
        performUpdate(notification, payload);
    }

    default void uninstall(Notification notification) throws TeeException {
        performUnenrollment(notification);
    }

    /** The bootstrap status: 2 when the TEE is ready for provisioning. */
    default int getStatus() {
        return getStatusCode();
    }

    default int prepareInstall() {
        return perform_preInstallation();
    }

    /** 0 when the trusted application with this id is present in the TEE. */
    default int checkTaStatus(byte[] taId) {
        return checkData(taId);
    }

    // ---- Trustonic agent names ----------------------------------------------------------------

    default void processSession() {
        initializeSession();
    }

    default void onNotificationReceived(Notification notification) throws TeeException {
        perform_performBootstrap(notification);
    }

    default void performEnrollment(Notification notification, TeeServiceConfig config) throws TeeException {
        perform_enroll(notification, config);
    }

    default void performEnrollment(Notification notification, DataPayload payload) throws TeeException {
        perform_enroll(notification, payload);
    }

    default void performUpdate(Notification notification) throws TeeException {
        perform_upgrade(notification);
    }

    default void performUpdate(Notification notification, DataPayload payload) throws TeeException {
        perform_upgrade(notification, payload);
    }

    default void performUnenrollment(Notification notification) throws TeeException {
        perform_unenroll(notification);
    }

    default void scheduleStop(long delay) {
        stopSession(delay);
    }

    default String getServiceName() {
        return getServiceVersion();
    }

    default CallerIdentity openSession() throws TeeException {
        return getDevId();
    }

    /** SHA-256 of the device SUID. */
    default byte[] getTeeId() throws TeeException {
        return getHashedDevId();
    }

    /** The TA id of the configuration. */
    default byte[] getSuid() {
        return getTaId();
    }

    default int getStatusCode() {
        return perform_bootstrapStatus();
    }

    default int getFlags() {
        return getCurrentCRS();
    }

    default int checkData(byte[] data) {
        return perform_request(data);
    }

    default int verifyData(byte[] data) {
        return perform_setDataForER(data);
    }

    default int getByteResult(byte value) {
        return resetTEE(value);
    }

    default int getErrorCode() {
        return -1;
    }

    // ---- soft-TEE agent names: an agent without them does not support the call --------------

    default void initializeSession() {
        throw new UnsupportedOperationException("initializeSession");
    }

    default void perform_performBootstrap(Notification notification) throws TeeException {
        throw new UnsupportedOperationException("perform_performBootstrap");
    }

    default void perform_enroll(Notification notification, TeeServiceConfig config) throws TeeException {
        throw new UnsupportedOperationException("perform_enroll");
    }

    default void perform_enroll(Notification notification, DataPayload payload) throws TeeException {
        throw new UnsupportedOperationException("perform_enroll");
    }

    default void perform_upgrade(Notification notification) throws TeeException {
        throw new UnsupportedOperationException("perform_upgrade");
    }

    default void perform_upgrade(Notification notification, DataPayload payload) throws TeeException {
        throw new UnsupportedOperationException("perform_upgrade");
    }

    default void perform_unenroll(Notification notification) throws TeeException {
        throw new UnsupportedOperationException("perform_unenroll");
    }

    default void stopSession(long delay) {
        throw new UnsupportedOperationException("stopSession");
    }

    default String getServiceVersion() {
        throw new UnsupportedOperationException("getServiceVersion");
    }

    default CallerIdentity getDevId() throws TeeException {
        throw new UnsupportedOperationException("getDevId");
    }

    default byte[] getHashedDevId() {
        throw new UnsupportedOperationException("getHashedDevId");
    }

    default byte[] getTaId() {
        throw new UnsupportedOperationException("getTaId");
    }

    default int perform_bootstrapStatus() {
        throw new UnsupportedOperationException("perform_bootstrapStatus");
    }

    default int getCurrentCRS() {
        throw new UnsupportedOperationException("getCurrentCRS");
    }

    /** A TEE without a pre-installation step (Trustonic) has nothing to prepare: 0. */
    default int perform_preInstallation() {
        return 0;
    }

    default int perform_request(byte[] buffer) {
        throw new UnsupportedOperationException("perform_request");
    }

    default int perform_setDataForER(byte[] data) {
        throw new UnsupportedOperationException("perform_setDataForER");
    }

    default int resetTEE(byte force) {
        throw new UnsupportedOperationException("resetTEE");
    }
}
