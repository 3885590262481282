/*
 * Drives a TA's installation and personalization by joining push messages, platform calls and
 * TeeManager operations into one state machine. A push token leads to registration
 * (finishInstallation, then provideGtoData). A consent push, or a registration reply that carries
 * a consent, goes through handleTaAuthorization, which either installs the TA (provideConsentToTa)
 * or acknowledges it (acknowledgeTaDeployment). Each acknowledgement answer and each
 * requestTaOperation answer feeds processTaOperations, which runs the operation in the TA, posts
 * the result and keeps asking while the platform reports more. Progress leaves through the
 * PublishSubjects, while the guards read the separate state field, which starts null and must be
 * set before events reach them.
 */
package com.jallazo.inblue.sdk.installation;

import android.util.Pair;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.SdkState;
import com.jallazo.inblue.sdk.serverManager.platform.PlatformManager;
import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromPlatform;
import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromSmartphone;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformRegistrationData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformToken;
import com.jallazo.inblue.sdk.serverManager.platform.model.TaOperationFromPlatform;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PushData;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PushManager;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PushTokenData;
import com.jallazo.inblue.sdk.virtualkeymanager.TaConsent;
import com.jallazo.inblue.sdk.virtualkeymanager.TaOperation;
import com.jallazo.inblue.sdk.virtualkeymanager.TaOperationResults;
import com.jallazo.inblue.sdk.virtualkeymanager.TeeManager;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Every collaborator and subject is a public final field, while the flags and the state are public
 * and mutable; the static helpers that take a controller only forward to the private instance
 * methods, so both forms act on the same instance fields.
 */
public class InstallationManager {

    public static final String LOG_TAG = "InBlue.InstallationManager";

    /**
     * The current state as read by getState, isTaActive and the switch in onTokenReceived; it
     * starts null, and equals or switch on a null value throws NullPointerException, so setState
     * or setStateFor must run before pushes or tokens arrive.
     */
    public SdkState state;
    public final PushManager pushManager;
    public final TeeManager taController;
    public final PlatformManager platformService;
    /**
     * PublishSubjects hand a subscriber only the items emitted after it subscribes, so observers
     * must attach through the observe methods before initialize starts the push flows, or they
     * miss the first state and error events.
     */
    public final PublishSubject<SdkState> stateSubject;
    public final PublishSubject<InBlueLibError> errorSubject;
    public final PublishSubject<Boolean> finishedSubject;
    public final PublishSubject<InBlueLib.KeyStatus> keyStatusSubject;
    public final PublishSubject<Boolean> uninstalledSubject;
    public final PublishSubject<InstallationData> installationDataSubject;
    /**
     * Guards requestTaOperation so only one platform operation request runs at a time.
     */
    public boolean taRequestPending = false;
    /**
     * Set when provideConsentToTa starts, and cleared by the install, update and acknowledge
     * observers; while true, handleTaAuthorization ignores further consents in TA_INSTALLING or
     * TA_FINALIZING, and the acknowledge error handlers report failures only while it is true.
     */
    public boolean consentInProgress = false;
    /**
     * Holds the consent string from the last provideConsentToTa or acknowledgeNewConsent, or the
     * stored TA id after construction; the acknowledge observers copy it into
     * installationData.taId only when it is non-null.
     */
    public String deploymentId;
    /**
     * Set by a successful uninstall and cleared when the uninstall stream fails; while true,
     * handleTaAuthorization gives no consent from TA_INSTALLING or TA_FINALIZING, though
     * TA_READY_FOR_INSTALLATION still allows it.
     */
    public boolean uninstalled = false;

    /**
     * The same record instance is mutated in place and re-emitted on installationDataSubject after
     * each change, so observers always receive the latest values in one object.
     */
    public InstallationData installationData;

    /**
     * All subjects exist before any subscription is made, so the observe methods can be called
     * right after construction.
     */
    public InstallationManager(PushManager pushAlert, TeeManager taController, PlatformManager platformService,
            InstallationData installationData) {
        this.pushManager = pushAlert;
        this.taController = taController;
        this.platformService = platformService;
        this.stateSubject = PublishSubject.create();
        this.errorSubject = PublishSubject.create();
        this.finishedSubject = PublishSubject.create();
        this.keyStatusSubject = PublishSubject.create();
        this.uninstalledSubject = PublishSubject.create();
        this.installationDataSubject = PublishSubject.create();
        // A null argument yields a fresh record with installStatus at UNSET_VALUE and no TA id,
        // and deploymentId stays null; a supplied record seeds deploymentId with its taId.
        if (installationData == null) {
            this.installationData = new InstallationData();
        } else {
            this.installationData = installationData;
            deploymentId = platformIdOf(installationData);
        }
    }

// ---------------------------------------------------------------------------------------------------------------------
// PUSH FUNCTIONS

    private Observable<PlatformToken> observeTaPushData() {
        // Each push token update becomes a PlatformToken; observeDeploymentRequests is the only
        // consumer here.
        return pushManager.observePushTokenData().map(new Function<PushTokenData, PlatformToken>() {
            @Override
            public PlatformToken apply(PushTokenData pushTokenData) throws Exception {
                return platformTokenFromPushToken(pushTokenData);
            }
        });
    }

    private PlatformToken platformTokenFromPushToken(PushTokenData pushTokenData) {
        LogManager.d(LOG_TAG, "platformPushData: " + pushTokenData.getToken());
        return new PlatformToken(pushTokenData.getToken());
    }

    private Observable<TaConsent> observeConsentFromPush() {
        // Consent and token are read from the same PushData stream through two separate
        // subscriptions; observeDeploymentAuthorizations zips them so the n-th consent pairs with
        // the n-th token.
        return pushManager.observePushData().map(new Function<PushData, TaConsent>() {
            @Override
            public TaConsent apply(PushData pushData) throws Exception {
                return consentFromPushData(pushData);
            }
        });
    }

