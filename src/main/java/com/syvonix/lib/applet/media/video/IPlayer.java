/*
 * Declares the calls a client makes on one player in the player service and carries them across a
 * Binder. Proxy, on the client side, writes the interface token and each argument into a Parcel
 * and sends it with a fixed transaction code; Stub, on the service side, checks the token, reads
 * the arguments back in the same order, calls the real method and writes the result. asInterface
 * picks between the two, handing back the object itself when it lives in the caller's process.
 * Every call waits for its reply, and an exception the service reports is rethrown to the caller
 * by readException.
 */
package com.syvonix.lib.applet.media.video;

import android.os.RemoteException;

/**
 * Binder contract of one player in the player service. The service plays the media itself, so
 * playback goes on, with its notification, while the client's pages are in the background.
 * Arguments travel in the order the Proxy writes them and the Stub reads them.
 */
public interface IPlayer extends android.os.IInterface
{
    /**
     * The id of the page that owns this player.
     */
    int getPageId() throws RemoteException;
    /**
     * The id of this player in its page.
     */
    java.lang.String getPlayerId() throws RemoteException;
    /**
     * The state code of the player (VideoPlayer's STATE_ codes).
     */
    int getState() throws RemoteException;
    /**
     * The playback position in milliseconds.
     */
    int getPosition() throws RemoteException;
    /**
     * Loads src, and once it is prepared seeks to position, starts and calls the callback.
     */
    void prepare(java.lang.String src, int position, com.syvonix.lib.applet.media.video.OnPrepared callback) throws RemoteException;
    void start() throws RemoteException;
    void pause() throws RemoteException;
    void stop() throws RemoteException;
    void setMuted(boolean muted) throws RemoteException;
    /**
     * Shows the playback notification for this player and keeps the service in the foreground.
     */
    void showNotification(java.lang.String title, android.graphics.Bitmap cover) throws RemoteException;
    void hideNotification() throws RemoteException;
    /**
     * Releases the player and forgets it.
     */
    void release() throws RemoteException;

    /**
     * Base class for the service's player: a subclass supplies the IPlayer methods, and onTransact
     * turns each incoming transaction into a call on them.
     */
    public static abstract class Stub extends android.os.Binder implements com.syvonix.lib.applet.media.video.IPlayer {
        /**
         * Written first into every request and checked by the Stub before each call, so both sides
         * must use the same string; INTERFACE_TRANSACTION also returns it.
         */
        private static final java.lang.String DESCRIPTOR = "com.syvonix.lib.applet.media.video.IPlayer";

        /**
         * attachInterface registers this object under DESCRIPTOR, which lets queryLocalInterface
         * find it when the binder is used in the same process.
         */
        public Stub() { this.attachInterface(this, DESCRIPTOR); }

