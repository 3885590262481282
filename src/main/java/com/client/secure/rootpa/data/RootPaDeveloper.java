package com.client.secure.rootpa.data;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface. The stub and the proxy must write and read the arguments in identical order
 * and types.
 */
public interface RootPaDeveloper
        extends IInterface {

    SessionResult invokeBasic(int command, byte[] payload,
                              byte[] token, byte[] uuid, int timeoutMillis,
                              byte[] commandData)
            throws RemoteException;

    SessionResult invokeExtended(int command, byte[] payload,
                                 byte[] token, int timeoutMillis,
                                 byte[] input,
                                 int hashListLength, int segWriteLCM, int segReadLCM
    )
            throws RemoteException;


    public static abstract class RootPaDeveloperStub
            extends Binder
            implements RootPaDeveloper {

        /**
         * Both ends must use this exact string; enforceInterface rejects calls whose interface
         * token differs.
         */
        public static final String DESCRIPTOR = "com.gd.mobicore.pa.ifc.RootPADeveloperIfc";

        public RootPaDeveloperStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Hands back the local object directly when it lives in this process, otherwise wraps the
         * binder in a proxy. A null binder gives null.
         */
        public static RootPaDeveloper asInterface(IBinder obj) {
            if (null == obj) {
                return null;
            }
            IInterface sampleSearchedRemote = obj.queryLocalInterface(DESCRIPTOR);
            if (null != sampleSearchedRemote
                    && sampleSearchedRemote instanceof RootPaDeveloper) {
                return (RootPaDeveloper) sampleSearchedRemote;
            }
            return new RootPaDeveloperProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            SessionResult mobicoreResponse = null;
            switch (code) {
                case TRANSACTION_BASIC:
                    // Checks the token the proxy wrote with writeInterfaceToken before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads mirror the proxy's write order: command, payload, token, uuid,
                    // timeout, commandData.
                    int basicCommand = data.readInt();
                    byte[] payload = data.createByteArray();
                    byte[] token = data.createByteArray();
                    byte[] uuid = data.createByteArray();
                    int timeout = data.readInt();
                    byte[] commandData = data.createByteArray();
                    mobicoreResponse = this.invokeBasic(
                            basicCommand, payload, token,
                            uuid, timeout,
                            commandData
                    );
                    // Reply layout is an exception header, then 1 followed by the result, or 0 for
                    // a null result. The proxy reads it in this order.
                    reply.writeNoException();
                    if (null != mobicoreResponse) {
                        reply.writeInt(1);
                        mobicoreResponse.writeToParcel(
                                reply,
                                Parcelable.PARCELABLE_WRITE_RETURN_VALUE
                        );
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_EXTENDED:
                    data.enforceInterface(DESCRIPTOR);
                    // Extended order is command, payload, token, timeout, input, then the three
                    // ints as hashListLength, segWriteLCM, segReadLCM.
                    int extendedCommand = data.readInt();
                    payload = data.createByteArray();
                    token = data.createByteArray();
                    timeout = data.readInt();
                    commandData = data.createByteArray();
                    int messagesCnt = data.readInt();
                    int messageSegment = data.readInt();
                    final int readSegmentSize = data.readInt();
                    mobicoreResponse = this.invokeExtended(
                            extendedCommand, payload, token,
                            timeout, commandData, messagesCnt,
                            messageSegment, readSegmentSize
                    );
                    reply.writeNoException();
                    if (null != mobicoreResponse) {
                        reply.writeInt(1);
                        mobicoreResponse.writeToParcel(
                                reply,
                                Parcelable.PARCELABLE_WRITE_RETURN_VALUE
                        );
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                // Answers interface-descriptor queries from other processes.
                case Binder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class RootPaDeveloperProxy
                implements RootPaDeveloper {

            public IBinder remote;

            public RootPaDeveloperProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public SessionResult invokeBasic(
                    int command, byte[] payload,
                    byte[] token, byte[] uuid, int timeoutMillis,
                    byte[] commandData
            ) throws RemoteException {
                SessionResult mobicoreResponse;
                // Both parcels come from the pool; the finally block recycles them even when
                // transact or readException throws.
                Parcel parcelIn = Parcel.obtain();
                Parcel parcelOut = Parcel.obtain();
                try {
                    parcelIn.writeInterfaceToken(DESCRIPTOR);
                    parcelIn.writeInt(command);
                    parcelIn.writeByteArray(payload);
                    parcelIn.writeByteArray(token);
                    parcelIn.writeByteArray(uuid);
                    parcelIn.writeInt(timeoutMillis);
                    parcelIn.writeByteArray(commandData);
                    // Flags 0 make this a blocking call that waits for the reply.
                    this.remote.transact(
                            TRANSACTION_BASIC, parcelIn,
                            parcelOut, 0
                    );
                    // Rethrows an exception the remote side recorded, before the result is read.
                    parcelOut.readException();
                    // A 0 marker means the service returned null.
                    if (0 != parcelOut.readInt()) {
                        mobicoreResponse = SessionResult.CREATOR.createFromParcel(parcelOut);
                    } else {
                        mobicoreResponse = null;
                    }
                } finally {
                    parcelOut.recycle();
                    parcelIn.recycle();
                }
                return mobicoreResponse;
            }

            @Override
            public SessionResult invokeExtended(
                    int command, byte[] payload,
                    byte[] token, int timeoutMillis,
                    byte[] input,
                    int hashListLength, int segWriteLCM,
                    int segReadLCM
            ) throws RemoteException {
                SessionResult mobicoreResponse;
                Parcel parcelIn = Parcel.obtain();
                Parcel parcelOut = Parcel.obtain();
                try {
                    parcelIn.writeInterfaceToken(DESCRIPTOR);
                    parcelIn.writeInt(command);
                    parcelIn.writeByteArray(payload);
                    parcelIn.writeByteArray(token);
                    parcelIn.writeInt(timeoutMillis);
                    parcelIn.writeByteArray(input);
                    parcelIn.writeInt(hashListLength);
                    parcelIn.writeInt(segWriteLCM);
                    parcelIn.writeInt(segReadLCM);
                    this.remote.transact(
                            TRANSACTION_EXTENDED, parcelIn,
                            parcelOut, 0
                    );
                    parcelOut.readException();
                    if (0 != parcelOut.readInt()) {
                        mobicoreResponse = SessionResult.CREATOR.createFromParcel(parcelOut);
                    } else {
                        mobicoreResponse = null;
                    }
                } finally {
                    parcelOut.recycle();
                    parcelIn.recycle();
                }
                return mobicoreResponse;
            }
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION. Both sides must agree, so renumbering breaks
         * older peers.
         */
        public static final int TRANSACTION_BASIC = IBinder.FIRST_CALL_TRANSACTION + 0;
        public static final int TRANSACTION_EXTENDED = ((IBinder.FIRST_CALL_TRANSACTION) + 1);
    }

}