    private TaConsent consentFromPushData(PushData pushData) {
        return TaConsent.fromString(pushData.getTaConsent());
    }

    private Observable<PlatformToken> observePlatformTokenFromPush() {
        return pushManager.observePushData().map(new Function<PushData, PlatformToken>() {
            @Override
            public PlatformToken apply(PushData pushData) throws Exception {
                return platformTokenFromPushData(pushData);
            }
        });
    }

    private PlatformToken platformTokenFromPushData(PushData pushData) {
        return new PlatformToken(pushData.getToken());
    }

// ---------------------------------------------------------------------------------------------------------------------
// PLATFORM REQUESTS

    private void processTaOperations(Observable<TaOperationFromPlatform> platformAnswers) {
        // Pipeline for platform answers: each TaOperationFromPlatform becomes a TaOperation, the
        // TA executes it, the numeric result is posted back with the operation's id and etag, and
        // the platform's Boolean reply tells whether another queued operation waits.
        platformAnswers.map(new Function<TaOperationFromPlatform, TaOperation>() {
            @Override
            public TaOperation apply(TaOperationFromPlatform taOperationFromPlatform) throws Exception {
                return toTaOperation(taOperationFromPlatform);
            }
        }).flatMap(new Function<TaOperation, Observable<Pair<TaOperation, Integer>>>() {
            @Override
            public Observable<Pair<TaOperation, Integer>> apply(final TaOperation taOperation) throws Exception {
                // Zipping with Observable.just keeps the operation beside the TA's result; because
                // just emits once, only the first result from provideTaOperation is paired and
                // forwarded.
                return Observable.zip(Observable.just(taOperation), taController.provideTaOperation(taOperation),
                        new BiFunction<TaOperation, Integer, Pair<TaOperation, Integer>>() {
                            @Override
                            public Pair<TaOperation, Integer> apply(TaOperation taOperation, Integer integer) throws Exception {
                                return new Pair<>(taOperation, integer);
                            }
                        });
            }
        }).flatMap(new Function<Pair<TaOperation, Integer>, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> apply(final Pair<TaOperation, Integer> taOperationResultPair) throws Exception {
                // The zip with the single-item just stream limits this step to one Boolean per
                // operation, taken from the first reply of sendTaOperationResult; the operation
                // itself is not passed on.
                return Observable.zip(
                        platformService.sendTaOperationResult(taOperationResultPair.first.getId(),
                                taOperationResultPair.first.getEtag(), taOperationResultPair.second),
                        Observable.just(taOperationResultPair.first),
                        new BiFunction<Boolean, TaOperation, Boolean>() {
                            @Override
                            public Boolean apply(Boolean isAnotherAvailable, TaOperation operation) throws Exception {
                                return isAnotherAvailable;
                            }
                        });
            }
        }).subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(LOG_TAG, "subscribeToTaOperationAvailable onSubscribe()");
            }

            @Override
            public void onNext(Boolean aBoolean) {
                // The pending flag must be cleared before startTaOperationRequest. Otherwise the
                // guard in requestTaOperation refuses the follow-up request and the queue stalls.
                taRequestPending = false;
                LogManager.d(LOG_TAG, "Has Next :" + aBoolean);
                // True means another operation is queued, so the next one is requested at once;
                // that request still passes requestTaOperation's guard, and LOADING is emitted
                // only when the state field is PIN_CODE_NOT_SET or READY.
                if (aBoolean) {
                    startTaOperationRequest(InstallationManager.this);
                    if (isTaReadyState(getState(InstallationManager.this))) {
                        keyStatusSubject.onNext(InBlueLib.KeyStatus.LOADING);
                    }
                } else {
                    LogManager.d(LOG_TAG, "subscribeToTaOperationAvailable : finished");
                    // Emitting on stateSubject does not assign the state field anywhere in this
                    // class. getState reads whatever setState, setStateFor or the assignments in
                    // provideConsentToTa last stored.
                    if (getState(InstallationManager.this).equals(SdkState.TA_PERSONALIZING)) {
                        // Example: state field TA_PERSONALIZING and a false reply give
                        // PIN_CODE_NOT_SET, START_LOADING, then finished=true; with READY the
                        // observers get FINISH_LOADING and finished=true.
                        LogManager.d(LOG_TAG, "subscribeToTaOperationAvailable : PIN_CODE_NOT_SET");
                        stateSubject.onNext(SdkState.PIN_CODE_NOT_SET);
                        keyStatusSubject.onNext(InBlueLib.KeyStatus.START_LOADING);
                    } else {
                        keyStatusSubject.onNext(InBlueLib.KeyStatus.FINISH_LOADING);
                    }
                    finishedSubject.onNext(true);
                }
                LogManager.d(LOG_TAG, "subscribeToTaOperationAvailable onNext");
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "subscribeToTaOperationAvailable error: " + e.getMessage());
                // Errors are surfaced only while a requestTaOperation call is outstanding, and
                // TA_PERSONALIZATION is emitted only for messages with the platform request
                // prefix; on the acknowledge paths the flag can be false, and then the error is
                // only logged. Clearing the flag lets the next request through.
                if (isTaRequestPending(InstallationManager.this)) {
                    if (e.getMessage() != null && e.getMessage().startsWith("Error with platform request:")) {
                        errorSubject.onNext(InBlueLibError.TA_PERSONALIZATION);
                    }
                    taRequestPending = false;
                }
            }

            @Override
            public void onComplete() {
                LogManager.d(LOG_TAG, "subscribeToTaOperationAvailable complete");
            }
        });
    }

    private TaOperation toTaOperation(TaOperationFromPlatform p) {
        // Only the id, DGI message and etag are carried across; the etag goes back to the platform
        // with the result in processTaOperations.
        return TaOperation.create(p.getId(), p.getDgiMessage(), p.getEtag());
    }

