/*
 * Bridges the SDK's credential and TA-administration interfaces to a trusted application through
 * TaAdmin and KeyRing, wrapping each blocking call in an RxJava stream. Most operations subscribe
 * on one single-thread executor, so TA calls run one at a time in the order they are subscribed.
 * refreshTaAdmin must run first: it obtains the TaAdmin and sets mInstallState, and getKeyRing
 * refuses every keyring operation unless that state is INSTALLED. Install, update and uninstall
 * turn TaAdmin callbacks into Result items, and install success and every uninstall outcome also
 * push to stateSubject. getSSync sends keyring output through the static PlatformManager and turns
 * the reply back into bytes.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import android.content.Context;

import com.calnelio.tee.agentlibrary.proxy.ProgressState;
import com.jallazo.inblue.keyring.gto.sdk.InblueException;
import com.jallazo.inblue.keyring.gto.sdk.KeyRing;
import com.jallazo.inblue.keyring.gto.sdk.taadmin.DeviceInfo;
import com.jallazo.inblue.keyring.gto.sdk.taadmin.IInblueAdminNotification;
import com.jallazo.inblue.keyring.gto.sdk.taadmin.TaAdmin;
import com.jallazo.inblue.sdk.serverManager.platform.PlatformManager;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformSyncRequestData;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each keyring call is reached through getKeyRing, so its installed-state check applies to all of
 * them; TaAdmin-backed getters instead check mTaAdmin for null.
 */
public class TeeManager implements TaOperationResults, CredentialsManager {

    public static final int ONE = 1;
    /**
     * Null until refreshTaAdmin obtains an instance; the id, status and version getters fall back
     * to empty or single-space strings, or null, while it is null.
     */
    public TaAdmin mTaAdmin;
    public final String mSpCode;
    public final String mAccountId;
    public static final String LOG_TAG = "InBlue.TeeManager";
    public static final String TEE_DIR_NAME = "tee";
    public static final String SPACE = " ";
    public static final String DOT = ".";
    public final Context mContext;
    /**
     * Gate for getKeyRing and for concurrent installs; refreshTaAdmin sets it from the TA itself,
     * and install and uninstall callbacks change it.
     */
    public TaState mInstallState = TaState.NOT_INSTALLED;
    /**
     * A PublishSubject, so a subscriber from observeStateChanges only receives events pushed after
     * it subscribed; nothing is replayed.
     */
    public final PublishSubject<Boolean> stateSubject;
    /**
     * Backed by a single-thread executor, so every stream that subscribes on it runs its TA work
     * strictly one after another.
     */
    public final Scheduler mScheduler;
    private final ExecutorService mExecutor;
    /**
     * Static, so one client is shared by all instances; getSSync dereferences it, so
     * setPlatformClient must be called before any sync is subscribed.
     */
    public static PlatformManager mPlatformClient;


    /**
     * Creates the executor and scheduler only; no TA access happens here, so refreshTaAdmin is
     * still needed before any other operation.
     */
    public TeeManager(Context context, String spCode,String accountId){
        mSpCode = spCode;
        mAccountId = accountId;
        mContext = context;
        stateSubject = PublishSubject.create();
        mExecutor = Executors.newSingleThreadExecutor();
        mScheduler = Schedulers.from( mExecutor);
    }

    public static void setPlatformClient(PlatformManager c) {
        mPlatformClient = c;
    }

    @Override
    public Observable<TaOperationResults.Result> installTa(final TaConsent consent) {
        return startInstall(consent);
    }


