/*
 * Implements the Credential callbacks by wrapping the raw byte arguments in the credentials
 * manager's types and turning its ChallengeResult and DerivationResult objects back into bytes
 * through toBytes. When the manager is null, each callback returns a fixed default instead of
 * delegating: an immediate completion, or one empty byte array.
 */
package com.jallazo.inblue.sdk.vehiclemanager;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.sdk.virtualkeymanager.ByteEncoder;
import com.jallazo.inblue.sdk.virtualkeymanager.ChallengeResult;
import com.jallazo.inblue.sdk.virtualkeymanager.CredentialsManager;
import com.jallazo.inblue.sdk.virtualkeymanager.DerivationResult;
import com.jallazo.inblue.sdk.virtualkeymanager.VehicleCid;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.functions.Function;

/**
 * A virtual key credential, delegating to the credentials manager.
 */
public class VirtualKeyCredential implements Credential {
    /**
     * May be null; every callback checks it before delegating and falls back to a default.
     */
    public final CredentialsManager credentialsManager;

    public VirtualKeyCredential(CredentialsManager credentialsManager) {
        this.credentialsManager = credentialsManager;
    }

    @Override
    public Completable acknowledgeChallengeResponse(byte[] challengeResponse) {
        if (credentialsManager != null) {
            // Whatever this Completable does (completing, failing or never finishing) is passed
            // straight through to the caller.
            return credentialsManager.acknowledgeChallenge(challengeResponse);
        } else {
            return Completable.complete();
        }
    }

    @Override
    public Observable<byte[]> getChallengeResponse(byte[] cid,
                                                   byte deviceType,
                                                   byte[] x,
                                                   byte keyFlags,
                                                   byte protocolVersion,
                                                   byte maxProtocolVersion)
    {
        if (credentialsManager != null) {
            // cid is wrapped as a VehicleCid and x through ByteEncoder, and the four single-byte
            // arguments pass through unchanged; the map converts each emitted ChallengeResult, so
            // every upstream emission becomes exactly one byte array downstream.
            return credentialsManager.calculateChallengeResponse(
                    VehicleCid.fromBytes(cid),
                    deviceType,
                    ByteEncoder.fromBytes(x),
                    keyFlags,
                    protocolVersion,
                    maxProtocolVersion
            ).map(new Function<ChallengeResult, byte[]>() {
                @Override
                public byte[] apply(ChallengeResult challengeResult) throws Exception {
                    return challengeResult.toBytes();
                }
            });
        } else {
            // Without a manager the caller still gets exactly one value, an empty array, followed
            // by completion, so a pipeline waiting for a response is never left hanging.
            return Observable.just(new byte[0]);
        }
    }

    @Override
    public Observable<byte[]> getDerivationParameters(byte[] cid, byte keyFlags) {
        if (credentialsManager != null) {
            // Only cid is wrapped here; keyFlags passes through as given, and each
            // DerivationResult is serialised by toBytes.
            return credentialsManager.getDerivationParameters(
                    VehicleCid.fromBytes(cid),
                    keyFlags
            ).map(new Function<DerivationResult, byte[]>() {
                @Override
                public byte[] apply(DerivationResult derivationResult) throws Exception {
                    return derivationResult.toBytes();
                }
            });
        } else {
            // Same fallback as the challenge path: a single empty array, then completion.
            return Observable.just(new byte[0]);
        }
    }
}