// ---------------------------------------------------------------------------------------------------------------------
// NOTIFICATION TREATMENT FUNCTIONS

    private void observeDeploymentRequests() {
        observeTaPushData().subscribe(new Observer<PlatformToken>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(LOG_TAG, "TA deployment onSubscribe()");
            }

            @Override
            public void onNext(PlatformToken platformPushData) {
                LogManager.d(LOG_TAG, "TA deployment onNext()");
                // Only a device whose state field is TA_NOT_DEPLOYED reacts: it announces
                // TA_READY_FOR_INSTALLATION and registers with pending=true, using the push token
                // as the platform id; tokens arriving in any other state are dropped.
                if (getState(InstallationManager.this).equals(SdkState.TA_NOT_DEPLOYED)) {
                    stateSubject.onNext(SdkState.TA_READY_FOR_INSTALLATION);
                    finishInstallationFor(InstallationManager.this, platformPushData.getToken(), true);
                }
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "TA deployment request Error: " + e.getMessage());
                errorSubject.onNext(InBlueLibError.TA_PERSONALIZATION);
            }

            @Override
            public void onComplete() {
                LogManager.d(LOG_TAG, "TA deployment request completed successfully ");
            }
        });
    }

    private void observeDeploymentAuthorizations() {
        // The zip waits for one item from each side, then handleTaAuthorization runs inside the
        // zipper; an exception there reaches onError below, which ends this subscription, so later
        // authorization pushes are no longer handled.
        Observable.zip(observeConsentFromPush(), observePlatformTokenFromPush(), new BiFunction<TaConsent, PlatformToken, PlatformToken>() {
            @Override
            public PlatformToken apply(TaConsent taConsent, PlatformToken platformToken) throws Exception {
                LogManager.w(LOG_TAG, "Notification: subscribeToDeploymentAuthorizations");
                handleTaAuthorizationFor(InstallationManager.this, taConsent, platformToken);
                return platformToken;
            }
        }).subscribe(new Observer<PlatformToken>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(LOG_TAG, "deployment Authorizations Observable onSubscribe()");
            }

            @Override
            public void onNext(PlatformToken platformToken) {
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "deployment Authorizations Observable Error" + e.getMessage());
                errorSubject.onNext(InBlueLibError.TA_DEPLOYMENT);
                stateSubject.onNext(SdkState.TA_NOT_DEPLOYED);
            }

            @Override
            public void onComplete() {
                LogManager.w(LOG_TAG, "deployment Authorizations Observable shouldn't Complete");
            }
        });
    }

    /**
     * Static bridge used from the zipper and from the registration reply in provideGtoData.
     */
    public static void handleTaAuthorizationFor(InstallationManager controller, TaConsent taConsent, PlatformToken platformPushData) {
        controller.handleTaAuthorization(taConsent, platformPushData);
    }

    private void handleTaAuthorization(TaConsent taConsent, PlatformToken platformAlert) {
        // The TA is already present but the state field is not active, so no new install starts:
        // installStatus is reset to 0 and the deployment is acknowledged directly. Example: TA
        // installed and state TA_FINALIZING leads to acknowledgeTaDeployment.
        if (taController.isTaInstalled() && !isTaActive(state)) {
            installationData.setInstallStatus(0);
            installationDataSubject.onNext(installationData);
            stateSubject.onNext(SdkState.TA_FINALIZING);
            acknowledgeTaDeployment(platformAlert);
        } else {
            // Consent is given from TA_READY_FOR_INSTALLATION, or from TA_INSTALLING or
            // TA_FINALIZING only when no consent is running and no uninstall succeeded; for
            // example, TA_INSTALLING with consentInProgress true ignores a duplicate consent.
            // Other states, such as TA_NOT_DEPLOYED or READY, do nothing.
            if (state.equals(SdkState.TA_READY_FOR_INSTALLATION) || (state.equals(SdkState.TA_INSTALLING)
                    && !consentInProgress && !uninstalled) || (state.equals(SdkState.TA_FINALIZING) && !consentInProgress && !uninstalled)) {
                provideConsentToTa(taConsent, platformAlert);
            }
        }
    }

