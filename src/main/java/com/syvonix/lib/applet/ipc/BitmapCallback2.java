/*
 * A one-method binder interface in the standard AIDL shape, carrying an optional Bitmap from an
 * applet process back to the caller. The Proxy writes a presence flag and then the bitmap, the
 * Stub reads the flag and rebuilds the bitmap only when it is nonzero, and asInterface chooses
 * between them. Flag and bitmap must be written and read in the same order on both sides.
 */
package com.syvonix.lib.applet.ipc;

import android.graphics.Bitmap;
import android.os.RemoteException;

/**
 * Receives the picture an applet process captured of its current page. A null bitmap means no
 * picture could be taken.
 */
public interface BitmapCallback2 extends android.os.IInterface
{
    /**
     * The bitmap is flattened into the parcel, so a large picture counts toward the binder
     * transaction size limit.
     */
    void onResult(Bitmap bitmap) throws RemoteException;

    /**
     * Receiving side; the subclass overrides onResult, which runs on a binder thread when the
     * picture comes from another process.
     */
    public static abstract class Stub extends android.os.Binder implements com.syvonix.lib.applet.ipc.BitmapCallback2 {
        private static final java.lang.String DESCRIPTOR = "com.syvonix.lib.applet.ipc.BitmapCallback2";

        public Stub() { this.attachInterface(this, DESCRIPTOR); }

        /**
         * Null for a null binder, the Stub itself in the same process, otherwise a Proxy.
         */
        public static com.syvonix.lib.applet.ipc.BitmapCallback2 asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.syvonix.lib.applet.ipc.BitmapCallback2))) {
                return ((com.syvonix.lib.applet.ipc.BitmapCallback2)iin);
            }
            return new com.syvonix.lib.applet.ipc.BitmapCallback2.Stub.Proxy(obj);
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
                case TRANSACTION_onResult: {
                    data.enforceInterface(DESCRIPTOR);
                    android.graphics.Bitmap bitmap;
                    // Presence flag written by the Proxy: nonzero means a Bitmap follows.
                    if ((0!=data.readInt())) {
                        // Rebuilds the bitmap's pixels from the parcel in the receiving process.
                        bitmap = android.graphics.Bitmap.CREATOR.createFromParcel(data);
                    }
                    else {
                        // A null sent by the Proxy and an absent picture arrive the same way.
                        bitmap = null;
                    }
                    this.onResult(bitmap);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.syvonix.lib.applet.ipc.BitmapCallback2 {
            public static com.syvonix.lib.applet.ipc.BitmapCallback2 sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResult(android.graphics.Bitmap bitmap) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 and then the bitmap, or only 0 for null, matching the order the
                    // Stub reads.
                    if ((bitmap!=null)) {
                        data.writeInt(1);
                        bitmap.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes the call synchronous, so the capturing process waits until
                    // onResult returns.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onResult, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onResult(bitmap);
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
        }

        /**
         * The only code, FIRST_CALL_TRANSACTION + 0; it cannot clash with ApiCallback's codes
         * because each call carries its own descriptor.
         */
        static final int TRANSACTION_onResult = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Null unless sDefaultImpl is set; the Proxy uses it only when transact reports the code
         * as unknown.
         */
        public static com.syvonix.lib.applet.ipc.BitmapCallback2 getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * The stub the main process hands to FinAppAIDLRouter.capturePicture.
     */
    public static abstract class BitmapCallbackStub extends Stub {
    }
}
