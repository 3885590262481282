package com.jallazo.inblue.sdk.virtualkeymanager;

import io.reactivex.Observable;

import java.util.Date;

/**
 * Installs, updates and uninstalls the TA; each emits its progress and outcome.
 */
public interface TaOperationResults {

    enum Status {
        INSTALLING,
        UPDATING,
        TA_DOWNLOADED,
        INSTALLATION_ERROR,
        INSTALLATION_SUCCESS,
        UNINSTALLING,
        UNINSTALLATION_ERROR,
        UNINSTALLATION_SUCCESS
    }

    Observable<Result> installTa(TaConsent consent);

    Observable<Result> updateTa(TaConsent consent);

    Observable<Result> uninstallTa();

    /** A step of a TA operation: its status, the installer's code and, once done, when it ran. */
    class Result {
        private final Status status;
        private final int installStatus;
        private final Date startDate;
        private final Date endDate;

        public Result(Status status, int installStatus) {
            this(status, installStatus, null, null);
        }

        public Result(Status status, int installStatus, Date startDate, Date endDate) {
            this.status = status;
            this.installStatus = installStatus;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public Status getStatus() {
            return status;
        }

        public Integer getInstallStatus() {
            return installStatus;
        }

        public Date getLastSyncDate() {
            return startDate;
        }

        public Date getDeploymentDate() {
            return endDate;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Result && ((Result) other).status == status && ((Result) other).installStatus == installStatus;
        }

        @Override
        public int hashCode() {
            return status.hashCode() * 31 + installStatus;
        }
    }
}
