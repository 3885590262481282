package com.jallazo.inblue.communication.vehicle.sdk;

import io.reactivex.Completable;
import io.reactivex.Observable;

/**
 * The key material a connection authenticates with: the derivation parameters sent in the first
 * message and the response to the vehicle's challenge.
 */
public interface Credential {

    Observable<byte[]> getDerivationParameters(byte[] cid, byte mode);

    Observable<byte[]> getChallengeResponse(byte[] cid, byte authMode, byte[] challenge, byte keyIndex, byte mode,
                                            byte cause);

    Completable acknowledgeChallengeResponse(byte[] challengeResponse);
}
