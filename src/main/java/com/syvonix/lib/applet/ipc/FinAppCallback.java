/*
 * Carries FinAppCallback calls between processes over Binder. A caller holding a remote binder
 * goes through Proxy, which writes an interface token and the arguments into a Parcel and
 * transacts with one code per method. The receiving Stub's onTransact reads the fields back in the
 * same order, calls its own implementation of the method and writes a reply. Both sides must agree
 * on every code, on the order of fields and on the encodings, such as a boolean sent as an int.
 * asInterface picks between the local object itself and a Proxy, so callers use the same interface
 * either way.
 */
package com.syvonix.lib.applet.ipc;

import android.os.RemoteException;

/**
 * Callback an applet process registers with the main process through
 * IFinAppAidlServer.registerSession. FinAppAIDLService reaches the applet process through it: each
 * call carries the FinAppProcess it is meant for, and a FinAppProcess argument may be null (a
 * leading presence flag carries it, as in IFinAppAidlServer).
 */
public interface FinAppCallback extends android.os.IInterface
{
    /**
     * The pid of the applet process that registered this callback; FinAppAIDLService sends a
     * process's calls only to the callbacks with that process's id.
     */
    int getProcessId() throws RemoteException;
    /**
     * True while that process is still loading appId; FinAppAIDLRouter then drops a second
     * launch of the same applet.
     */
    boolean canHandle(java.lang.String appId) throws RemoteException;
    /**
     * The main process (re)started its pool: the applet process reports its FinAppProcess again
     * through IFinAppAidlServer.registerAppletProcess.
     */
    void onAppReady() throws RemoteException;
    /**
     * Publishes event with params to the page (render layer) viewId; the answer goes to callback.
     */
    void invokeApi(com.syvonix.lib.applet.ipc.FinAppProcess finAppProcess, java.lang.String event, java.lang.String params, int viewId, com.syvonix.lib.applet.ipc.ApiCallback callback) throws RemoteException;
    /**
     * Captures the current page and hands the picture to callback.
     */
    void requestBitmap(com.syvonix.lib.applet.ipc.FinAppProcess finAppProcess, com.syvonix.lib.applet.ipc.BitmapCallback2 callback) throws RemoteException;
    /**
     * Emits event with params to the applet's service layer; the answer goes to callback.
     */
    void invokeApiSync(com.syvonix.lib.applet.ipc.FinAppProcess finAppProcess, java.lang.String event, java.lang.String params, int viewId, com.syvonix.lib.applet.ipc.ApiCallback callback) throws RemoteException;
    /**
     * Answers with the current web view info as JSON (fields url and userAgent).
     */
    void registerCallback(com.syvonix.lib.applet.ipc.FinAppProcess finAppProcess, com.syvonix.lib.applet.ipc.ApiCallback callback) throws RemoteException;
    /**
     * A call from the main process to the applet process's MainProcessCallHandler; callback may
     * be null.
     */
    void invokeApiAsync(com.syvonix.lib.applet.ipc.FinAppProcess finAppProcess, java.lang.String name, java.lang.String params, com.syvonix.lib.applet.ipc.ApiCallback callback) throws RemoteException;
    /**
     * Asks the applet to close.
     */
    void notifyState(com.syvonix.lib.applet.ipc.FinAppProcess finAppProcess) throws RemoteException;
    /**
     * Navigates back to the applet, handing it the activity name (may be null) to go back to.
     */
    void sendEvent(com.syvonix.lib.applet.ipc.FinAppProcess finAppProcess, java.lang.String activityName) throws RemoteException;

    /**
     * Base class the applet process extends to implement the callback. The instance is itself the
     * Binder handed to the main process, and transactions coming from another process arrive in
     * onTransact on a Binder thread rather than on the main thread.
     */
    public static abstract class Stub extends android.os.Binder implements com.syvonix.lib.applet.ipc.FinAppCallback {
        /**
         * Written first into every request by the Proxy, checked by enforceInterface in each case
         * below, and returned for INTERFACE_TRANSACTION. If the two sides ever disagree on this
         * string, every call fails that check.
         */
        private static final java.lang.String DESCRIPTOR = "com.syvonix.lib.applet.ipc.FinAppCallback";

