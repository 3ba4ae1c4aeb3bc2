/*
 * Defines the binder interface through which a client reaches the player service. The service
 * extends Stub, and the client gets back either the service object itself or a Proxy around its
 * binder. Each Proxy call writes the interface token and its arguments to a parcel, transacts with
 * its code, and rethrows any exception the other side wrote. Stub.onTransact reads the same values
 * in the same order and calls the service's method. The transaction codes and the order of writes
 * and reads must match on both sides, or arguments are read as the wrong values.
 */
package com.syvonix.lib.applet.media.video;

import android.os.RemoteException;

/**
 * Binder contract of the player service. The service keys its clients by calling pid: a client
 * beats regularly, and the players of a client that stops beating are paused.
 */
public interface IPlayerService extends android.os.IInterface
{
    void heartBeat() throws RemoteException;

    /**
     * Returns the player of this page and id in the calling process, made on first use.
     */
    com.syvonix.lib.applet.media.video.IPlayer obtainPlayer(int pageId, java.lang.String playerId) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.syvonix.lib.applet.media.video.IPlayerService {
        private static final java.lang.String DESCRIPTOR = "com.syvonix.lib.applet.media.video.IPlayerService";

        /**
         * Registering this object under DESCRIPTOR is what lets queryLocalInterface in asInterface
         * find it when caller and service share a process.
         */
        public Stub() { this.attachInterface(this, DESCRIPTOR); }

        public static com.syvonix.lib.applet.media.video.IPlayerService asInterface(android.os.IBinder obj) {
            // A null binder gives a null service, not a proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface finds an object only when the binder lives in this process. The
            // caller then calls the service directly, with no parcels.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.syvonix.lib.applet.media.video.IPlayerService))) {
                return ((com.syvonix.lib.applet.media.video.IPlayerService)iin);
            }
            return new com.syvonix.lib.applet.media.video.IPlayerService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the descriptor query so the other side can check which interface this
                // binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_heartBeat: {
                    // The Proxy writes the token first, so this check runs before any argument is
                    // read, and it throws on a parcel meant for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    this.heartBeat();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_obtainPlayer: {
                    data.enforceInterface(DESCRIPTOR);
                    // The arguments are read in the order Proxy.obtainPlayer wrote them: the int
                    // page id, then the string.
                    int _arg0 = data.readInt();
                    java.lang.String _arg1 = data.readString();
                    com.syvonix.lib.applet.media.video.IPlayer _result = this.obtainPlayer(_arg0, _arg1);
                    reply.writeNoException();
                    // The player goes back as a binder reference, so calls on it come back here.
                    reply.writeStrongBinder((((_result!=null))?(_result.asBinder()):(null)));
                    return true;
                }
            }
            // Any code not listed here goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.syvonix.lib.applet.media.video.IPlayerService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void heartBeat() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call: the thread waits until the service's
                    // onTransact has returned.
                    mRemote.transact(Stub.TRANSACTION_heartBeat, data, _reply, 0);
                    // Rethrows here an exception the service wrote in place of writeNoException.
                    _reply.readException();
                }
                finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public com.syvonix.lib.applet.media.video.IPlayer obtainPlayer(int pageId, java.lang.String playerId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                com.syvonix.lib.applet.media.video.IPlayer _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pageId);
                    data.writeString(playerId);
                    mRemote.transact(Stub.TRANSACTION_obtainPlayer, data, _reply, 0);
                    _reply.readException();
                    // The binder written by Stub.onTransact becomes an IPlayer again through
                    // IPlayer's own Stub.asInterface.
                    _result = com.syvonix.lib.applet.media.video.IPlayer.Stub.asInterface(_reply.readStrongBinder());
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order, and Stub and Proxy
         * share them, so both ends stay in agreement.
         */
        static final int TRANSACTION_heartBeat = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_obtainPlayer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }
}
