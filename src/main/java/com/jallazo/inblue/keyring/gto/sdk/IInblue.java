package com.jallazo.inblue.keyring.gto.sdk;

import java.util.ArrayList;

/**
 * The inBlue trusted application's commands, as a TEE client sends them.
 */
public interface IInblue {
    byte[] calculateResponse(byte[] serviceId, byte[] parameters, byte pot, byte[] signature, byte nbResp, byte resp,
                             byte indexParam) throws InblueException;

    byte[] calculateSSync(byte[] serviceId, byte[] growPuDate, byte[] sidPu) throws InblueException;

    byte[] calculateSignature(byte[] serviceId, byte[] challenge) throws InblueException;

    int checkInitKey() throws InblueException;

    int confirmOwnership(byte[] serviceId, byte[] savePuDate, byte rightsPu, byte[] accessId) throws InblueException;

    byte[] getAccessId() throws InblueException;

    ArrayList<byte[]> getCidpuList(byte[] serviceId) throws InblueException;

    byte[] getGlobalStatus(byte[] serviceId) throws InblueException;

    byte[] getKeyParameters(byte[] serviceId, byte[] signature, byte compression) throws InblueException;

    byte[] getMaxNumberOfKeys() throws InblueException;

    byte[] getPinCodeStatus() throws InblueException;

    byte[] getPukCodeStatus() throws InblueException;

    byte[] getSidpu() throws InblueException;

    byte[] getVersion() throws InblueException;

    byte[] presentPinCode(byte[] serviceId, byte[] previousPinCode, byte[] newPinCode, byte[] settings)
            throws InblueException;

    int remoteService(byte[] serviceId) throws InblueException;

    byte[] setPinCode(byte[] previousPinCode, byte[] newPinCode) throws InblueException;

    byte[] unlockPinCode(byte[] pukCode) throws InblueException;
}
