/*
 * Defines a binder interface with one argument-free call, built like IPlayerService.
 * OnPreparedStub is the receiving end, and its Proxy is the sending end. asInterface picks between
 * the two by whether the binder lives in the caller's process. The proxy writes only the interface
 * token, transacts and waits for the reply.
 */
package com.syvonix.lib.applet.media.video;

import android.os.RemoteException;

/**
 * Binder callback from the player service: the service calls onPrepared in the client's process
 * once the player it prepares is ready.
 */
public interface OnPrepared extends android.os.IInterface
{
    void onPrepared() throws RemoteException;

    /**
     * Client side. An implementation extends OnPreparedStub; the call arrives on a binder thread.
     */
    public static abstract class OnPreparedStub extends android.os.Binder implements com.syvonix.lib.applet.media.video.OnPrepared {
        private static final java.lang.String DESCRIPTOR = "com.syvonix.lib.applet.media.video.OnPrepared";

        /**
         * Registering under DESCRIPTOR lets asInterface return this object directly when the
         * service runs in the same process.
         */
        public OnPreparedStub() { this.attachInterface(this, DESCRIPTOR); }

        public static com.syvonix.lib.applet.media.video.OnPrepared asInterface(android.os.IBinder obj) {
            // A null binder gives null, so a caller without a callback gets no proxy.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.syvonix.lib.applet.media.video.OnPrepared))) {
                return ((com.syvonix.lib.applet.media.video.OnPrepared)iin);
            }
            return new com.syvonix.lib.applet.media.video.OnPrepared.OnPreparedStub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // This case is reached only for the single code the Proxy sends.
                case TRANSACTION_onPrepared: {
                    // The check throws before onPrepared runs if the parcel carries another
                    // interface's token.
                    data.enforceInterface(DESCRIPTOR);
                    this.onPrepared();
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.syvonix.lib.applet.media.video.OnPrepared {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onPrepared() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Being a two-way call, this holds the calling thread until the client's
                    // onPrepared has returned.
                    mRemote.transact(OnPreparedStub.TRANSACTION_onPrepared, data, _reply, 0);
                    // An exception the client wrote back is rethrown here, in the caller.
                    _reply.readException();
                }
                finally {
                    // Both parcels are recycled even when the transaction throws.
                    _reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * The Stub and its Proxy share this code; a second method would take the next offset.
         */
        static final int TRANSACTION_onPrepared = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}
