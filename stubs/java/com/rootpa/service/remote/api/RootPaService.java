/*
 * Stand-in: the Trustonic Root PA service interface (the vendor's AIDL interface), with the calls
 * the TEE agent makes. Stub.asInterface hands back the service object of this process; a Root PA
 * stand-in extends Stub.
 */
package com.rootpa.service.remote.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.client.secure.rootpa.data.SessionResult;
import com.client.secure.rootpa.data.Suid;

import java.util.List;

public interface RootPaService extends com.tee.rootpa.service.ifc.RootPaService, IInterface {

    /** Fills suid with the device's 16-byte SUID. */
    SessionResult getSuid(Suid suid) throws RemoteException;

    /** Fills the version bundle (CMP, CONT, DRAPI, ... as ints). */
    SessionResult getVersion(VersionInfo version) throws RemoteException;

    /**
     * Runs TSM commands (FlaggedBuffer each) in the TEE for the caller uid and adds one
     * SeResponse per command to responses, in order.
     */
    SessionResult executeCommands(int uid, List commands, List responses) throws RemoteException;

    abstract class Stub extends Binder implements RootPaService {

        public static final String DESCRIPTOR = "com.gd.mobicore.pa.ifc.RootPAServiceIfc";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service of this process behind binder, or null. */
        public static RootPaService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof RootPaService ? (RootPaService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