    /**
     * Performs the installation of the TA.
     *
     **/
    private Observable<TaOperationResults.Result> startInstall(final TaConsent consent) {


        // Observable.create catches anything thrown from subscribe and delivers it as onError,
        // which is how the RuntimeException from the catch block reaches subscribers.
        return Observable.<TaOperationResults.Result>create(new ObservableOnSubscribe<Result>() {
            @Override
            public void subscribe(final ObservableEmitter<Result> emitter) throws Exception {
                try {
                    final Date dateStart = new Date();

                    LogManager.d(LOG_TAG, "Installing TA using consent: " + consent.toString());
                    LogManager.d(LOG_TAG, "Installing TA state: " + mInstallState.toString());
                    // Rejects a second install while one is running: the stream completes without
                    // emitting any Result, so callers see an empty stream, not an error.
                    if (mInstallState.equals(TaState.INSTALLING) || mInstallState.equals(TaState.UPDATING)) {
                        LogManager.e(LOG_TAG, "Error, TA installation already in progress");
                        emitter.onComplete();
                        return;
                    } else {
                        // Set before installTA is called so a subscription arriving during the
                        // call already sees INSTALLING and takes the early-completion path.
                        mInstallState = TaState.INSTALLING;
                    }

                    // The outcome arrives through the callback, not a return value; notifyProgress
                    // may emit many INSTALLING items before notifyEnd emits the final one and
                    // completes.
                    mTaAdmin.installTA(consent.getBytes(), new IInblueAdminNotification() {
                        @Override
                        public void notifyEnd(int code) {
                            final Date dateEnd = new Date();

                            // Only code 0 counts as success; any other code is reported as an
                            // INSTALLATION_ERROR item followed by onComplete, not onError, so
                            // subscribers must inspect the Status.
                            if (code == 0) {
                                Result result = new Result(Status.INSTALLATION_SUCCESS, code, dateStart, dateEnd);

                                emitter.onNext(result);
                                emitter.onComplete();
                                // After this, getKeyRing allows keyring calls; the failure branch
                                // resets to NOT_INSTALLED so a later installTa is not blocked by
                                // the in-progress guard.
                                mInstallState = TaState.INSTALLED;
                                // State observers are told of the install here only when the
                                // platform is disabled.
                                if (!PlatformManager.isPlatformEnabled()) {
                                    stateSubject.onNext(true);
                                }
                            } else {
                                LogManager.e(LOG_TAG, "Error during TA installation: " + code);
                                Result outcome = new Result(Status.INSTALLATION_ERROR, code, dateStart, dateEnd);
                                emitter.onNext(outcome);
                                emitter.onComplete();
                                mInstallState = TaState.NOT_INSTALLED;
                            }
                            LogManager.e(LOG_TAG, "TA installation code: " + code);
                        }

                        @Override
                        public void notifyProgress(ProgressState progression) {
                            LogManager.d(LOG_TAG, "TA Deployment in progress: " + progression.toString());
                            // Progress items carry code 0 and no dates; the ProgressState itself
                            // only reaches the log.
                            Result outcome = new Result(Status.INSTALLING, 0);
                            emitter.onNext(outcome);
                        }
                    });
                } catch (InblueException e) {
                    // Reset so that a failed start does not leave the guard stuck in INSTALLING.
                    mInstallState = TaState.NOT_INSTALLED;
                    throw new RuntimeException("Exception during TA installation: " + e.getMessage());
                }
            }

        }).subscribeOn(getScheduler());
    }


    @Override
    public Observable<TaOperationResults.Result> updateTa(final TaConsent consent) {
        return startUpdate(consent);
    }



    /**
     * Performs the update of the TA.
     *
     **/
    private Observable<TaOperationResults.Result> startUpdate(final TaConsent consent) {


        // Unlike install, update neither checks nor changes mInstallState and pushes nothing to
        // stateSubject.
        return Observable.<TaOperationResults.Result>create(new ObservableOnSubscribe<Result>() {
            @Override
            public void subscribe(final ObservableEmitter<Result> emitter) throws Exception {
                try {
                    LogManager.d(LOG_TAG, "Updating TA using consent: " + consent.toString());
                    mTaAdmin.updateTA(consent.getBytes(), new IInblueAdminNotification() {

                        @Override
                        public void notifyEnd(int code) {
                            // Codes 0 and 1107 both produce an UPDATING item and completion; every
                            // other code emits an INSTALLATION_ERROR item and then terminates with
                            // onError, so subscribers see the Result before the error.
                            if (code == 0 || code == 1107) {
                                Result outcome = new Result(Status.UPDATING, code );

                                emitter.onNext(outcome);
                                emitter.onComplete();
                            } else {
                                Result result = new Result(Status.INSTALLATION_ERROR, code);

                                emitter.onNext(result);
                                emitter.onError(new RuntimeException("Error during TA update: " + code));
                            }
                        }

                        @Override
                        public void notifyProgress(ProgressState progression) {
                            // Update progress is only logged; no item is emitted until notifyEnd.
                            LogManager.d(LOG_TAG, "TA Deployment in progress: " + progression.toString());
                        }
                    });
                } catch (InblueException e) {
                    throw new RuntimeException("Exception during TA update: " + e.getMessage());
                }
            }

        }).subscribeOn(getScheduler());
    }