// ---------------------------------------------------------------------------------------------------------------------
// MESSAGE SENDING FUNCTIONS

    private void finishInstallation(String platformId, boolean pending) {
        // The two callers here pass true from a deployment push and false from onTokenReceived;
        // the flag is later sent in acknowledgeTaDeployment.
        installationData.setPending(pending);
        installationDataSubject.onNext(installationData);
        provideGtoData(platformId);
    }

    private void provideGtoData(String platformId) {
        // With the platform disabled nothing is registered, so no consent follows from this path.
        if (PlatformManager.isPlatformEnabled()) {
            LogManager.d(LOG_TAG, "provideGtoData()");
            // createdDate is overwritten on every registration and is later sent in both
            // acknowledge calls.
            installationData.setCreatedDate(new Date());
            installationDataSubject.onNext(installationData);
            // Registration bundles the device, TEE, TA and service identifiers from TeeManager
            // with the platform token.
            PlatformRegistrationData platformRegistrationData = new PlatformRegistrationData.Builder()
                    .setDeviceFingerPrint(taController.getDeviceId())
                    .setTeeId(taController.getTeeId())
                    .setTaId(taController.getTaId())
                    .setToken(platformId)
                    .setServiceId(taController.getServiceId())
                    .build();
            platformService.provideGtoData(platformRegistrationData).subscribe(new Observer<ConsentFromSmartphone>() {
                @Override
                public void onSubscribe(Disposable d) {
                    LogManager.i(LOG_TAG, "provideGtoData() onSubscribe()");
                }

                @Override
                public void onNext(ConsentFromSmartphone consentFromSmartphone) {
                    LogManager.d(LOG_TAG, "provideGtoData() onNext()");
                    // The platform may answer without consent; only an answer that carries one is
                    // handled like a consent push, together with the token it returns.
                    if (consentFromSmartphone.getTaConsent() != null) {
                        TaConsent taConsent = TaConsent.fromString(consentFromSmartphone.getTaConsent());
                        PlatformToken platformToken = new PlatformToken(consentFromSmartphone.getToken());
                        handleTaAuthorizationFor(InstallationManager.this, taConsent, platformToken);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    LogManager.e(LOG_TAG, "provideGtoData() error: " + e.getMessage());
                    errorSubject.onNext(InBlueLibError.TA_DEPLOYMENT);
                    stateSubject.onNext(SdkState.TA_NOT_DEPLOYED);
                }

                @Override
                public void onComplete() {
                    LogManager.d(LOG_TAG, "provideGtoData() completed successfully ");
                }
            });
        }
    }

    private void acknowledgeNewConsent() {
        // Asks the platform for a fresh consent; the returned consent string becomes deploymentId
        // and starts the TA update through updateTa.
        platformService.acknowledgeAskNewConsent().subscribe(new Observer<ConsentFromPlatform>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(LOG_TAG, "acknowledgeAskNewConsent: onSubscribe()");
            }

            @Override
            public void onNext(ConsentFromPlatform consentFromPlatform) {
                LogManager.d(LOG_TAG, "acknowledgeAskNewConsent: onNext()");
                deploymentId = consentFromPlatform.getSdkData().getTaConsent();
                TaConsent consent = TaConsent.fromString(deploymentId);
                startTaUpdate(InstallationManager.this, consent);
                // The flag is cleared once startTaUpdate has returned from subscribing, not when
                // the update finishes.
                consentInProgress = false;
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "finalizeAskNewConsent: onError()" + e.getMessage());
                // Failures are reported only while consentInProgress is true; checkTaUpdates,
                // which leads here, does not set it.
                if (isDeploying(InstallationManager.this)) {
                    stateSubject.onNext(SdkState.TA_NOT_DEPLOYED);
                    errorSubject.onNext(InBlueLibError.TA_UPDATE_FAILED);
                    consentInProgress = false;
                }
            }

            @Override
            public void onComplete() {
                LogManager.d(LOG_TAG, "finalizeAskNewConsent: onComplete()");
            }
        });
    }

    /**
     * The acknowledge and update error handlers use this to decide whether a failure is reported
     * or only logged.
     */
    public static boolean isDeploying(InstallationManager controller) {
        return controller.consentInProgress;
    }

    private void acknowledgeTaDeployment(PlatformToken platformPushData) {
        if (PlatformManager.isPlatformEnabled()) {
            // Arguments are evaluated left to right, so ensureDeploymentDate stamps a date before
            // the call when none is stored. share() multicasts one upstream subscription to this
            // observer and to processTaOperations while both are subscribed.
            Observable<TaOperationFromPlatform> source = platformService.acknowledgeTaDeployment(platformPushData, installationData.getInstallStatus(),
                    installationData.getCreatedDate(), installationData.getLastSyncDate(), installationData.getLastUpdateDate(), ensureDeploymentDate(),
                    installationData.isPending(), installationData.isFinalized()).share();
            source.subscribe(new Observer<TaOperationFromPlatform>() {
                @Override
                public void onSubscribe(Disposable d) {
                    LogManager.i(LOG_TAG, "acknowledgeTaDeployment: onSubscribe()");
                }

                @Override
                public void onNext(TaOperationFromPlatform source) {
                    LogManager.d(LOG_TAG, "acknowledgeTaDeployment: onNext()");
                    // installStatus returns to UNSET_VALUE (-1); onTokenReceived routes -1 to
                    // re-registration instead of another acknowledgement.
                    installationData.setInstallStatus(-1);
                    installationDataSubject.onNext(installationData);
                    if (taController.isTaInstalled()) {
                        // teeId stores TeeManager.getSdkVersion, which isTeeVersionOutdated later
                        // compares with the current value.
                        if (deploymentId != null) {
                            installationData.setTaId(deploymentId);
                            installationData.setTeeId(taController.getSdkVersion());
                            installationDataSubject.onNext(installationData);
                        }
                        // An installed TA moves on to personalization, whose operations arrive
                        // through processTaOperations on the same shared source; a TA that is not
                        // installed goes back to TA_READY_FOR_INSTALLATION.
                        stateSubject.onNext(SdkState.TA_PERSONALIZING);
                    } else {
                        stateSubject.onNext(SdkState.TA_READY_FOR_INSTALLATION);
                    }
                    consentInProgress = false;
                }

                @Override
                public void onError(Throwable e) {
                    LogManager.e(LOG_TAG, "acknowledgeTaDeployment: onError()" + e.getMessage());
                    // Only while a consent is running are TA_FINALIZING and a TA_DEPLOYMENT error
                    // emitted and the flag cleared; otherwise the failure is only logged.
                    if (isDeploying(InstallationManager.this)) {
                        stateSubject.onNext(SdkState.TA_FINALIZING);
                        errorSubject.onNext(InBlueLibError.TA_DEPLOYMENT);
                        consentInProgress = false;
                    }
                }

                @Override
                public void onComplete() {
                    LogManager.d(LOG_TAG, "acknowledgeTaDeployment: onComplete()");
                }
            });
            // The observer above sets the state the operation requests check, so it goes first.
            processTaOperations(source);
        }
    }

    /**
     * Static bridge used by updateTa when the TA reports UPDATING.
     */
    public static void startAcknowledgeTaUpdate(InstallationManager controller) {
        controller.acknowledgeTaUpdate();
    }

    /**
     * Stamps the current time on first use and keeps it afterwards. Example: a null date becomes
     * now and is stored; the next call returns that same date.
     */
    private Date ensureDeploymentDate() {
        if (installationData.getDeploymentDate() == null) {
            installationData.setDeploymentDate(new Date());
        }
        return installationData.getDeploymentDate();
    }

    private void acknowledgeTaUpdate() {
        if (PlatformManager.isPlatformEnabled()) {
            // The fourth and fifth arguments both carry the deployment date: ensureDeploymentDate
            // runs first, so getDeploymentDate after it never returns null here.
            Observable<TaOperationFromPlatform> source = platformService.acknowledgeTaUpdate(installationData.getInstallStatus(), installationData.getCreatedDate(),
                    installationData.getLastSyncDate(), ensureDeploymentDate(),
                    installationData.getDeploymentDate()).share();
            source.subscribe(new Observer<TaOperationFromPlatform>() {
                @Override
                public void onSubscribe(Disposable d) {
                    LogManager.i(LOG_TAG, "acknowledgeTaUpdate: onSubscribe()");
                }

                @Override
                public void onNext(TaOperationFromPlatform result) {
                    LogManager.d(LOG_TAG, "acknowledgeTaUpdate: onNext()");
                    // installStatus, taId and teeId are refreshed only when deploymentId is known;
                    // READY is emitted even when it is not.
                    if (taController.isTaInstalled()) {
                        if (deploymentId != null) {
                            installationData.setInstallStatus(-1);
                            installationData.setTaId(deploymentId);
                            installationData.setTeeId(taController.getSdkVersion());
                            installationDataSubject.onNext(installationData);
                        }
                        stateSubject.onNext(SdkState.READY);
                    } else {
                        stateSubject.onNext(SdkState.TA_READY_FOR_INSTALLATION);
                    }
                    consentInProgress = false;
                }

                @Override
                public void onError(Throwable e) {
                    LogManager.e(LOG_TAG, "finalizeTaUpdate: onError()" + e.getMessage());
                    if (isDeploying(InstallationManager.this)) {
                        // Update failures emit TA_NOT_DEPLOYED with TA_UPDATE_FAILED, again only
                        // while consentInProgress is true.
                        stateSubject.onNext(SdkState.TA_NOT_DEPLOYED);
                        errorSubject.onNext(InBlueLibError.TA_UPDATE_FAILED);
                        consentInProgress = false;
                    }
                }

                @Override
                public void onComplete() {
                    LogManager.d(LOG_TAG, "finalizeTaUpdate: onComplete()");
                }
            });
            // The observer above sets the state the operation requests check, so it goes first.
            processTaOperations(source);
        }
    }

