/*
 * Stand-in: the session part of the Trustonic Root PA service interface (an AIDL interface the
 * vendor ships with its provisioning app), with the calls the TEE agent makes.
 */
package com.tee.rootpa.service.ifc;

import android.os.RemoteException;

import com.client.secure.rootpa.data.SessionResult;
import com.client.secure.rootpa.data.Suid;

public interface RootPaService {

    /** Fills suid with the device's 16-byte SUID. */
    SessionResult getDeviceId(Suid suid) throws RemoteException;

    /** Releases the Root PA lock that a session of the caller uid took. */
    SessionResult releaseLock(int uid) throws RemoteException;
}