    @Override
    public Observable<TaOperationResults.Result> uninstallTa() {

        return Observable.<TaOperationResults.Result>create(new ObservableOnSubscribe<TaOperationResults.Result>() {

            @Override
            public void subscribe(final ObservableEmitter<TaOperationResults.Result> emitter) throws Exception {
                try {
                    LogManager.d(LOG_TAG, "Uninstalling TA");
                    mTaAdmin.unInstallTA(new IInblueAdminNotification() {
                        @Override
                        public void notifyEnd(int code) {
                            if (code == 0) {
                                // Only a successful uninstall clears the state, which makes
                                // getKeyRing reject keyring calls from then on.
                                mInstallState = TaState.NOT_INSTALLED;
                                Result result = new Result(Status.UNINSTALLATION_SUCCESS, code);
                                emitter.onNext(result);
                                emitter.onComplete();
                            } else {
                                Result result = new Result(Status.UNINSTALLATION_ERROR, code);
                                emitter.onNext(result);
                                emitter.onError(new RuntimeException("Error during TA uninstall: " + code));
                            }
                            // This runs after both success and failure, so observers are told the
                            // state changed even when the uninstall failed. mInstallState is reset
                            // only on success.
                            stateSubject.onNext(true);
                        }

                        @Override
                        public void notifyProgress(ProgressState progression) {
                            LogManager.d(LOG_TAG, "TA uninstall in progress: " + progression.toString());
                            // Each progress callback emits an UNINSTALLING item with code 0 before
                            // the final Result.
                            Result outcome = new Result(Status.UNINSTALLING,  0);
                            emitter.onNext(outcome);
                        }
                    });
                } catch (InblueException e) {
                    throw new RuntimeException("Exception during TA uninstall: " + e.getMessage());
                }
            }

        }).subscribeOn(getScheduler());
    }


    @Override
    public Observable<Integer> generateSidpr() {
        LogManager.d(LOG_TAG, "generateSidpr()");
        return Observable.just(0);
    }


    /**
     * Returns the single-thread scheduler shared by all streams in this class.
     */
    private Scheduler getScheduler() {
        return mScheduler;
    }

