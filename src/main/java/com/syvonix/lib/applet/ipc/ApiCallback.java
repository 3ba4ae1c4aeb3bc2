/*
 * A binder interface in the standard AIDL shape: Stub is the receiving side that decodes a Parcel
 * by transaction code and calls the matching method. Proxy is the sending side that writes the
 * arguments and calls transact on the remote binder. asInterface picks between them. The
 * descriptor, the three transaction codes and the order of writes and reads must match exactly on
 * both sides, or calls fail or fields are read as the wrong type.
 */
package com.syvonix.lib.applet.ipc;

import android.os.RemoteException;

/**
 * Answer to one cross-process call: exactly one of onSuccess, onFail or onCancel is expected per
 * call. The callback travels as a binder, so the receiver calls back into the process that made
 * it.
 */
public interface ApiCallback extends android.os.IInterface
{
    /**
     * On a Proxy each call blocks until the remote method returns and throws RemoteException when
     * the transaction fails, such as when the other process has died.
     */
    void onSuccess(java.lang.String result) throws RemoteException;
    void onFail(int errorCode, java.lang.String message) throws RemoteException;
    void onCancel() throws RemoteException;

    /**
     * Receiving side. An implementation extends Stub and overrides the three methods; calls from
     * another process arrive on a binder thread.
     */
    public static abstract class Stub extends android.os.Binder implements com.syvonix.lib.applet.ipc.ApiCallback {
        /**
         * Written at the head of each call and checked on arrival, so both sides must use the same
         * string.
         */
        private static final java.lang.String DESCRIPTOR = "com.syvonix.lib.applet.ipc.ApiCallback";

        /**
         * Registers this object under DESCRIPTOR so queryLocalInterface finds it when the caller
         * is in the same process.
         */
        public Stub() { this.attachInterface(this, DESCRIPTOR); }

        /**
         * In the same process the Stub itself is returned; a binder from another process gets a
         * Proxy. A null binder gives null.
         */
        public static com.syvonix.lib.applet.ipc.ApiCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A same-process caller calls the Stub directly, with no parceling.
            if (((iin!=null)&&(iin instanceof com.syvonix.lib.applet.ipc.ApiCallback))) {
                return ((com.syvonix.lib.applet.ipc.ApiCallback)iin);
            }
            return new com.syvonix.lib.applet.ipc.ApiCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is its own binder, which is what gets passed to the other process.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // The framework's query for the interface name is answered with DESCRIPTOR.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onSuccess: {
                    // Throws SecurityException when the incoming token is not this DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String result;
                    result = data.readString();
                    this.onSuccess(result);
                    // Marks success so the Proxy's readException returns normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFail: {
                    data.enforceInterface(DESCRIPTOR);
                    int errorCode;
                    // Read in the order the Proxy wrote: the int first, then the message.
                    errorCode = data.readInt();
                    java.lang.String message;
                    message = data.readString();
                    this.onFail(errorCode, message);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCancel: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onCancel();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.syvonix.lib.applet.ipc.ApiCallback {
            /**
             * Fallback used only when transact reports the code as unknown and a default has been
             * set.
             */
            public static com.syvonix.lib.applet.ipc.ApiCallback sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onSuccess(java.lang.String result) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                // Both parcels come from the shared pool and are recycled in finally, even when
                // transact throws.
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(result);
                    // Flags 0 makes a synchronous call, so the sender waits for the receiver's
                    // method.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onSuccess, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onSuccess(result);
                        return;
                    }
                    // Rethrows any exception the receiver wrote into the reply.
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onFail(int errorCode, java.lang.String message) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    data.writeString(message);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onFail, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onFail(errorCode, message);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCancel() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onCancel, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onCancel();
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION, which is 1, giving 1, 2 and 3; reordering these
         * changes the codes on the wire.
         */
        static final int TRANSACTION_onSuccess = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onFail = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onCancel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        public static com.syvonix.lib.applet.ipc.ApiCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * The stub the main process and the applet process hand to FinAppAIDLRouter, FinAppAIDLService
     * and the container to receive one answer.
     */
    public static abstract class ApiCallbackStub extends Stub {
    }
}