// ---------------------------------------------------------------------------------------------------------------------
// DEPLOYMENT FUNCTIONS

    public static void startDeploymentRequests(InstallationManager controller) {
        controller.observeDeploymentRequests();
    }

    public static void startDeploymentAuthorizations(InstallationManager controller) {
        controller.observeDeploymentAuthorizations();
    }

    /**
     * deploymentId, finalized and consentInProgress are set before the install starts, so
     * authorizations that arrive while it runs are refused by handleTaAuthorization.
     */
    private void provideConsentToTa(final TaConsent taConsent, final PlatformToken platformPushData) {
        LogManager.d(LOG_TAG, "provideConsentToTa()");
        deploymentId = taConsent.toString();
        installationData.setFinalized(true);
        consentInProgress = true;
        stateSubject.onNext(SdkState.TA_INSTALLING);
        // When the TA is already installed no install is started, and consentInProgress stays true
        // until another path clears it.
        if (!taController.isTaInstalled()) {
            installationDataSubject.onNext(installationData);
            // distinct() drops any result equal to one already seen, judged by Result.equals, so a
            // repeated report is handled once.
            taController.installTa(taConsent).distinct().subscribe(new Observer<TaOperationResults.Result>() {
                @Override
                public void onSubscribe(Disposable d) {
                    LogManager.i(LOG_TAG, "provideConsent: onSubscribe()");
                }

                @Override
                public void onNext(TaOperationResults.Result installationResult) {
                    TaOperationResults.Status status = installationResult.getStatus();
                    Integer teeVersion = installationResult.getInstallStatus();
                    // The install status from every report is stored and emitted, whatever the
                    // status.
                    installationData.setInstallStatus(teeVersion);
                    installationDataSubject.onNext(installationData);
                    LogManager.d(LOG_TAG, "provideConsent: onNext(): " + status);
                    // Unlike updateTa, this observer also writes the state field, so the guards in
                    // handleTaAuthorization and requestTaOperation see the install progress.
                    if (status.equals(TaOperationResults.Status.INSTALLING)) {
                        state = SdkState.TA_INSTALLING;
                        stateSubject.onNext(SdkState.TA_INSTALLING);
                    } else if (status.equals(TaOperationResults.Status.UPDATING)) {
                        state = SdkState.TA_UPDATING;
                        stateSubject.onNext(SdkState.TA_UPDATING);
                    } else if (status.equals(TaOperationResults.Status.TA_DOWNLOADED)) {
                        // TA_DOWNLOADED moves the state field to TA_UPDATING and stamps
                        // lastUpdateDate but emits nothing to observers.
                        state = SdkState.TA_UPDATING;
                        installationData.setLastUpdateDate(new Date());
                    } else if (status.equals(TaOperationResults.Status.INSTALLATION_ERROR)
                            || status.equals(TaOperationResults.Status.INSTALLATION_SUCCESS)) {
                        // Without the platform a successful install is final; an error is always finalized
                        if (status.equals(TaOperationResults.Status.INSTALLATION_SUCCESS) && !PlatformManager.isPlatformEnabled()) {
                            state = SdkState.READY;
                            stateSubject.onNext(SdkState.READY);
                        } else {
                            // The TA's sync and deployment dates replace the stored ones before
                            // acknowledging; ensureDeploymentDate stamps the current time only if
                            // the TA reported no deployment date.
                            installationData.setLastSyncDate(installationResult.getLastSyncDate());
                            installationData.setDeploymentDate(installationResult.getDeploymentDate());
                            installationDataSubject.onNext(installationData);
                            stateSubject.onNext(SdkState.TA_FINALIZING);
                            state = SdkState.TA_FINALIZING;
                            acknowledgeTaDeploymentFor(InstallationManager.this, platformPushData);
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // Install failures send observers back to TA_READY_FOR_INSTALLATION and free
                    // consentInProgress, so a later consent in TA_INSTALLING or TA_FINALIZING is
                    // accepted again.
                    LogManager.e(LOG_TAG, "provideConsent: onError()" + e.getMessage());
                    errorSubject.onNext(InBlueLibError.TA_DEPLOYMENT);
                    stateSubject.onNext(SdkState.TA_READY_FOR_INSTALLATION);
                    consentInProgress = false;
                }

                @Override
                public void onComplete() {
                    LogManager.i(LOG_TAG, "provideConsent: onComplete()");
                }
            });
        }
    }

    public static void acknowledgeTaDeploymentFor(InstallationManager controller, PlatformToken platformPushData) {
        controller.acknowledgeTaDeployment(platformPushData);
    }

    private void updateTa(final TaConsent taConsent) {
        // Applies a new consent to an installed TA; only observers hear of progress, and the state
        // field keeps its value.
        LogManager.d(LOG_TAG, "updateTa()");
        taController.updateTa(taConsent).distinct().subscribe(new Observer<TaOperationResults.Result>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(LOG_TAG, "provideConsent: onSubscribe()");
            }

            @Override
            public void onNext(TaOperationResults.Result installationResult) {
                TaOperationResults.Status status = installationResult.getStatus();
                installationData.setInstallStatus(installationResult.getInstallStatus());
                installationDataSubject.onNext(installationData);
                LogManager.d(LOG_TAG, "provideConsent: onNext(): " + status);
                if (status.equals(TaOperationResults.Status.INSTALLING)) {
                    stateSubject.onNext(SdkState.TA_INSTALLING);
                } else if (status.equals(TaOperationResults.Status.UPDATING)) {
                    stateSubject.onNext(SdkState.TA_UPDATING);
                    // An UPDATING result starts acknowledgeTaUpdate, whose answer feeds
                    // processTaOperations; because of distinct, an UPDATING result equal to an
                    // earlier one does not start it again.
                    startAcknowledgeTaUpdate(InstallationManager.this);
                } else if (status.equals(TaOperationResults.Status.INSTALLATION_ERROR)) {
                    errorSubject.onNext(InBlueLibError.TA_DEPLOYMENT);
                    stateSubject.onNext(SdkState.TA_NOT_DEPLOYED);
                } else if (status.equals(TaOperationResults.Status.INSTALLATION_SUCCESS)) {
                    stateSubject.onNext(SdkState.READY);
                }
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "provideConsent: onError()" + e.getMessage());
                errorSubject.onNext(InBlueLibError.TA_DEPLOYMENT);
                stateSubject.onNext(SdkState.TA_READY_FOR_INSTALLATION);
            }

            @Override
            public void onComplete() {
                LogManager.i(LOG_TAG, "provideConsent: onCompleted()");
            }
        });
    }

    public static void startTaUpdate(InstallationManager controller, TaConsent taAuthorization) {
        controller.updateTa(taAuthorization);
    }

    /**
     * Request TA's next FIFO operation.
     */
    private void requestTaOperation() {
        // Proceeds only with the platform enabled, no request outstanding and the state field
        // active (TA_INSTALLING, TA_PERSONALIZING, PIN_CODE_NOT_SET or READY).
        if (PlatformManager.isPlatformEnabled()) {
            LogManager.d(LOG_TAG, "requestTaOperation()");
            if (!taRequestPending && isTaActive(state)) {
                // The flag is set before subscribing; processTaOperations clears it on the first
                // answer or on error.
                taRequestPending = true;
                processTaOperations(platformService.requestTaOperation());
            }
        }
    }

    /**
     * A null state throws NullPointerException; TA_FINALIZING, TA_UPDATING,
     * TA_READY_FOR_INSTALLATION, TA_UNINSTALLING and TA_NOT_DEPLOYED all count as inactive.
     */
    public static boolean isTaActive(SdkState state) {
        return state.equals(SdkState.TA_INSTALLING) || state.equals(SdkState.TA_PERSONALIZING) || state.equals(SdkState.PIN_CODE_NOT_SET)
                || state.equals(SdkState.READY);
    }

    public Observable<InstallationManager> requestTaFifoOperation() {
        // defer postpones the request until subscription and repeats it for each subscriber; the
        // single emitted value is this manager.
        return Observable.defer(new Callable<Observable<InstallationManager>>() {
            @Override
            public Observable<InstallationManager> call() throws Exception {
                startTaOperationRequest(InstallationManager.this);
                LogManager.i(LOG_TAG, "requestTaFifoOperation");
                return Observable.just(InstallationManager.this);
            }
        });
    }

    /**
     * Read by processTaOperations' error handler to tell a failed operation request from a failed
     * acknowledgement.
     */
    public static boolean isTaRequestPending(InstallationManager controller) {
        return controller.taRequestPending;
    }

    public Observable<InstallationManager> initialize() {
        return Observable.defer(new Callable<Observable<InstallationManager>>() {
            @Override
            public Observable<InstallationManager> call() throws Exception {
                // Each subscription wires all three push subscriptions again, so subscribing twice
                // registers every handler twice.
                startDeploymentRequests(InstallationManager.this);
                startDeploymentAuthorizations(InstallationManager.this);
                startTaOperationAvailable(InstallationManager.this);
                // A resumed installation (stored TA id, state READY or TA_PERSONALIZING) asks for
                // queued operations at once; the short-circuit means a null TA id skips the state
                // read.
                if (getInstallationData(InstallationManager.this).getTaId() != null && (
                        getState(InstallationManager.this).equals(SdkState.READY) ||
                                getState(InstallationManager.this).equals(SdkState.TA_PERSONALIZING))) {
                    startTaOperationRequest(InstallationManager.this);
                }
                LogManager.i(LOG_TAG, "Credentials Controller Initialized");
                return Observable.just(InstallationManager.this);
            }
        });
    }

    private void subscribeToTaOperationAvailable() {
        LogManager.d(LOG_TAG, "subscribeToTaOperationAvailable()");
        // retry() resubscribes after each upstream error, so availability pushes keep arriving;
        // each one calls requestTaOperation, whose guard drops it while a request is pending.
        pushManager.observeTaOperationAvailable().retry().subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Boolean taOperationAvailable) {
                startTaOperationRequest(InstallationManager.this);
            }

            @Override
            public void onError(Throwable e) {
                errorSubject.onNext(InBlueLibError.TA_PERSONALIZATION);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    public static void startTaOperationAvailable(InstallationManager controller) {
        controller.subscribeToTaOperationAvailable();
    }

    /**
     * Static entry used by the observers and by initialize; every path to the platform queue goes
     * through requestTaOperation's guard.
     */
    public static void startTaOperationRequest(InstallationManager controller) {
        controller.requestTaOperation();
    }

    public void checkTaUpdates() {
        if (PlatformManager.isPlatformEnabled()) {
            LogManager.i(LOG_TAG, "Is Ta Deployed : " + taController.isTaInstalled());
            LogManager.i(LOG_TAG, "Is Ta need update : " + taController.isKeyRotationNeeded());
            LogManager.i(LOG_TAG, "Is Tee Version update : " + isTeeVersionOutdated());
            // A new consent is requested when TeeManager reports that key rotation is needed or
            // when the recorded SDK version differs from the current one; with the platform
            // disabled nothing is checked.
            if (taController.isKeyRotationNeeded() || isTeeVersionOutdated()) {
                acknowledgeNewConsent();
            }
        }
    }

    public static InstallationData getInstallationData(InstallationManager controller) {
        return controller.installationData;
    }

    private boolean isTeeVersionOutdated() {
        // True only when a TA id is stored and the recorded teeId differs from
        // TeeManager.getSdkVersion; a null taId or teeId counts as not outdated.
        return installationData.getTaId() != null && installationData.getTeeId() != null && !installationData.getTeeId().equals(taController.getSdkVersion());
    }

    public static String platformIdOf(InstallationData data) {
        // Reads the field directly; the constructor uses it to seed deploymentId.
        return data.taId;
    }

    public static TaOperation taOperationFromPlatform(InstallationManager controller, TaOperationFromPlatform taOperationFromPlatform) {
        return controller.toTaOperation(taOperationFromPlatform);
    }

    public static PlatformToken platformTokenFromPushData(InstallationManager controller, PushData pushData) {
        return controller.platformTokenFromPushData(pushData);
    }

    public static SdkState setStateFor(InstallationManager controller, SdkState newState) {
        // Returns newState for chaining; like setState it emits nothing on stateSubject.
        controller.state = newState;
        return newState;
    }

    public void setState(SdkState state) {
        this.state = state;
    }

    public static PlatformToken platformTokenFromPushToken(InstallationManager controller, PushTokenData pushTokenData) {
        return controller.platformTokenFromPushToken(pushTokenData);
    }

    public static TaConsent consentFromPushData(InstallationManager controller, PushData pushData) {
        return controller.consentFromPushData(pushData);
    }

    public static void finishInstallationFor(InstallationManager installationManager, String platformId, boolean pending) {
        installationManager.finishInstallation(platformId, pending);
    }

    public void onTokenReceived(String token) {
        // Token refreshes matter only before the TA is fully ready; READY, PIN_CODE_NOT_SET and
        // other states ignore them, and a null state throws NullPointerException at the switch.
        switch (state) {
            case TA_NOT_DEPLOYED:
            case TA_READY_FOR_INSTALLATION:
            case TA_INSTALLING:
            case TA_FINALIZING:
            case TA_PERSONALIZING:
                // installStatus -1 (default, or set after a successful acknowledge) re-registers
                // with pending=false; any other value, such as the 0 set in handleTaAuthorization,
                // acknowledges the deployment again with the new token.
                if (installationData.getInstallStatus() == -1) {
                    stateSubject.onNext(SdkState.TA_READY_FOR_INSTALLATION);
                    finishInstallation(token, false);
                } else {
                    stateSubject.onNext(SdkState.TA_FINALIZING);
                    acknowledgeTaDeployment(new PlatformToken(token));
                }
                break;
            default:
                break;
        }
    }

    public Observable<SdkState> observeState() {
        return stateSubject;
    }

    public Observable<InBlueLibError> observeErrors() {
        return errorSubject;
    }

    public Observable<InstallationData> observeInstallationData() {
        return installationDataSubject;
    }

    public Observable<Boolean> observeFinished() {
        return finishedSubject;
    }

    public Observable<InBlueLib.KeyStatus> observeKeyStatus() {
        return keyStatusSubject;
    }

    /**
     * Returns the field, not the last value emitted on stateSubject; the two can differ because
     * emissions do not write the field.
     */
    public static SdkState getState(InstallationManager installationManager) {
        return installationManager.state;
    }

    public static boolean isTaReadyState(SdkState state) {
        // Narrower than isTaActive: only PIN_CODE_NOT_SET and READY count, and this gates the
        // LOADING key status.
        return state.equals(SdkState.PIN_CODE_NOT_SET) || state.equals(SdkState.READY);
    }

    public static PlatformManager getPlatformService(InstallationManager controller) {
        return controller.platformService;
    }

    /**
     * Returned as a raw PublishSubject, so callers can emit into it as well as subscribe.
     */
    public static PublishSubject getFinishedSubject(InstallationManager controller) {
        return controller.finishedSubject;
    }

    public static PublishSubject getKeyStatusSubject(InstallationManager controller) {
        return controller.keyStatusSubject;
    }

    public boolean isUninstalled() {
        return uninstalled;
    }

    /**
     * Returns the value set, for chaining; lets callers set or clear the guard that
     * requestTaOperation reads.
     */
    public static boolean setTaRequestPending(InstallationManager controller, boolean pending) {
        controller.taRequestPending = pending;
        return pending;
    }

    public void uninstallTa() {
        LogManager.d(LOG_TAG, "uninstallTa()");
        // distinct drops repeated equal results; success sets uninstalled, reports TA_NOT_DEPLOYED
        // and fires uninstalledSubject, while UNINSTALLATION_ERROR only emits an error and leaves
        // the flag as it was.
        taController.uninstallTa().distinct().subscribe(new Observer<TaOperationResults.Result>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(LOG_TAG, "provideConsent: onSubscribe()");
            }

            @Override
            public void onNext(TaOperationResults.Result installationResult) {
                TaOperationResults.Status status = installationResult.getStatus();
                LogManager.d(LOG_TAG, "TaManagement.TaInstallationResult:" + status);
                if (status.equals(TaOperationResults.Status.UNINSTALLING)) {
                    stateSubject.onNext(SdkState.TA_UNINSTALLING);
                } else if (status.equals(TaOperationResults.Status.UNINSTALLATION_ERROR)) {
                    errorSubject.onNext(InBlueLibError.TA_UNINSTALLATION_FAILED);
                } else if (status.equals(TaOperationResults.Status.UNINSTALLATION_SUCCESS)) {
                    uninstalled = true;
                    stateSubject.onNext(SdkState.TA_NOT_DEPLOYED);
                    uninstalledSubject.onNext(true);
                }
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "provideConsent: onError()" + e.getMessage());
                // A stream error clears uninstalled and is reported as TA_DEPLOYMENT, unlike the
                // UNINSTALLATION_ERROR status above.
                uninstalled = false;
                errorSubject.onNext(InBlueLibError.TA_DEPLOYMENT);
            }

            @Override
            public void onComplete() {
                LogManager.i(LOG_TAG, "provideConsent: onCompleted()");
            }
        });
    }

    public Observable<Boolean> observeUninstalled() {
        return uninstalledSubject;
    }

    /**
     * Inner, non-static class, so each record needs an enclosing InstallationManager to be
     * created, as the constructor does; its compile-time constant UNSET_VALUE is allowed despite
     * that.
     */
    public class InstallationData {
        public static final int UNSET_VALUE = -1;
        public String teeId = null;
        public String taId = null;
        public Date createdDate = null;
        public Date lastSyncDate = null;
        public Date lastUpdateDate = null;
        public Date deploymentDate = null;
        /**
         * pending is set from finishInstallation and finalized when provideConsentToTa starts;
         * both are sent in acknowledgeTaDeployment.
         */
        public boolean pending = false;
        public boolean finalized = false;
        /**
         * Starts at UNSET_VALUE (-1), which onTokenReceived routes to re-registration rather than
         * acknowledgement.
         */
        public int installStatus = UNSET_VALUE;

        public String getTeeId() {
            return teeId;
        }

        /**
         * Values come from TA install results, 0 when handleTaAuthorization skips the install, or
         * -1 after a successful acknowledge.
         */
        public void setInstallStatus(int result) {
            installStatus = result;
        }

        public void setTeeId(String teeId) {
            this.teeId = teeId;
        }

        public void setCreatedDate(Date createdDate) {
            this.createdDate = createdDate;
        }

        public void setPending(boolean pending) {
            this.pending = pending;
        }

        public String getTaId() {
            return taId;
        }

        public void setTaId(String taId) {
            this.taId = taId;
        }

        public void setLastSyncDate(Date lastSyncDate) {
            this.lastSyncDate = lastSyncDate;
        }

        public void setFinalized(boolean finalized) {
            this.finalized = finalized;
        }

        public Date getCreatedDate() {
            return createdDate;
        }

        public void setLastUpdateDate(Date lastUpdateDate) {
            this.lastUpdateDate = lastUpdateDate;
        }

        public Date getLastSyncDate() {
            return lastSyncDate;
        }

        public void setDeploymentDate(Date deploymentDate) {
            this.deploymentDate = deploymentDate;
        }

        public Date getLastUpdateDate() {
            return lastUpdateDate;
        }

        public Date getDeploymentDate() {
            return deploymentDate;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isFinalized() {
            return finalized;
        }

        public int getInstallStatus() {
            return installStatus;
        }
    }
}