    @Override
    public Completable acknowledgeChallenge(byte[] ChallengeAckEncoded) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                LogManager.d(LOG_TAG, "acknowledgeChallengeResponse data");
            }
        }).subscribeOn(getScheduler());
    }

    /**
     * Stops the executor behind mScheduler; call it last, since every stream here that subscribes
     * on that scheduler runs on this executor.
     */
    public void release() {
        mExecutor.shutdown();
    }

    @Override
    public Observable<PinCodeResult> setPinCode(final PinCode currentPin, final PinCode newPin) {
        LogManager.d(LOG_TAG, "setPinCode()");

        // defer postpones the keyring call until subscription, so it runs on the TA thread and an
        // exception becomes an onError instead of being thrown to the caller.
        return Observable.defer(new Callable<Observable<PinCodeResult>>() {
            @Override
            public Observable<PinCodeResult> call() {
                try {
                    KeyRing.PinCodeStatus status = getKeyRing().setPinCode(currentPin.getBytes(), newPin.getBytes());
                    LogManager.d(LOG_TAG, "setPinCode(): count:" + status.getRemainingAttemptsCount() + ", err: " + status.getErrorCode());
                    // The error code is sent as its enum ordinal cast to byte, so the order of the
                    // error-code constants fixes the byte values; for example the third constant
                    // becomes 2.
                    return Observable.just(new PinCodeResult(status.getRemainingAttemptsCount(), (byte) status.getErrorCode().ordinal()));
                } catch (InblueException e) {
                    throw new RuntimeException("Exception during setPinCode(): " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    @Override
    public Observable<Integer> removeKey(final VehicleCid cidpu) {
        LogManager.d(LOG_TAG, "removeKey()");
        return Observable.just(0);
    }

    @Override
    public Observable<DerivationResult> getDerivationParameters(final VehicleCid cidpu, final byte depId) {
        LogManager.d(LOG_TAG, "getDerivationParameters() Cidpu: " + cidpu.toString());

        return Observable.defer(new Callable<Observable<DerivationResult>>() {
            @Override
            public Observable<DerivationResult> call() {
                try {
                    // Null bytes lead to a RuntimeException thrown inside defer, which reaches
                    // subscribers as onError.
                    byte[] derivationParametersArray = getKeyRing().requestParameter(cidpu.getBytes(), depId);
                    LogManager.d(LOG_TAG, "Derivation parameters: " + Utils.getHexString(derivationParametersArray));
                    if (derivationParametersArray != null) {
                        return Observable.just(new DerivationResult(derivationParametersArray));
                    } else {
                        throw new RuntimeException("Error calculating Challenge Response");
                    }
                } catch (InblueException e) {
                    throw new RuntimeException("Exception during Challenge Response calculation: " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    @Override
    public Observable<ChallengeResult> calculateChallengeResponse(
            final VehicleCid cidpu,
            final byte brandId,
            final ByteEncoder challengeEncoded,
            final  byte challengeCommand,
            final  byte challengeProtocolId,
            final byte challengeAlgorithmId
    ) {
        // Arguments are passed to calculateResponse in the same order they arrive; a null response
        // becomes an error, not an empty stream.
        return Observable.defer(new Callable<Observable<ChallengeResult>>() {
            @Override
            public Observable<ChallengeResult> call() {
                try {
                    LogManager.d(LOG_TAG, "Calculate Response parameters: "+
                            " \nCidpu :"       + Utils.getHexString(cidpu.getBytes()) +
                            "\nChallenge : "  + Utils.getHexString(challengeEncoded.getBytes()) +
                            "\nCommand = " + challengeCommand +
                            "\nalgoId = " + challengeAlgorithmId +
                            "\nprotocolVersion = " + challengeProtocolId +
                            "\nsecurityVersion = " + brandId);

                    byte[] challengeResponseArray = getKeyRing().calculateResponse(cidpu.getBytes(), brandId, challengeEncoded.getBytes(),
                            challengeCommand, challengeProtocolId, challengeAlgorithmId);

                    if (challengeResponseArray != null) {
                        ChallengeResult challengeResponse = new ChallengeResult(challengeResponseArray);
                        LogManager.d(LOG_TAG, "ChallengeResponse: " + Utils.getHexString(challengeResponse.getBytes()));
                        return Observable.just(challengeResponse);

                    } else {
                        throw new RuntimeException("Error calculating Challenge Response");
                    }
                } catch (InblueException e) {
                    throw new RuntimeException("Exception during Challenge Response calculation: " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    @Override
    public Observable<SyncResponse> getSSync(final VehicleCid cidpu, final SyncRequest syncRequest) {
        // Flow: keyring computes SSync bytes, they are hex-encoded with mAccountId into a platform
        // request, and the platform's hex reply is decoded into a SyncResponse.
        return Observable.defer(new Callable<Observable<SyncResponse>>() {
            @Override
            public Observable<SyncResponse> call() {
                try {

                    LogManager.d(LOG_TAG, "getSSync: " +
                            " \nCidpu :"      + Utils.getHexString(cidpu.getBytes()) +
                            "\nsync request : "  + Utils.getHexString(syncRequest.getBytes()));
                    // Runs getKeyRing, so a TA that is not INSTALLED fails here with an
                    // InblueException that is rewrapped as a RuntimeException.
                    final byte[] ssyncResponseArray = getKeyRing().calculateSSync(cidpu.getBytes(), syncRequest.getBytes());
                    LogManager.d(LOG_TAG, "getSSync: " +
                            " \nssyncResponseArray :"      + Utils.byteArrayToHexString(ssyncResponseArray));
                    if (ssyncResponseArray != null) {

                        // The platform reply is handled on the io scheduler, so the flatMap below
                        // runs off the TA thread.
                        return mPlatformClient.sendSyncRequest(new PlatformSyncRequestData(mAccountId,  Utils.byteArrayToHexString(ssyncResponseArray)))
                                .observeOn(Schedulers.io())
                                .flatMap(new Function<String, Observable<? extends SyncResponse>>() {
                                    @Override
                                    public Observable<? extends SyncResponse> apply(String syncVal){
                                        LogManager.i(LOG_TAG, "SyncVal Received from platform : " + syncVal);
                                        // The reply string is expected to be hex; it is turned
                                        // back into bytes for the SyncResponse.
                                        return Observable.just(new SyncResponse(Utils.hexStringToByteArray(syncVal)));
                                    }
                                });
                    } else {
                        throw new RuntimeException("Error calculating SSync Data");
                    }

                } catch (InblueException e) {
                    throw new RuntimeException("Exception during SSync calculation: " + e.getMessage());
                }
            }
        })
                .retryWhen(new Utils.RetryWithDelay(60,5000))
                .subscribeOn(getScheduler());

    }



    @Override
    public Observable<PinCodeResult> getPinCodeStatus() {
        LogManager.d(LOG_TAG, "getPinCodeStatus()");
        return Observable.defer(new Callable<Observable<PinCodeResult>>() {
            @Override
            public Observable<PinCodeResult> call() {
                try {
                    // Same mapping as setPinCode: remaining attempts plus the error code ordinal
                    // as a byte.
                    KeyRing.PinCodeStatus status = getKeyRing().getPinCodeStatus();
                    LogManager.d(LOG_TAG, "getPinCodeStatus(): count:" + status.getRemainingAttemptsCount() + ", err: " + status.getErrorCode());
                    return Observable.just(new PinCodeResult(status.getRemainingAttemptsCount(), (byte) status.getErrorCode().ordinal()));
                } catch (InblueException e) {
                    throw new RuntimeException("Exception during getPinCodeStatus(): " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    @Override
    public Observable<PinCodeResult> getPukCodeStatus() {
        LogManager.d(LOG_TAG, "getPukCodeStatus()");
        return Observable.defer(new Callable<Observable<PinCodeResult>>() {
            @Override
            public Observable<PinCodeResult> call() {
                try {
                    // PUK status uses the same PinCodeResult type and ordinal mapping as the PIN
                    // status.
                    KeyRing.PinCodeStatus status = getKeyRing().getPukCodeStatus();
                    LogManager.d(LOG_TAG, "getPukCodeStatus(): count:" + status.getRemainingAttemptsCount() + ", err: " + status.getErrorCode());
                    return Observable.just(new PinCodeResult(status.getRemainingAttemptsCount(), (byte) status.getErrorCode().ordinal()));
                } catch (InblueException e) {
                    throw new RuntimeException("Exception during getPukCodeStatus(): " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    @Override
    public Observable<Integer> getMaxNumberOfKeys() {
        LogManager.d(LOG_TAG, "getMaxNumberOfKeys()");
        return Observable.defer(new Callable<Observable<Integer>>() {
            @Override
            public Observable<Integer> call() {
                try {
                    byte[] maxNumberOfKeys = getKeyRing().getMaxNumberOfKeys();
                    if (maxNumberOfKeys != null) {
                        // Only the first byte is used and Java bytes are signed, so 0x05 gives 5
                        // while 0xC8 gives -56; an empty array throws and reaches subscribers as
                        // an error.
                        return Observable.just((int) maxNumberOfKeys[0]);
                    } else {
                        throw new RuntimeException("Error retrieving max number of keys");
                    }
                } catch (InblueException e) {
                    throw new RuntimeException("Error retrieving max number of keys" + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }


    @Override
    public Observable<PinCodeResult> presentPinCode(final VehicleCid cidpu, final PinCode pinCode) {
        LogManager.d(LOG_TAG, "presentPinCode() Cidpu: " + cidpu.toString());

        return Observable.defer(new Callable<Observable<PinCodeResult>>() {
            @Override
            public Observable<PinCodeResult> call() {
                try {
                    // Unlike the other PIN calls, the status is not logged here; the result
                    // mapping is the same.
                    KeyRing.PinCodeStatus status = getKeyRing().presentPinCode(cidpu.getBytes(), pinCode.getBytes());
                    return Observable.just(new PinCodeResult(status.getRemainingAttemptsCount(), (byte) status.getErrorCode().ordinal()));
                } catch (InblueException e) {
                    throw new RuntimeException("Exception during presentPinCode(): " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    @Override
    public Observable<PinCodeResult> unlockPin(final UnlockPinRequest unlockRequest) {
        LogManager.d(LOG_TAG, "unlockPin()");

        return Observable.defer(new Callable<Observable<PinCodeResult>>() {
            @Override
            public Observable<PinCodeResult> call() {
                try {
                    // The whole unlock request is passed as bytes; the result uses the same
                    // ordinal mapping as setPinCode.
                    KeyRing.PinCodeStatus status = getKeyRing().unlockPinCode(unlockRequest.getBytes());
                    LogManager.d(LOG_TAG, "unlockPin(): count:" + status.getRemainingAttemptsCount() + ", err: " + status.getErrorCode());
                    return Observable.just(new PinCodeResult(status.getRemainingAttemptsCount(), (byte) status.getErrorCode().ordinal()));
                } catch (InblueException e) {
                    throw new RuntimeException("Exception during unlockPinCode(): " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    @Override
    public Observable<PinRequest> providePinRequest(final VehicleCid cidpu, final PinRequest pinRequest, final byte brandId) {
        LogManager.d(LOG_TAG, "providePinRequest(): " + Utils.getHexString(pinRequest.getBytes()));

        // No subscribeOn here, so the keyring call runs on whichever thread subscribes.
        return Observable.defer(new Callable<Observable<PinRequest>>() {
            @Override
            public Observable<PinRequest> call() {
                try {
                    int result = getKeyRing().confirmOwnership(cidpu.getBytes(), brandId, pinRequest.getBytes());
                    // Result 0 echoes the caller's own pinRequest back; any other result completes
                    // empty, so a caller sees no item and no error.
                    if (result == 0) {
                        return Observable.just(pinRequest);
                    } else {
                        return Observable.empty();
                    }
                } catch (InblueException e) {
                    throw new RuntimeException("Exception during providePinRequest(): " + e.getMessage());
                }
            }
        });
    }


    @Override
    public Observable<Integer> installNewVehicleKey(VehicleKey newVehicleKey) {
        LogManager.d(LOG_TAG, "installNewVehicleKey()");
        return Observable.just(0);
    }

    @Override
    public Observable<List<KeyMetaData>> getCidpus() {
        // Runs on the subscribing thread because no scheduler is applied; getCidpusAsync adds one.
        return  Observable.create(new ObservableOnSubscribe<List<KeyMetaData>>() {
            @Override
            public void subscribe(ObservableEmitter<List<KeyMetaData>> emitter) throws Exception {
                ArrayList<KeyRing.KeyMetaData> meta;
                try {
                    meta = getKeyRing().requestCidpuList();
                } catch (InblueException e) {
                    throw new RuntimeException("Exception during requestCidpuList(): " + e.getMessage());
                }

                LogManager.d(LOG_TAG, "getCidpus()");

                // A null list is an error, while an empty list is emitted as an empty result.
                if (meta != null) {
                    LogManager.d(LOG_TAG, "Count meta data list size:" + meta.size());

                    List<KeyMetaData> listKeyMetaData = new ArrayList<>();
                    for (KeyRing.KeyMetaData item : meta) {
                        // Only the first byte of each entry's rights array is kept in the SDK
                        // KeyMetaData.
                        listKeyMetaData.add(new KeyMetaData(item.getCidpu(), item.getTsrPu(), item.getStartDatePu(), item.getEndDatePu(), item.getRights()[0]));
                    }

                    emitter.onNext(listKeyMetaData);
                    emitter.onComplete();
                } else {
                    throw new RuntimeException("Error during requestCidpuList()");
                }
            }
        });
    }

    @Override
    public Observable<List<KeyMetaData>> getCidpusAsync() {

        // Keyring work runs on the TA thread, and each subscription gets a new thread for
        // delivering the list.
        return getCidpus()
                .subscribeOn(getScheduler())
                .observeOn(Schedulers.newThread());
    }




    private Sidpu loadSidpu() throws InblueException {
        byte[] sidpuBytes =  getKeyRing().getSidpu();
        // Exactly 16 bytes are accepted; null or any other length is reported as a missing Sidpu.
        if (sidpuBytes != null && sidpuBytes.length == 16){
            return Sidpu.fromBytes(sidpuBytes);
        }else {
            throw new RuntimeException("Error retrieving Sidpu from TA (set Sidpr not done?)");
        }
    }

    /**
     * Retrieves the current sidpu from the TA.
     */
    @Override
    public Observable<Sidpu> getSidpu() {
        // Deferred so loadSidpu and its keyring access run at subscription time on the TA thread.
        return Observable.defer(new Callable<Observable<Sidpu>>() {
            @Override
            public Observable<Sidpu> call(){
                try {
                return Observable.just(loadSidpu());
                } catch (InblueException e) {
                    throw new RuntimeException("Exception retrieving Sidpu from TA : " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());

    }

    /**
     * @description  Gets the current access Id from TA.
     * Should be called from a background thread.
     */
    @Override
    public byte[] getAccessId(){
        LogManager.d(LOG_TAG, "getAccessId()");
        // Blocks the caller until the TA thread has produced the value, so it must not be called
        // from a task already running on mScheduler, whose single thread would then wait on
        // itself.
        return  Observable.<byte[]>create(new ObservableOnSubscribe<byte[]>() {
            @Override
            public void subscribe(ObservableEmitter<byte[]> emitter) throws Exception {
                try {
                    byte[] accessId = getKeyRing().getAccessId();
                    // Exactly 32 bytes are accepted; null or any other length fails, and
                    // blockingFirst throws that failure to the caller.
                    if (accessId == null || accessId.length != 32) {
                        throw new RuntimeException("Error retrieving accessId from TA (set accessId not done?)");
                    }
                    emitter.onNext(accessId);
                    emitter.onComplete();
                } catch (InblueException e) {
                    throw new RuntimeException("Exception retrieving accessId from TA : " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler()).blockingFirst();
    }

    @Override
    public String signStringForPlatformRequest(final String key, final String JsonRequest){
        LogManager.d(LOG_TAG, "signStringForPlatformRequest()");
        return  Observable.<String>create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                String signature= "";
                try {
                    // Both the JSON request and the key are encoded as UTF-8 before signing.
                    KeyRing.SignatureResponse response = getKeyRing().calculateSignature(
                            JsonRequest.getBytes(Charset.forName("UTF-8")),
                            key.getBytes(Charset.forName("UTF-8")));

                    // Requires a non-null response, a 32-byte signature and the NO_ERRROR code;
                    // failing any check throws, so the empty default signature is never emitted.
                    if ( response == null || (response.getSignature().length != 32) || !(response.getErrorCode().equals(KeyRing.AccessKeysError.NO_ERRROR))) {
                        throw new RuntimeException("Error retrieving signature from TA (set accessId not done?)");
                    } else  {
                        // The signature is returned as a hex string built from the 32 bytes.
                        signature =  Utils.byteArrayToHexString(response.getSignature());
                    }
                } catch (InblueException e) {
                    throw new RuntimeException("Exception retrieving signature from TA : " + e.getMessage());
                }
                emitter.onNext(signature);
                emitter.onComplete();
            }
        }).subscribeOn(getScheduler()).blockingFirst();
    }
    @Override
    public Observable<Integer> provideTaOperation(final TaOperation taOperation) {
        LogManager.d(LOG_TAG, "provideTaOperation(): defer");
        return Observable.defer(new Callable<Observable<Integer>>() {
            @Override
            public Observable<Integer> call() {
                LogManager.d(LOG_TAG, "provideTaOperation()");
                try {
                    // The payload goes to remoteService unchanged and its integer return is
                    // emitted as the only item.
                    return Observable.just(getKeyRing().remoteService(taOperation.getPayload()));
                } catch (InblueException e) {
                    throw new RuntimeException("Exception during TA command operation: " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }


    @Override
    public Observable<byte[]> wrapBytes(final byte[] bytes) {
        // Deferred and moved onto the TA thread, so the bytes are emitted only after TA work
        // subscribed earlier on mScheduler.
        return Observable.defer(new Callable<Observable<byte[]>>() {
            @Override
            public Observable<byte[]> call() {
                return Observable.just(bytes);
            }
        }).subscribeOn(getScheduler());
    }

    @Override
    public Observable<Boolean> observeStateChanges() {
        // Emits true after an install success when the platform is disabled and after every
        // uninstall outcome.
        return stateSubject;
    }

    @Override
    public String getDeviceId() {
        // Returns an empty string until refreshTaAdmin has obtained a TaAdmin; the same holds for
        // the TEE, TA and service ids below.
        if (mTaAdmin != null) {
            return Utils.byteArrayToHexString(mTaAdmin.getDeviceID());
        }
        return "";
    }

    @Override
    public String getTeeId() {
        if (mTaAdmin != null) {
            return Utils.byteArrayToHexString(mTaAdmin.getTeeId());
        }
        return "";
    }

    @Override
    public String getTaId() {
        if (mTaAdmin != null) {
            return Utils.byteArrayToHexString(mTaAdmin.getTaId());
        }
        return "";
    }

    @Override
    public String getServiceId() {
        if (mTaAdmin != null) {
            // The service id is rendered in decimal through String.valueOf, unlike the other ids,
            // which are hex.
            return String.valueOf(mTaAdmin.getServiceID());
        }
        return "";
    }

    /**
     * @return the current {@link BootstrapStatus}
     */
    @Override
    public BootstrapStatus getBootstrapStatus() {
        if (mTaAdmin != null) {
            // The byte at the BOOTSTRAP_STATUS_VALUE index is used as an ordinal into
            // BootstrapStatus, so 2 selects the third constant.
            byte deviceInfos[] = mTaAdmin.getDeviceInfos();
            return BootstrapStatus.values()[deviceInfos[DeviceInfo.BOOTSTRAP_STATUS_VALUE.getValue()]];
        }
        // Null when there is no TaAdmin, which isKeyRotationNeeded treats as not needing rotation.
        return null;
    }

    @Override
    public boolean isTaInstalled() {
        // Asks the TA directly, so it can differ from mInstallState until refreshTaAdmin resyncs
        // it.
        return mTaAdmin != null && mTaAdmin.isTAInstalled();
    }


    /**
     * Deletes the files in the tee folder
     */
    @Override
    public void deleteTeeFiles() {
        // listFiles returns null when the tee folder is missing or is not a directory, which the
        // check below handles as nothing to delete.
        File[] files = new File(mContext.getFilesDir().getAbsolutePath(), TEE_DIR_NAME).listFiles();
        if (files == null) {
            return;
        }
        // Deletes only direct entries; delete results are ignored, and a subdirectory that still
        // has contents is left in place because File.delete does not remove it.
        for (File item : files) {
            item.delete();
        }
    }

    @Override
    public Observable<String> getTaVersion() {
        return Observable.defer(new Callable<Observable<String>>() {
            @Override
            public Observable<String> call() {
                try {
                    byte[] version = getKeyRing().getVersion();
                    // Exactly two bytes are expected; each is zero-padded to two digits, so {1, 5}
                    // becomes "01.05".
                    if (version != null && version.length == 2) {
                        return Observable.just(String.format("%02d" + DOT + "%02d", version[0], version[1]));
                    } else {
                        throw new RuntimeException("Error retrieving TA version");
                    }
                } catch (InblueException e) {
                    throw new RuntimeException("Error retrieving TA version: " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    public Observable<TeeManager> refreshTaAdmin() {
        return Observable.defer(new Callable<Observable<TeeManager>>() {
            @Override
            public Observable<TeeManager> call() {
                try {
                    // On InblueException the previous mTaAdmin, possibly null, is kept, and the
                    // stream still emits this manager instead of failing.
                    mTaAdmin = TaAdmin.getInstance(mContext);
                    LogManager.i(LOG_TAG, "mTaAdmin retreived");
                } catch (InblueException e) {
                    e.printStackTrace();
                }
                // Resyncs the install gate with the TA, so keyring calls work after a refresh when
                // the TA is already installed.
                mInstallState =  (mTaAdmin != null && mTaAdmin.isTAInstalled()) ? TaState.INSTALLED : TaState.NOT_INSTALLED;
                return Observable.just(TeeManager.this);

            }
        }).subscribeOn(getScheduler());
    }

    /**
     * Precondition for every keyring operation: mInstallState must be INSTALLED, otherwise the
     * InblueException is rewrapped by each caller as a RuntimeException.
     */
    private KeyRing getKeyRing() throws InblueException {
        if(!mInstallState.equals(TaState.INSTALLED)){
            throw new InblueException("TA not Installed!");
        }
       LogManager.d(LOG_TAG, "SpCode: " + Utils.getHexString(mSpCode.getBytes()));
        // A KeyRing is requested on each call, keyed by the SP code encoded with the platform
        // default charset.
        return KeyRing.getInstance(mSpCode.getBytes(), mContext);
    }

    /**
     * @return the current SDK version string
     */
    public String getSdkVersion() {
        if (mTaAdmin != null) {
            byte deviceInfos[] = mTaAdmin.getDeviceInfos();
            // Three bytes joined by dots, so bytes 2, 1 and 0 give "2.1.0"; without a TaAdmin a
            // single space is returned.
            return deviceInfos[DeviceInfo.MAJOR_SDK_VERSION.getValue()] + "." + deviceInfos[DeviceInfo.MINOR_SDK_VERSION.getValue()] + "." + deviceInfos[DeviceInfo.BUG_FIX_SDK_VERSION.getValue()];
        }
        return SPACE;
    }

    /**
     * @return the target platform name
     */
    public String getTargetPlatform() {
        if (mTaAdmin != null) {
            byte deviceInfos[] = mTaAdmin.getDeviceInfos();
            // The byte is used as an ordinal into TargetPlatform, so its value must be within that
            // enum's range.
            int targetPlatform = deviceInfos[DeviceInfo.TARGET_PLATFORM_SDK_VERSION_VALUE.getValue()];
            return TargetPlatform.values()[targetPlatform].getName();
        }
        return SPACE;
    }

    /**
     * @return the SDK build number
     */
    public String getBuildNumber() {
        if (mTaAdmin != null) {
            byte deviceInfos[] = mTaAdmin.getDeviceInfos();
            // Adding ONE makes the exclusive end of copyOfRange include the
            // SDK_BUILD_NUMBER_ROTATION byte.
            deviceInfos = Arrays.copyOfRange(deviceInfos, DeviceInfo.SDK_BUILD_NUMBER_NAME.getValue(), DeviceInfo.SDK_BUILD_NUMBER_ROTATION.getValue() + ONE);
            // The first byte is printed as a character and the second in lowercase hex, so 0x42
            // and 0x1A give "B1a".
            return String.format("%c%x", deviceInfos[0], deviceInfos[1]);
        }
        return SPACE;
    }

    /**
     * @return if the Device needs key rotation
     */
    public boolean isKeyRotationNeeded() {
        // Compares the bootstrap status byte against KEY_ROTATION_NEEDED; false when no TaAdmin is
        // available.
        return getBootstrapStatus() == BootstrapStatus.KEY_ROTATION_NEEDED;
    }




    /**
     * INSTALLING and UPDATING block a new install; only INSTALLED lets getKeyRing return a
     * keyring.
     */
    public enum TaState{
        INSTALLING,
        UPDATING,
        INSTALLED,
        NOT_INSTALLED;
    }
}