        /**
         * attachInterface registers this object under DESCRIPTOR, so queryLocalInterface can find
         * it. asInterface relies on that for its in-process shortcut.
         */
        public Stub() { this.attachInterface(this, DESCRIPTOR); }

        /**
         * Turns a binder received from elsewhere into a FinAppCallback. A null binder gives null.
         * A binder owned by this process gives the Stub itself, so calls run directly with no
         * parceling. Any other binder gets a Proxy that transacts with it.
         */
        public static com.syvonix.lib.applet.ipc.FinAppCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.syvonix.lib.applet.ipc.FinAppCallback))) {
                return ((com.syvonix.lib.applet.ipc.FinAppCallback)iin);
            }
            // Each call builds a new Proxy around the binder, so two wrappers of one remote object
            // are distinct objects. Compare their asBinder() results to tell whether they reach
            // the same process.
            return new com.syvonix.lib.applet.ipc.FinAppCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers a descriptor query, as made through IBinder.getInterfaceDescriptor. This
                // case has no token check because that query carries no token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getProcessId: {
                    // Throws SecurityException when the token at the head of data differs from
                    // DESCRIPTOR, so a request built for another interface never reaches
                    // getProcessId.
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getProcessId();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_canHandle: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String appId;
                    appId = data.readString();
                    boolean _result = this.canHandle(appId);
                    reply.writeNoException();
                    // The boolean travels as 1 or 0, and Proxy.canHandle reads any nonzero int as
                    // true.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_onAppReady: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onAppReady();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_invokeApi: {
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.FinAppProcess finAppProcess;
                    // A flag of 0 gives null and nothing more is read for this argument. Any other
                    // value is followed by the FinAppProcess fields. createFromParcel must consume
                    // exactly what writeToParcel wrote, or event, params and viewId are read from
                    // the wrong offsets.
                    if ((0!=data.readInt())) {
                        finAppProcess = com.syvonix.lib.applet.ipc.FinAppProcess.CREATOR.createFromParcel(data);
                    }
                    else {
                        finAppProcess = null;
                    }
                    java.lang.String event;
                    event = data.readString();
                    java.lang.String params;
                    params = data.readString();
                    int viewId;
                    // viewId comes after the two strings and before the callback binder, matching
                    // Proxy.invokeApi. Reordering here alone would shift every later read.
                    viewId = data.readInt();
                    com.syvonix.lib.applet.ipc.ApiCallback callback;
                    // The callback crosses as a binder reference rather than as data. A null
                    // binder written by the Proxy stands for no callback.
                    callback = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
                    this.invokeApi(finAppProcess, event, params, viewId, callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestBitmap: {
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.FinAppProcess finAppProcess;
                    if ((0!=data.readInt())) {
                        finAppProcess = com.syvonix.lib.applet.ipc.FinAppProcess.CREATOR.createFromParcel(data);
                    }
                    else {
                        finAppProcess = null;
                    }
                    com.syvonix.lib.applet.ipc.BitmapCallback2 callback;
                    // Same pattern for the bitmap callback: the proxy writes a null binder when no
                    // callback was given.
                    callback = com.syvonix.lib.applet.ipc.BitmapCallback2.Stub.asInterface(data.readStrongBinder());
                    this.requestBitmap(finAppProcess, callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_invokeApiSync: {
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.FinAppProcess finAppProcess;
                    if ((0!=data.readInt())) {
                        finAppProcess = com.syvonix.lib.applet.ipc.FinAppProcess.CREATOR.createFromParcel(data);
                    }
                    else {
                        finAppProcess = null;
                    }
                    java.lang.String event;
                    event = data.readString();
                    java.lang.String params;
                    params = data.readString();
                    int viewId;
                    viewId = data.readInt();
                    com.syvonix.lib.applet.ipc.ApiCallback callback;
                    callback = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
                    // invokeApiSync uses the same layout as invokeApi (process, event, params,
                    // viewId, callback). Only the transaction code tells them apart, so mixing up
                    // the two codes would send events to the other layer without any error.
                    this.invokeApiSync(finAppProcess, event, params, viewId, callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.FinAppProcess finAppProcess;
                    if ((0!=data.readInt())) {
                        finAppProcess = com.syvonix.lib.applet.ipc.FinAppProcess.CREATOR.createFromParcel(data);
                    }
                    else {
                        finAppProcess = null;
                    }
                    com.syvonix.lib.applet.ipc.ApiCallback callback;
                    callback = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(finAppProcess, callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_invokeApiAsync: {
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.FinAppProcess finAppProcess;
                    if ((0!=data.readInt())) {
                        finAppProcess = com.syvonix.lib.applet.ipc.FinAppProcess.CREATOR.createFromParcel(data);
                    }
                    else {
                        finAppProcess = null;
                    }
                    java.lang.String name;
                    // This case reads name and params but no viewId, unlike the two event calls
                    // above.
                    name = data.readString();
                    java.lang.String params;
                    params = data.readString();
                    com.syvonix.lib.applet.ipc.ApiCallback callback;
                    callback = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
                    this.invokeApiAsync(finAppProcess, name, params, callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_notifyState: {
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.FinAppProcess finAppProcess;
                    if ((0!=data.readInt())) {
                        finAppProcess = com.syvonix.lib.applet.ipc.FinAppProcess.CREATOR.createFromParcel(data);
                    }
                    else {
                        finAppProcess = null;
                    }
                    // notifyState carries only the process argument.
                    this.notifyState(finAppProcess);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.FinAppProcess finAppProcess;
                    if ((0!=data.readInt())) {
                        finAppProcess = com.syvonix.lib.applet.ipc.FinAppProcess.CREATOR.createFromParcel(data);
                    }
                    else {
                        finAppProcess = null;
                    }
                    java.lang.String activityName;
                    // A null activityName written by the Proxy comes back as null here.
                    activityName = data.readString();
                    this.sendEvent(finAppProcess, activityName);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above, such as Binder's own ones, go to the base class. An unknown
            // code makes the transaction report false, which the Proxy sees as a false status.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.syvonix.lib.applet.ipc.FinAppCallback {
            /**
             * When set, a call whose transact returns false is passed to this object instead of a
             * reply being read. getDefaultImpl returns it.
             */
            public static com.syvonix.lib.applet.ipc.FinAppCallback sDefaultImpl;
            /**
             * The remote binder every transaction goes to. asBinder returns it, so two Proxies
             * over one binder compare equal by asBinder().
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int getProcessId() throws android.os.RemoteException {
                // Both parcels come from Android's parcel pool. They go back to it in the finally
                // block in every case: success, a RemoteException from transact, and the early
                // return to the default implementation.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call synchronous: this thread blocks until the applet
                    // process's getProcessId has returned and the reply is filled.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getProcessId, data, _reply, 0);
                    // A false status, such as an unknown code on the receiving side, is routed to
                    // the default implementation when one is set.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getProcessId();
                    }
                    // Rethrows an exception that the receiving side wrote into the reply. It must
                    // run before readInt, because that header comes before the result.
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
            public boolean canHandle(java.lang.String appId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // appId is the only argument and follows the token directly.
                    data.writeString(appId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_canHandle, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().canHandle(appId);
                    }
                    _reply.readException();
                    // Any nonzero int reads as true, matching the 1 or 0 the Stub writes.
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void onAppReady() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // onAppReady carries only the token, yet it still waits for the applet process
                    // to return before this method does.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onAppReady, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onAppReady();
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
            public void invokeApi(com.syvonix.lib.applet.ipc.FinAppProcess finAppProcess, java.lang.String event, java.lang.String params, int viewId, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null finAppProcess is sent as the int 0 alone. Otherwise 1 is written,
                    // then the object's own fields. This mirrors the read in Stub.onTransact and
                    // must stay in step with it.
                    if ((finAppProcess!=null)) {
                        data.writeInt(1);
                        finAppProcess.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // event, params and viewId must stay in this order, which the Stub reads in
                    // the same sequence.
                    data.writeString(event);
                    data.writeString(params);
                    data.writeInt(viewId);
                    // A null callback is written as a null binder so the field is still present
                    // and the Stub's read stays aligned.
                    data.writeStrongBinder(((callback!=null))?(callback.asBinder()):(null));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_invokeApi, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().invokeApi(finAppProcess, event, params, viewId, callback);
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
            public void requestBitmap(com.syvonix.lib.applet.ipc.FinAppProcess finAppProcess, com.syvonix.lib.applet.ipc.BitmapCallback2 callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((finAppProcess!=null)) {
                        data.writeInt(1);
                        finAppProcess.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // Only the process and the bitmap callback binder follow the token.
                    data.writeStrongBinder(((callback!=null))?(callback.asBinder()):(null));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_requestBitmap, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().requestBitmap(finAppProcess, callback);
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
            public void invokeApiSync(com.syvonix.lib.applet.ipc.FinAppProcess finAppProcess, java.lang.String event, java.lang.String params, int viewId, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((finAppProcess!=null)) {
                        data.writeInt(1);
                        finAppProcess.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    data.writeString(event);
                    data.writeString(params);
                    data.writeInt(viewId);
                    // invokeApiSync uses the same field order as invokeApi, so a change to one
                    // layout must be made to both methods and both Stub cases.
                    data.writeStrongBinder(((callback!=null))?(callback.asBinder()):(null));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_invokeApiSync, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().invokeApiSync(finAppProcess, event, params, viewId, callback);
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
            public void registerCallback(com.syvonix.lib.applet.ipc.FinAppProcess finAppProcess, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((finAppProcess!=null)) {
                        data.writeInt(1);
                        finAppProcess.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // registerCallback sends the process, then the callback binder, which receives
                    // the web view info answer.
                    data.writeStrongBinder(((callback!=null))?(callback.asBinder()):(null));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerCallback, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().registerCallback(finAppProcess, callback);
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
            public void invokeApiAsync(com.syvonix.lib.applet.ipc.FinAppProcess finAppProcess, java.lang.String name, java.lang.String params, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((finAppProcess!=null)) {
                        data.writeInt(1);
                        finAppProcess.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // name comes before params here, and there is no viewId between params and the
                    // callback.
                    data.writeString(name);
                    data.writeString(params);
                    data.writeStrongBinder(((callback!=null))?(callback.asBinder()):(null));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_invokeApiAsync, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().invokeApiAsync(finAppProcess, name, params, callback);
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
            public void notifyState(com.syvonix.lib.applet.ipc.FinAppProcess finAppProcess) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((finAppProcess!=null)) {
                        data.writeInt(1);
                        finAppProcess.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // notifyState sends the token and the process only. The call still blocks
                    // until the applet process has handled the close request.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_notifyState, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().notifyState(finAppProcess);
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
            public void sendEvent(com.syvonix.lib.applet.ipc.FinAppProcess finAppProcess, java.lang.String activityName) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((finAppProcess!=null)) {
                        data.writeInt(1);
                        finAppProcess.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // activityName may be null. It is written as a null string and read back as
                    // null by the Stub.
                    data.writeString(activityName);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_sendEvent, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().sendEvent(finAppProcess, activityName);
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
         * Codes count up from FIRST_CALL_TRANSACTION, which is 1, so getProcessId is 1, invokeApi
         * is 4 and sendEvent is 10. The code alone selects the method on the receiving side, so
         * both processes must use this same numbering.
         */
        static final int TRANSACTION_getProcessId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_canHandle = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onAppReady = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_invokeApi = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_requestBitmap = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_invokeApiSync = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_invokeApiAsync = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_notifyState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_sendEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);

        /**
         * Returns the fallback the Proxy methods use when transact returns false. It is null until
         * something assigns Proxy.sDefaultImpl.
         */
        public static com.syvonix.lib.applet.ipc.FinAppCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