        /**
         * A null binder gives null. A binder from the same process answers queryLocalInterface
         * with the Stub itself, which is returned as is, so calls are direct method calls with no
         * Parcels; any other binder is wrapped in a Proxy, whose calls go through transact.
         */
        public static com.syvonix.lib.applet.media.video.IPlayer asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.syvonix.lib.applet.media.video.IPlayer))) {
                return ((com.syvonix.lib.applet.media.video.IPlayer)iin);
            }
            // A new Proxy is made on every call for a remote binder, so two results can be
            // different objects while sharing the same remote binder.
            return new com.syvonix.lib.applet.media.video.IPlayer.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is its own binder; Proxy returns the remote one instead.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Each case reads exactly what the matching Proxy method wrote, in the same order;
            // reading a field out of order would shift every value after it.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the query for the interface name without a token check.
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Calls without a result stop after writeNoException; calls with one write it
                // right after, in the type the Proxy reads.
                case TRANSACTION_getPageId: {
                    // enforceInterface reads the token the Proxy wrote and throws if it isn't
                    // DESCRIPTOR, so a parcel meant for another interface never reaches the
                    // player.
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getPageId();
                    // writeNoException goes before the result, because the Proxy reads the
                    // exception header first and then the int.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getPlayerId: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getPlayerId();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getPosition: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getPosition();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_prepare: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    // The callback arrives as a strong binder and is turned back into an
                    // OnPrepared, so the service can call the client once the media is prepared.
                    com.syvonix.lib.applet.media.video.OnPrepared _arg2 = com.syvonix.lib.applet.media.video.OnPrepared.OnPreparedStub.asInterface(data.readStrongBinder());
                    // When the call comes from another process, onTransact and so this prepare run
                    // on one of the service's Binder threads, not its main thread.
                    this.prepare(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    this.start();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface(DESCRIPTOR);
                    this.pause();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setMuted: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int means muted; the Proxy writes 1 or 0.
                    boolean _arg0 = (0!=data.readInt());
                    this.setMuted(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_showNotification: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    android.graphics.Bitmap _arg1;
                    // A leading int says whether a Bitmap follows: 1 means its parcel follows and
                    // is rebuilt with Bitmap.CREATOR, 0 means the cover is null and nothing more
                    // was written.
                    if ((0!=data.readInt())) {
                        _arg1 = android.graphics.Bitmap.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg1 = null;
                    }
                    this.showNotification(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_hideNotification: {
                    data.enforceInterface(DESCRIPTOR);
                    this.hideNotification();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_release: {
                    data.enforceInterface(DESCRIPTOR);
                    this.release();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes this switch doesn't know go to Binder's own handling, which returns false for
            // calls it doesn't recognise.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side of each call: every method is a blocking round trip to the service's Stub
         * through mRemote.
         */
        private static class Proxy implements com.syvonix.lib.applet.media.video.IPlayer {
            /**
             * The service's binder; asInterface passes it in and nothing here reassigns it.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the remote binder, so passing this Proxy on to another call sends the
                // service's own player binder, not a new one.
                return mRemote;
            }

            @Override
            public int getPageId() throws android.os.RemoteException {
                // Both parcels come from the shared pool and go back in finally, even when
                // transact or readException throws, so a failed call doesn't keep them.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    // The token must be the first thing written, as the Stub's enforceInterface
                    // reads it first.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way call: the thread waits until the service has
                    // run getPageId and written the reply.
                    mRemote.transact(Stub.TRANSACTION_getPageId, data, _reply, 0);
                    // Rethrows an exception the service wrote in place of writeNoException; only
                    // when none came is the int read.
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getPlayerId() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPlayerId, data, _reply, 0);
                    _reply.readException();
                    // A null id written by the service comes back as null.
                    _result = _reply.readString();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int getState() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getState, data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int getPosition() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPosition, data, _reply, 0);
                    _reply.readException();
                    // Milliseconds in an int, so the largest position that fits is 2147483647 ms,
                    // about 24.8 days.
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void prepare(java.lang.String src, int position, com.syvonix.lib.applet.media.video.OnPrepared callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(src);
                    data.writeInt(position);
                    // Only the callback's binder is sent; a null callback is written as a null
                    // binder.
                    data.writeStrongBinder(((((callback!=null))?(callback.asBinder()):(null))));
                    mRemote.transact(Stub.TRANSACTION_prepare, data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void start() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_start, data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void pause() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_pause, data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stop() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stop, data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setMuted(boolean muted) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The flag goes as 1 or 0, the form the Stub's nonzero test expects.
                    data.writeInt(((muted)?(1):(0)));
                    mRemote.transact(Stub.TRANSACTION_setMuted, data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void showNotification(java.lang.String title, android.graphics.Bitmap cover) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(title);
                    // The flag int lets the Stub tell a null cover from a written one; the
                    // Bitmap's own parcel follows only when it is 1.
                    if ((cover!=null)) {
                        data.writeInt(1);
                        // The whole Bitmap goes into this parcel, so its size counts against the
                        // Binder transaction buffer.
                        cover.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_showNotification, data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void hideNotification() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_hideNotification, data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void release() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_release, data, _reply, 0);
                    // As with every other call, the service's release method has returned before
                    // this call does.
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in the order the methods are declared;
         * Proxy and Stub must share them, so adding a method at the end keeps the others' codes,
         * while inserting one in the middle shifts every code after it.
         */
        static final int TRANSACTION_getPageId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getPlayerId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getPosition = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_prepare = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_start = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_pause = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_stop = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_setMuted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_showNotification = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_hideNotification = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_release = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
    }
}
