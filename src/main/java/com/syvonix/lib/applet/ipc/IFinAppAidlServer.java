/*
 * Defines the Binder contract between applet processes and a server process, in the Android AIDL
 * stub-and-proxy pattern. A caller gets an IFinAppAidlServer from Stub.asInterface. In the same
 * process that is the Stub subclass itself; otherwise it is a Proxy that flattens each call's
 * arguments into a Parcel, sends it under a transaction code and reads back an exception header
 * and any result. On the receiving side, Stub.onTransact checks the interface token, reads the
 * arguments in the same order and calls the method a subclass implements. Proxy and Stub share
 * DESCRIPTOR and the TRANSACTION_ codes. Fields carry no names on the wire, so each method's write
 * order must equal its read order.
 */
package com.syvonix.lib.applet.ipc;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.Map;

/**
 * Every method declares RemoteException because a Proxy call crosses a process boundary and the
 * remote binder can die during the call. A caller in the same process reaches the Stub subclass
 * directly, so it sees whatever that implementation throws.
 */
public interface IFinAppAidlServer extends android.os.IInterface
{
    /**
     * The four process methods take a FinAppProcess parcelable that may be null. A leading int
     * flag carries presence, so null reaches the implementation as null rather than failing to
     * marshal.
     */
    void registerAppletProcess(com.syvonix.lib.applet.ipc.FinAppProcess data) throws RemoteException;
    /**
     * Takes the same nullable FinAppProcess as registerAppletProcess and is marshalled the same
     * way: an int presence flag, then the parcelable body if the flag is nonzero.
     */
    void unregisterAppletProcess(com.syvonix.lib.applet.ipc.FinAppProcess data) throws RemoteException;
    void addAppletProcess(com.syvonix.lib.applet.ipc.FinAppProcess data) throws RemoteException;
    void notifyAppletProcessRemoved(com.syvonix.lib.applet.ipc.FinAppProcess data) throws RemoteException;

    /**
     * Each lifecycle notification is keyed only by one appId string. The Proxy writes it with
     * writeString, so a null appId reaches the implementation as null rather than failing on the
     * sending side.
     */
    void notifyAppletPause(java.lang.String appId) throws RemoteException;
    void notifyAppletStop(java.lang.String appId) throws RemoteException;
    void notifyAppletStart(java.lang.String appId) throws RemoteException;
    /**
     * Carries one string and returns nothing. The caller still blocks until the server has run the
     * method, because the Proxy waits for a reply and reads its exception header.
     */
    void finishRunningApplet(String appId) throws RemoteException;

    /**
     * Two strings travel in declaration order. The Stub reads the first as appId and the second as
     * the error message, whatever its local variables are called.
     */
    void notifyAppletFailure(java.lang.String appId, java.lang.String errMsg) throws RemoteException;
    void notifyAppletSessionInvalid(java.lang.String appId) throws RemoteException;
    /**
     * Returns the implementation's boolean. The Stub encodes it as int 1 or 0 after the reply
     * header, and the Proxy turns any nonzero int back into true.
     */
    boolean launchApp(java.lang.String appParameter) throws RemoteException;
    /**
     * Three strings are sent positionally. The Stub's locals are named appId, path and query, but
     * they land in appId, params and fromAppId of this method in that order.
     */
    void navigateToApplet(java.lang.String appId, java.lang.String params, java.lang.String fromAppId) throws RemoteException;
    /**
     * Four strings are written and read in declaration order, so the first string on the wire is
     * apiServer and the last is fromAppId. Renaming locals on either side has no effect, but
     * reordering the writes or the reads would shift every value by one slot.
     */
    void navigateToAppletOnServer(java.lang.String apiServer, String appId, String params, String fromAppId) throws RemoteException;
    /**
     * Carries a single string, passed through unchanged. Proxy and Stub call it appId locally,
     * while this declaration calls it json.
     */
    void restartApplet(java.lang.String json) throws RemoteException;
    void navigateBackToApplet(java.lang.String appId, java.lang.String params, java.lang.String toAppId) throws RemoteException;
    void notifyAppletInitComplete(java.lang.String appId) throws RemoteException;
    void recordAppletUsage(java.lang.String appId) throws RemoteException;

    /**
     * Each Map getter sends only the interface token. The Stub writes the returned map with
     * writeMap and the Proxy rebuilds it with readHashMap, so keys and values must be types Parcel
     * can write. The raw Map type reflects that the wire format carries no generic type
     * information.
     */
    Map getInnerRegisteredViews() throws RemoteException;
    Map getRegisteredViews() throws RemoteException;
    /**
     * Returns a single string read back with readString. A null session id from the implementation
     * arrives as null on the calling side.
     */
    java.lang.String getSessionId() throws RemoteException;
    Map getTransitionAnims() throws RemoteException;
    Map getUserInfo() throws RemoteException;

    /**
     * Same reply layout as launchApp: the no-exception header, then the boolean as an int.
     */
    boolean contact(java.lang.String json) throws RemoteException;
    void notifyAppletResume(java.lang.String appId) throws RemoteException;
    /**
     * The callback is sent as a binder reference, not as a copied value. The implementation can
     * call back into the caller's process through it, including after this void method has
     * returned.
     */
    void onAppletProcessCall(java.lang.String name, java.lang.String data, ApiCallback callback) throws RemoteException;
    /**
     * Returns void, so the registered menu items can only reach the caller through the callback
     * binder sent with the request.
     */
    void getRegisteredMoreMenuItems(java.lang.String appletId, ApiCallback callback) throws RemoteException;
    /**
     * Four strings go first, then a nullable Bitmap behind an int flag, then the callback binder.
     * The Bitmap is written into the same request Parcel, so a large icon counts against the
     * binder transaction size limit.
     */
    void onRegisteredMoreMenuItemClicked(String appletId, String path, String menuItemId, String title, Bitmap icon, ApiCallback callback) throws RemoteException;
    void shareAppMessage(String appInfo, Bitmap bitmap, ApiCallback callback) throws RemoteException;

    /**
     * Takes a nullable Bundle, marshalled with an int presence flag, and returns a boolean encoded
     * as int 1 or 0.
     */
    boolean feedback(Bundle messageBundle) throws RemoteException;

    /**
     * Both session methods send only the FinAppCallback's binder. The Stub rebuilds an interface
     * from it with FinAppCallback.Stub.asInterface before calling the implementation.
     */
    void registerSession(FinAppCallback callback) throws RemoteException;
    void unregisterSession(FinAppCallback callback) throws RemoteException;

    /**
     * Only a callback binder is sent and the method returns void, so any result has to come back
     * through that callback.
     */
    void getPhoneNumber(ApiCallback callback) throws RemoteException;
    void chooseAvatar(ApiCallback callback) throws RemoteException;

    void onNavigationBarCloseButtonClicked(String appId) throws RemoteException;

    /**
     * Two strings are sent in declaration order. The Proxy names them appId and key, and they
     * reach codeId and appletId here by position.
     */
    void renameAppletProcess(String codeId, String appletId) throws RemoteException;
    /**
     * Two strings are sent positionally. The Proxy and Stub call the second one message, and it
     * lands in info.
     */
    void startEncryptedApplet(String appId, String info) throws RemoteException;

    /**
     * All log methods share the same first seven fields in the same order: appletId,
     * appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl. Only the
     * trailing fields differ per method.
     * Keep that prefix order identical in Proxy and Stub.
     */
    void logSimpleEvent(String appletId, String appletVersion, int appletSequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String payload,
                        long timestamp)
            throws RemoteException;

    /**
     * In this method duration comes before detail and timestamp, and payload and extra follow
     * timestamp. This differs from logEvent, so one method's marshalling must not be copied onto
     * the other.
     */
    void logDetailedEvent(String appletId, String appletVersion, int appletSequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long duration,
                          String detail, long timestamp, String payload, String extra)
            throws RemoteException;

    /**
     * Same wire layout as logExposureEvent: the seven-field prefix, then pageId and pagePath as
     * strings, then timestamp as a long.
     */
    void logTimedEvent(String appletId, String appletVersion, int appletSequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String pageId,
                       String pagePath, long timestamp)
            throws RemoteException;

    /**
     * Here startTime is the first trailing long, before endTime and timestamp. Both sides read
     * the three longs positionally, so swapping any two corrupts values silently without an error.
     */
    void logEvent(String appletId, String appletVersion, int appletSequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long startTime, long endTime,
                  long timestamp, String payload)
            throws RemoteException;

    /**
     * After the shared prefix come two strings, detail then payload, and then the timestamp long.
     * Both strings share a type, so only their order tells them apart.
     */
    void logCustomEvent(String appletId, String appletVersion, int appletSequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String detail, String payload,
                        long timestamp)
            throws RemoteException;

    /**
     * pageId and pagePath are both strings. A swap between writer and reader would not be
     * detected.
     */
    void logExposureEvent(String appletId, String appletVersion, int appletSequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String pageId,
                          String pagePath, long timestamp)
            throws RemoteException;

    /**
     * Same parameter list and wire layout as logSimpleEvent: the prefix, then payload, then
     * timestamp.
     */
    void logClickEvent(String appletId, String appletVersion, int appletSequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String payload,
                       long timestamp)
            throws RemoteException;

    /**
     * Unlike logTimedEvent, this method has payload after timestamp. The Stub reads it last to
     * match.
     */
    void logTimedEventExtra(String appletId, String appletVersion, int appletSequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String eventType,
                            String eventName, long timestamp, String payload)
            throws RemoteException;

    /**
     * This is the receiving end. A subclass implements the interface methods, and the Binder
     * framework calls onTransact with each incoming Parcel. The constructor's attachInterface call
     * registers this object under DESCRIPTOR, which is what lets asInterface recognize a caller in
     * the same process through queryLocalInterface.
     */
    public static abstract class Stub extends android.os.Binder implements com.syvonix.lib.applet.ipc.IFinAppAidlServer {
        /**
         * The Proxy writes this token first in every request, and enforceInterface in each case
         * rejects a Parcel that does not start with it. queryLocalInterface also matches on it, so
         * both ends must use the identical string.
         */
        private static final java.lang.String DESCRIPTOR = "com.syvonix.lib.applet.ipc.IFinAppAidlServer";
        public Stub() { this.attachInterface(this, DESCRIPTOR); }

        /**
         * Example: a binder obtained from a service in another process has no local interface, so
         * queryLocalInterface returns null and a new Proxy wraps it. The same service bound in its
         * own process returns the Stub itself, and calls then run directly on the caller's thread
         * with no parceling.
         */
        public static com.syvonix.lib.applet.ipc.IFinAppAidlServer asInterface(android.os.IBinder obj) {
            // A null binder yields null, not a Proxy, so callers must check the result before
            // using it.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check means an object registered under this descriptor but not
            // implementing IFinAppAidlServer is wrapped in a Proxy instead of being cast.
            if (((iin!=null)&&(iin instanceof com.syvonix.lib.applet.ipc.IFinAppAidlServer))) {
                return ((com.syvonix.lib.applet.ipc.IFinAppAidlServer)iin);
            }
            // Each call creates a fresh Proxy. Two calls with the same binder give distinct Proxy
            // objects whose asBinder returns that same binder.
            return new com.syvonix.lib.applet.ipc.IFinAppAidlServer.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is itself the Binder that the framework transacts on, so it returns itself.
            return this;
        }

        /**
         * Dispatches on the transaction code. Each case reads arguments in exactly the order the
         * matching Proxy method writes them, calls the implementation, then writes the
         * no-exception header and any result. Returning true tells the framework the code was
         * handled. Codes with no case fall through to Binder.onTransact at the end.
         */
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // This system code asks a binder for its descriptor. It comes without an interface
                // token, so the case writes DESCRIPTOR and returns without calling
                // enforceInterface.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerAppletProcess: {
                    // The token precedes all arguments, so enforceInterface must run first. It
                    // both rejects a foreign caller's Parcel and advances the read position to the
                    // first argument.
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.FinAppProcess clientProcess;
                    // This reads the presence flag the Proxy wrote: 0 means null, and any other
                    // value means a FinAppProcess body follows, built by its CREATOR. Skipping the
                    // flag would misalign this read and every read after it.
                    if ((0!=data.readInt())) {
                        clientProcess = com.syvonix.lib.applet.ipc.FinAppProcess.CREATOR.createFromParcel(data);
                    }
                    else {
                        clientProcess = null;
                    }
                    this.registerAppletProcess(clientProcess);
                    // writeNoException must come before any result, because the Proxy's
                    // readException consumes this header before it reads anything else from the
                    // reply.
                    reply.writeNoException();
                    return true;
                }

                // The case reads one string. readString returns null when the Proxy wrote null,
                // and that null is passed on as is.
                case TRANSACTION_notifyAppletStart: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String appId;
                    appId = data.readString();
                    this.notifyAppletStart(appId);
                    reply.writeNoException();
                    return true;
                }

                // The case reads one appId string and writes only the header, since the method
                // returns void.
                case TRANSACTION_notifyAppletSessionInvalid: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String appId;
                    appId = data.readString();
                    this.notifyAppletSessionInvalid(appId);
                    reply.writeNoException();
                    return true;
                }

                // The local is named appId but receives the only string the Proxy sends, which
                // restartApplet gets unchanged.
                case TRANSACTION_restartApplet: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId;
                    appId = data.readString();
                    this.restartApplet(appId);
                    reply.writeNoException();
                    return true;
                }

                // One string is read and forwarded. Pause, stop, start and resume each use their
                // own transaction code, so the implementation never has to tell them apart from
                // the payload.
                case TRANSACTION_notifyAppletPause: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String appId;
                    appId = data.readString();
                    this.notifyAppletPause(appId);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_notifyAppletStop: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String appId;
                    appId = data.readString();
                    this.notifyAppletStop(appId);
                    reply.writeNoException();
                    return true;
                }

                // Uses the same flag-then-body layout as registerAppletProcess. The flag must be
                // consumed even when it is 0, so that the Parcel position stays correct.
                case TRANSACTION_unregisterAppletProcess: {
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.FinAppProcess clientProcess;
                    if ((0!=data.readInt())) {
                        clientProcess = com.syvonix.lib.applet.ipc.FinAppProcess.CREATOR.createFromParcel(data);
                    }
                    else {
                        clientProcess = null;
                    }
                    this.unregisterAppletProcess(clientProcess);
                    reply.writeNoException();
                    return true;
                }

                // Two strings are read in write order. The first is passed as appId and the second
                // as the failure message, although the local calls it preference.
                case TRANSACTION_notifyAppletFailure: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String appId;
                    appId = data.readString();
                    java.lang.String preference;
                    preference = data.readString();
                    this.notifyAppletFailure(appId, preference);
                    reply.writeNoException();
                    return true;
                }

                // The one string read here is forwarded unchanged. The local name path has no
                // effect on what is sent.
                case TRANSACTION_notifyAppletInitComplete: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String path;
                    path = data.readString();
                    this.notifyAppletInitComplete(path);
                    reply.writeNoException();
                    return true;
                }

                // Same nullable FinAppProcess handling as registerAppletProcess, under a different
                // transaction code.
                case TRANSACTION_addAppletProcess: {
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.FinAppProcess clientProcess;
                    if ((0!=data.readInt())) {
                        clientProcess = com.syvonix.lib.applet.ipc.FinAppProcess.CREATOR.createFromParcel(data);
                    }
                    else {
                        clientProcess = null;
                    }
                    this.addAppletProcess(clientProcess);
                    reply.writeNoException();
                    return true;
                }

                // Same nullable FinAppProcess handling again. Only the transaction code tells this
                // call apart from the other three process methods.
                case TRANSACTION_notifyAppletProcessRemoved: {
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.FinAppProcess clientProcess;
                    if ((0!=data.readInt())) {
                        clientProcess = com.syvonix.lib.applet.ipc.FinAppProcess.CREATOR.createFromParcel(data);
                    }
                    else {
                        clientProcess = null;
                    }
                    this.notifyAppletProcessRemoved(clientProcess);
                    reply.writeNoException();
                    return true;
                }

                // Three strings are read and passed positionally into appId, params and fromAppId
                // of the interface method.
                case TRANSACTION_navigateToApplet: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String appId;
                    appId = data.readString();
                    java.lang.String path;
                    path = data.readString();
                    java.lang.String query;
                    query = data.readString();
                    this.navigateToApplet(appId, path, query);
                    reply.writeNoException();
                    return true;
                }

                // Meaning comes from position only. The first string read becomes the method's
                // apiServer parameter, the second its appId, then params and fromAppId, whatever
                // the locals here are called.
                case TRANSACTION_navigateToAppletOnServer: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId;
                    appId = data.readString();
                    String path;
                    path = data.readString();
                    String query;
                    query = data.readString();
                    String params;
                    params = data.readString();
                    this.navigateToAppletOnServer(appId, path, query, params);
                    reply.writeNoException();
                    return true;
                }

                // Three strings are read in the Proxy's write order. The third becomes toAppId in
                // the interface method.
                case TRANSACTION_navigateBackToApplet: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String appId;
                    appId = data.readString();
                    java.lang.String path;
                    path = data.readString();
                    java.lang.String query;
                    query = data.readString();
                    this.navigateBackToApplet(appId, path, query);
                    reply.writeNoException();
                    return true;
                }

                // Two strings are read and passed by position as codeId and appletId.
                case TRANSACTION_renameAppletProcess: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId;
                    appId = data.readString();
                    String key;
                    key = data.readString();
                    this.renameAppletProcess(appId, key);
                    reply.writeNoException();
                    return true;
                }

                // The callback arrives as a binder reference and is turned back into a
                // FinAppCallback by that type's own asInterface before unregisterSession sees it.
                case TRANSACTION_unregisterSession: {
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.FinAppCallback callback;
                    callback = com.syvonix.lib.applet.ipc.FinAppCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterSession(callback);
                    reply.writeNoException();
                    return true;
                }

                // Mirrors unregisterSession: one binder is read and converted with
                // FinAppCallback.Stub.asInterface.
                case TRANSACTION_registerSession: {
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.FinAppCallback callback;
                    callback = com.syvonix.lib.applet.ipc.FinAppCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerSession(callback);
                    reply.writeNoException();
                    return true;
                }

                // One string is read and forwarded. Nothing but the header goes back.
                case TRANSACTION_recordAppletUsage: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId;
                    appId = data.readString();
                    this.recordAppletUsage(appId);
                    reply.writeNoException();
                    return true;
                }

                // No arguments follow the token. The returned map is written after the header,
                // matching the Proxy's readException followed by readHashMap.
                case TRANSACTION_getUserInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    Map userInfo;
                    userInfo = this.getUserInfo();
                    reply.writeNoException();
                    reply.writeMap(userInfo);
                    return true;
                }

                // Only a callback binder follows the token. The reply holds nothing but the
                // header, so the avatar result has to travel through the callback.
                case TRANSACTION_chooseAvatar: {
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.ApiCallback callback;
                    callback = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
                    this.chooseAvatar(callback);
                    reply.writeNoException();
                    return true;
                }

                // Same shape as chooseAvatar: the callback binder in, only the header back.
                case TRANSACTION_getPhoneNumber: {
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.ApiCallback callback;
                    callback = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
                    this.getPhoneNumber(callback);
                    reply.writeNoException();
                    return true;
                }

                // The boolean result is written as int 1 or 0 after the header. Example: a true
                // result sends 1, and the Proxy's 0 != readInt() turns it back into true.
                case TRANSACTION_contact: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String url;
                    url = data.readString();
                    boolean _result = this.contact(url);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }

                // One string in, a boolean out as int 1 or 0, in the same order of header then
                // value as contact.
                case TRANSACTION_launchApp: {
                    data.enforceInterface(DESCRIPTOR);
                    String url;
                    url = data.readString();
                    boolean launched = this.launchApp(url);
                    reply.writeNoException();
                    reply.writeInt(((launched)?(1):(0)));
                    return true;
                }

                // The Bundle is nullable. A flag of 0 passes null to feedback, and any other flag
                // means Bundle.CREATOR reads a Bundle body from the Parcel.
                case TRANSACTION_feedback: {
                    data.enforceInterface(DESCRIPTOR);
                    android.os.Bundle messageBundle;
                    if ((0!=data.readInt())) {
                        messageBundle = android.os.Bundle.CREATOR.createFromParcel(data);
                    }
                    else {
                        messageBundle = null;
                    }
                    boolean _result = this.feedback(messageBundle);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }

                // The order is string, then Bitmap flag and optional Bitmap, then callback binder,
                // as the Proxy writes them. The Bitmap must be read fully before readStrongBinder,
                // or the binder read would start inside the image data.
                case TRANSACTION_shareAppMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String title;
                    title = data.readString();
                    android.graphics.Bitmap image;
                    if ((0!=data.readInt())) {
                        image = android.graphics.Bitmap.CREATOR.createFromParcel(data);
                    }
                    else {
                        image = null;
                    }
                    com.syvonix.lib.applet.ipc.ApiCallback cb;
                    cb = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
                    this.shareAppMessage(title, image, cb);
                    reply.writeNoException();
                    return true;
                }

                // No arguments are read. The map is written after the header, and the Proxy reads
                // it back with its own class loader.
                case TRANSACTION_getInnerRegisteredViews: {
                    data.enforceInterface(DESCRIPTOR);
                    Map doc;
                    doc = this.getInnerRegisteredViews();
                    reply.writeNoException();
                    reply.writeMap(doc);
                    return true;
                }

                // Reads the shared seven-field prefix, then duration, detail, timestamp, payload
                // and extra. Example: a call with duration 250 and timestamp T puts long 250, then
                // the detail string, then long T on the wire. Reading timestamp before detail
                // would misalign every field after duration.
                case TRANSACTION_logDetailedEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String appletId;
                    appletId = data.readString();
                    String appletVersion;
                    appletVersion = data.readString();
                    int appletSequence;
                    appletSequence = data.readInt();
                    boolean isGrayVersion;
                    // The boolean was sent as int 1 or 0, and any nonzero value reads back as
                    // true.
                    isGrayVersion = 0!=data.readInt();
                    String frameworkVersion;
                    frameworkVersion = data.readString();
                    String organId;
                    organId = data.readString();
                    String apiUrl;
                    apiUrl = data.readString();
                    long duration;
                    duration = data.readLong();
                    String detail;
                    detail = data.readString();
                    long timestamp;
                    timestamp = data.readLong();
                    String payload;
                    payload = data.readString();
                    String extra;
                    extra = data.readString();
                    this.logDetailedEvent(appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl, duration, detail, timestamp, payload, extra);
                    reply.writeNoException();
                    return true;
                }

                // The prefix is followed by one string, payload, and then the timestamp long.
                case TRANSACTION_logSimpleEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String appletId;
                    appletId = data.readString();
                    String appletVersion;
                    appletVersion = data.readString();
                    int appletSequence;
                    appletSequence = data.readInt();
                    boolean isGrayVersion;
                    isGrayVersion = 0!=data.readInt();
                    String frameworkVersion;
                    frameworkVersion = data.readString();
                    String organId;
                    organId = data.readString();
                    String apiUrl;
                    apiUrl = data.readString();
                    String payload;
                    payload = data.readString();
                    long timestamp;
                    timestamp = data.readLong();
                    this.logSimpleEvent(appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl, payload, timestamp);
                    reply.writeNoException();
                    return true;
                }

                // The prefix is followed by three longs and then payload. Only the position of the
                // longs tells startTime, endTime and timestamp apart.
                case TRANSACTION_logEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String appletId;
                    appletId = data.readString();
                    String appletVersion;
                    appletVersion = data.readString();
                    int appletSequence;
                    appletSequence = data.readInt();
                    boolean isGrayVersion;
                    isGrayVersion = 0!=data.readInt();
                    String frameworkVersion;
                    frameworkVersion = data.readString();
                    String organId;
                    organId = data.readString();
                    String apiUrl;
                    apiUrl = data.readString();
                    long startTime;
                    // startTime is read before endTime and timestamp, the order logEvent writes
                    // them in.
                    startTime = data.readLong();
                    long endTime;
                    endTime = data.readLong();
                    long timestamp;
                    timestamp = data.readLong();
                    String payload;
                    payload = data.readString();
                    this.logEvent(appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl, startTime, endTime, timestamp, payload);
                    reply.writeNoException();
                    return true;
                }

                // After the prefix it reads pageId, pagePath and timestamp, the same layout as
                // logTimedEvent under a different code.
                case TRANSACTION_logExposureEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String appletId;
                    appletId = data.readString();
                    String appletVersion;
                    appletVersion = data.readString();
                    int appletSequence;
                    appletSequence = data.readInt();
                    boolean isGrayVersion;
                    isGrayVersion = 0!=data.readInt();
                    String frameworkVersion;
                    frameworkVersion = data.readString();
                    String organId;
                    organId = data.readString();
                    String apiUrl;
                    apiUrl = data.readString();
                    String pageId;
                    pageId = data.readString();
                    String pagePath;
                    pagePath = data.readString();
                    long timestamp;
                    timestamp = data.readLong();
                    this.logExposureEvent(appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl, pageId, pagePath, timestamp);
                    reply.writeNoException();
                    return true;
                }

                // detail is read before payload. Both are strings, so a swap between writer and
                // reader would go unnoticed.
                case TRANSACTION_logCustomEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String appletId;
                    appletId = data.readString();
                    String appletVersion;
                    appletVersion = data.readString();
                    int appletSequence;
                    appletSequence = data.readInt();
                    boolean isGrayVersion;
                    isGrayVersion = 0!=data.readInt();
                    String frameworkVersion;
                    frameworkVersion = data.readString();
                    String organId;
                    organId = data.readString();
                    String apiUrl;
                    apiUrl = data.readString();
                    String detail;
                    detail = data.readString();
                    String payload;
                    payload = data.readString();
                    long timestamp;
                    timestamp = data.readLong();
                    this.logCustomEvent(appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl, detail, payload, timestamp);
                    reply.writeNoException();
                    return true;
                }

                // After the prefix, payload is read before timestamp, the same layout as
                // logSimpleEvent.
                case TRANSACTION_logClickEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String appletId;
                    appletId = data.readString();
                    String appletVersion;
                    appletVersion = data.readString();
                    int appletSequence;
                    appletSequence = data.readInt();
                    boolean isGrayVersion;
                    isGrayVersion = 0!=data.readInt();
                    String frameworkVersion;
                    frameworkVersion = data.readString();
                    String organId;
                    organId = data.readString();
                    String apiUrl;
                    apiUrl = data.readString();
                    String payload;
                    payload = data.readString();
                    long timestamp;
                    timestamp = data.readLong();
                    this.logClickEvent(appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl, payload, timestamp);
                    reply.writeNoException();
                    return true;
                }

                // pageId, pagePath and timestamp follow the prefix, exactly as the Proxy writes
                // them.
                case TRANSACTION_logTimedEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String appletId;
                    appletId = data.readString();
                    String appletVersion;
                    appletVersion = data.readString();
                    int appletSequence;
                    appletSequence = data.readInt();
                    boolean isGrayVersion;
                    isGrayVersion = 0!=data.readInt();
                    String frameworkVersion;
                    frameworkVersion = data.readString();
                    String organId;
                    organId = data.readString();
                    String apiUrl;
                    apiUrl = data.readString();
                    String pageId;
                    pageId = data.readString();
                    String pagePath;
                    pagePath = data.readString();
                    long timestamp;
                    timestamp = data.readLong();
                    this.logTimedEvent(appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl, pageId, pagePath, timestamp);
                    reply.writeNoException();
                    return true;
                }

                // eventType is read before eventName. Both are strings, so their order is the only
                // thing that keeps them distinct.
                case TRANSACTION_logTimedEventExtra: {
                    data.enforceInterface(DESCRIPTOR);
                    String appletId;
                    appletId = data.readString();
                    String appletVersion;
                    appletVersion = data.readString();
                    int appletSequence;
                    appletSequence = data.readInt();
                    boolean isGrayVersion;
                    isGrayVersion = 0!=data.readInt();
                    String frameworkVersion;
                    frameworkVersion = data.readString();
                    String organId;
                    organId = data.readString();
                    String apiUrl;
                    apiUrl = data.readString();
                    String eventType;
                    eventType = data.readString();
                    String eventName;
                    eventName = data.readString();
                    long timestamp;
                    // payload is read after timestamp, matching logTimedEventExtra's write order.
                    // logClickEvent writes its payload before timestamp instead.
                    timestamp = data.readLong();
                    String payload;
                    payload = data.readString();
                    this.logTimedEventExtra(appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl, eventType, eventName, timestamp, payload);
                    reply.writeNoException();
                    return true;
                }

                // One string, passed as appletId in the interface, then the callback binder. The
                // reply holds only the header.
                case TRANSACTION_getRegisteredMoreMenuItems: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String url;
                    url = data.readString();
                    com.syvonix.lib.applet.ipc.ApiCallback cb;
                    cb = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
                    this.getRegisteredMoreMenuItems(url, cb);
                    reply.writeNoException();
                    return true;
                }

                // The four strings map positionally onto appletId, path, menuItemId and title. The
                // Bitmap flag and data follow, then the callback binder.
                case TRANSACTION_onRegisteredMoreMenuItemClicked: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String type;
                    type = data.readString();
                    java.lang.String content;
                    content = data.readString();
                    java.lang.String title;
                    title = data.readString();
                    java.lang.String desc;
                    desc = data.readString();
                    android.graphics.Bitmap image;
                    if ((0!=data.readInt())) {
                        image = android.graphics.Bitmap.CREATOR.createFromParcel(data);
                    }
                    else {
                        image = null;
                    }
                    com.syvonix.lib.applet.ipc.ApiCallback cb;
                    cb = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
                    this.onRegisteredMoreMenuItemClicked(type, content, title, desc, image, cb);
                    reply.writeNoException();
                    return true;
                }

                // One string is read and forwarded. The local name url does not change what
                // notifyAppletResume receives.
                case TRANSACTION_notifyAppletResume: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String url;
                    url = data.readString();
                    this.notifyAppletResume(url);
                    reply.writeNoException();
                    return true;
                }

                // One appId string is read. The header is written only after finishRunningApplet
                // returns, so the caller stays blocked for its whole run.
                case TRANSACTION_finishRunningApplet: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId;
                    appId = data.readString();
                    this.finishRunningApplet(appId);
                    reply.writeNoException();
                    return true;
                }

                // One appId string is read and forwarded, and only the header goes back.
                case TRANSACTION_onNavigationBarCloseButtonClicked: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String appId;
                    appId = data.readString();
                    this.onNavigationBarCloseButtonClicked(appId);
                    reply.writeNoException();
                    return true;
                }

                // No arguments are read. The returned map follows the header in the reply.
                case TRANSACTION_getTransitionAnims: {
                    data.enforceInterface(DESCRIPTOR);
                    Map systemInfo;
                    systemInfo = this.getTransitionAnims();
                    reply.writeNoException();
                    reply.writeMap(systemInfo);
                    return true;
                }

                // Same reply layout as the other Map getters: the header, then writeMap.
                case TRANSACTION_getRegisteredViews: {
                    data.enforceInterface(DESCRIPTOR);
                    Map docs;
                    docs = this.getRegisteredViews();
                    reply.writeNoException();
                    reply.writeMap(docs);
                    return true;
                }

                // Two strings then a callback binder. By position they are the interface's name
                // and data.
                case TRANSACTION_onAppletProcessCall: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String url;
                    url = data.readString();
                    java.lang.String extraData;
                    extraData = data.readString();
                    com.syvonix.lib.applet.ipc.ApiCallback cb;
                    cb = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
                    this.onAppletProcessCall(url, extraData, cb);
                    reply.writeNoException();
                    return true;
                }

                // No arguments are read. Only the token is checked, then the session id is
                // written, and it may be null.
                case TRANSACTION_getSessionId: {
                    // The token check still runs even though no arguments follow it.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String path;
                    path = this.getSessionId();
                    reply.writeNoException();
                    reply.writeString(path);
                    return true;
                }

                // Two strings are read in order and passed as appId and info.
                case TRANSACTION_startEncryptedApplet: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId;
                    appId = data.readString();
                    String message;
                    message = data.readString();
                    this.startEncryptedApplet(appId, message);
                    reply.writeNoException();
                    return true;
                }
            }
            // Reached for any code no case handles. Binder.onTransact deals with some framework
            // codes and otherwise returns false, which makes the Proxy's transact return false.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * This is the sending end, used when the server is in another process. Each method obtains
         * two pooled Parcels, writes the token and arguments, transacts, then reads the exception
         * header and any result. The finally block recycles both Parcels on every path, including
         * early returns, delegation to the default implementation and thrown exceptions.
         */
        private static class Proxy implements com.syvonix.lib.applet.ipc.IFinAppAidlServer {
            // used when the remote side does not know a transaction code
            public static com.syvonix.lib.applet.ipc.IFinAppAidlServer sDefaultImpl;
            /**
             * This is the binder of the remote Stub. Every call goes through it, and asBinder
             * returns it.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            /**
             * Returns the remote binder rather than this Proxy, so callers can compare Proxies or
             * register death notifications on the real object.
             */
            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /**
             * Shows the pattern every Proxy method follows. The nullable parcelable gets a
             * presence flag, the call waits for the reply, and readException runs before anything
             * else is read.
             */
            @Override
            public void registerAppletProcess(com.syvonix.lib.applet.ipc.FinAppProcess clientProcess) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The flag tells the Stub whether a FinAppProcess body follows. Writing the
                    // body without a flag would leave the Stub reading its first field as the
                    // flag.
                    if ((clientProcess!=null)) {
                        data.writeInt(1);
                        clientProcess.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // flags 0 makes the call synchronous: it blocks until the server has run
                    // registerAppletProcess and written its reply. Avoid calling it on the main
                    // thread when the server may be slow.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerAppletProcess, data, _reply, 0);
                    // transact returns false when the remote side did not handle the code. Only
                    // then, and only if a default implementation is set, is the call delegated
                    // locally, and the reply is not read.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().registerAppletProcess(clientProcess);
                        return;
                    }
                    // Rethrows an exception the remote side reported in the reply header.
                    // Otherwise it consumes the header, so a result, if any, can be read next.
                    _reply.readException();
                }
                finally {
                    // Recycling returns both Parcels to the pool, and they must not be touched
                    // afterward. That is why results are read inside try, before the return.
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same flag-plus-body layout as registerAppletProcess, sent under the
             * unregisterAppletProcess code.
             */
            @Override
            public void unregisterAppletProcess(com.syvonix.lib.applet.ipc.FinAppProcess clientProcess) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((clientProcess!=null)) {
                        data.writeInt(1);
                        clientProcess.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterAppletProcess, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().unregisterAppletProcess(clientProcess);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same nullable FinAppProcess layout as the other process methods. Only the
             * transaction code differs.
             */
            @Override
            public void addAppletProcess(com.syvonix.lib.applet.ipc.FinAppProcess clientProcess) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((clientProcess!=null)) {
                        data.writeInt(1);
                        clientProcess.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_addAppletProcess, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().addAppletProcess(clientProcess);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The last of the four process methods, with the same flag-plus-body layout.
             */
            @Override
            public void notifyAppletProcessRemoved(com.syvonix.lib.applet.ipc.FinAppProcess clientProcess) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((clientProcess!=null)) {
                        data.writeInt(1);
                        clientProcess.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_notifyAppletProcessRemoved, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().notifyAppletProcessRemoved(clientProcess);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes a single string after the token. A null appId is written as a null string and
             * read back as null.
             */
            @Override
            public void notifyAppletPause(java.lang.String appId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_notifyAppletPause, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().notifyAppletPause(appId);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Identical layout to notifyAppletPause, using the stop code.
             */
            @Override
            public void notifyAppletStop(java.lang.String appId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_notifyAppletStop, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().notifyAppletStop(appId);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * One string, sent under the notifyAppletStart code.
             */
            @Override
            public void notifyAppletStart(java.lang.String appId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_notifyAppletStart, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().notifyAppletStart(appId);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * One string after the token. It is delegated to the default implementation only if
             * the server does not handle the code.
             */
            @Override
            public void finishRunningApplet(String appId) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_finishRunningApplet, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().finishRunningApplet(appId);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * appId is written before preference, which is the order the Stub reads them and hands
             * them on.
             */
            @Override
            public void notifyAppletFailure(java.lang.String appId, java.lang.String preference) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(preference);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_notifyAppletFailure, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().notifyAppletFailure(appId, preference);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * One string argument, with no result beyond the exception header.
             */
            @Override
            public void notifyAppletSessionInvalid(java.lang.String appId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_notifyAppletSessionInvalid, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().notifyAppletSessionInvalid(appId);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The boolean result is read only after readException. If the remote side threw,
             * readException throws and no int is read.
             */
            @Override
            public boolean launchApp(String url) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    boolean _result;
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_launchApp, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        // When the code was unhandled, the default implementation's result is
                        // returned directly, and the reply is never read.
                        return getDefaultImpl().launchApp(url);
                    }
                    _reply.readException();
                    // Turns the int back into a boolean. The Stub wrote 1 for true and 0 for
                    // false.
                    _result = 0!=_reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Three strings are written in parameter order, which is the order the Stub reads
             * them.
             */
            @Override
            public void navigateToApplet(java.lang.String appId, java.lang.String path, java.lang.String query) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(path);
                    data.writeString(query);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_navigateToApplet, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().navigateToApplet(appId, path, query);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Four strings are written in parameter order. The Stub hands them to the
             * implementation in that same order.
             */
            @Override
            public void navigateToAppletOnServer(java.lang.String appId, java.lang.String path, java.lang.String query, java.lang.String params) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(path);
                    data.writeString(query);
                    data.writeString(params);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_navigateToAppletOnServer, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().navigateToAppletOnServer(appId, path, query, params);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }


            /**
             * Sends one string under the restartApplet code.
             */
            @Override
            public void restartApplet(java.lang.String appId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_restartApplet, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().restartApplet(appId);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Three strings are written in the order the Stub reads them for navigateBackToApplet.
             */
            @Override
            public void navigateBackToApplet(java.lang.String appId, java.lang.String path, java.lang.String query) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(path);
                    data.writeString(query);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_navigateBackToApplet, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().navigateBackToApplet(appId, path, query);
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
            public void notifyAppletInitComplete(java.lang.String path) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // notifyAppletInitComplete carries a single string, the applet's id.
                    data.writeString(path);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_notifyAppletInitComplete, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().notifyAppletInitComplete(path);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * One string after the token, with only the header in the reply.
             */
            @Override
            public void recordAppletUsage(java.lang.String appId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_recordAppletUsage, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().recordAppletUsage(appId);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * No arguments follow the token. The result is read only after readException has
             * consumed the header.
             */
            @Override
            public Map getInnerRegisteredViews() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                Map _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getInnerRegisteredViews, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getInnerRegisteredViews();
                    }
                    _reply.readException();
                    // The Proxy's own class loader is handed to readHashMap to resolve classes of
                    // values in the map. A value whose class it cannot load would fail to
                    // unmarshal.
                    java.lang.ClassLoader cl = (java.lang.ClassLoader)this.getClass().getClassLoader();
                    // readHashMap builds a new HashMap from the reply, so changes the caller makes
                    // to it do not reach the server's map.
                    _result = _reply.readHashMap(cl);
                    return _result;
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same reply handling as getInnerRegisteredViews, with the getRegisteredViews code.
             */
            @Override
            public Map getRegisteredViews() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                Map _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getRegisteredViews, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getRegisteredViews();
                    }
                    _reply.readException();
                    java.lang.ClassLoader cl = (java.lang.ClassLoader)this.getClass().getClassLoader();
                    _result = _reply.readHashMap(cl);
                    return _result;
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * No arguments. The reply holds the header and then one string.
             */
            @Override
            public java.lang.String getSessionId() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getSessionId, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getSessionId();
                    }
                    _reply.readException();
                    // readString may return null if the server returned null.
                    _result = _reply.readString();
                    return _result;
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same Map reply handling as the other getters, with the getTransitionAnims code.
             */
            @Override
            public Map getTransitionAnims() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                Map _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getTransitionAnims, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getTransitionAnims();
                    }
                    _reply.readException();
                    java.lang.ClassLoader cl = (java.lang.ClassLoader)this.getClass().getClassLoader();
                    _result = _reply.readHashMap(cl);
                    return _result;
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * One appId string, sent under the close-button code.
             */
            @Override
            public void onNavigationBarCloseButtonClicked(String appId) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onNavigationBarCloseButtonClicked, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onNavigationBarCloseButtonClicked(appId);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }


            /**
             * Another Map getter. The user info map is rebuilt on this side with readHashMap.
             */
            @Override
            public Map getUserInfo() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                Map _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getUserInfo, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getUserInfo();
                    }
                    _reply.readException();
                    java.lang.ClassLoader cl = (java.lang.ClassLoader)this.getClass().getClassLoader();
                    _result = _reply.readHashMap(cl);
                    return _result;
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The same boolean round trip as launchApp, under the contact code.
             */
            @Override
            public boolean contact(java.lang.String url) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_contact, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().contact(url);
                    }
                    _reply.readException();
                    _result = 0!=_reply.readInt();
                    return _result;
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * One string after the token. The Stub forwards it to notifyAppletResume unchanged.
             */
            @Override
            public void notifyAppletResume(java.lang.String url) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_notifyAppletResume, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().notifyAppletResume(url);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Two strings, then the callback as a binder. The Stub reads them back in this order.
             */
            @Override
            public void onAppletProcessCall(java.lang.String appId, java.lang.String extraData, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(extraData);
                    // A null callback is written as a null binder, so the write itself does not
                    // fail here.
                    data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onAppletProcessCall, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onAppletProcessCall(appId, extraData, callback);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }


            /**
             * One string, then the callback binder. The void return means results come only
             * through the callback.
             */
            @Override
            public void getRegisteredMoreMenuItems(java.lang.String url, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getRegisteredMoreMenuItems, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().getRegisteredMoreMenuItems(url, callback);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }


            /**
             * Four strings, then the Bitmap with its presence flag, then the callback. The Stub
             * reads them in this same order.
             */
            @Override
            public void onRegisteredMoreMenuItemClicked(java.lang.String type, java.lang.String content, java.lang.String title, java.lang.String desc, android.graphics.Bitmap image, com.syvonix.lib.applet.ipc.ApiCallback cb) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(type);
                    data.writeString(content);
                    data.writeString(title);
                    data.writeString(desc);
                    // The flag lets the Stub tell a missing icon from one whose data follows. The
                    // bitmap is written into this request Parcel.
                    if ((image!=null)) {
                        data.writeInt(1);
                        image.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onRegisteredMoreMenuItemClicked, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onRegisteredMoreMenuItemClicked(type, content, title, desc, image, cb);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }


            /**
             * The title, then the optional Bitmap, then the callback binder, matching the Stub's
             * read order.
             */
            @Override
            public void shareAppMessage(String title, Bitmap image, ApiCallback cb) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(title);
                    // The presence flag comes first so the Stub knows whether Bitmap data precedes
                    // the callback binder.
                    if ((image!=null)) {
                        data.writeInt(1);
                        image.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_shareAppMessage, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().shareAppMessage(title, image, cb);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends a nullable Bundle and returns the server's boolean, read after the header.
             */
            @Override
            public boolean feedback(Bundle messageBundle) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The flag comes first, so a null Bundle costs only one int on the wire.
                    if ((messageBundle!=null)) {
                        data.writeInt(1);
                        messageBundle.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_feedback, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().feedback(messageBundle);
                    }
                    _reply.readException();
                    _result = 0!=_reply.readInt();
                    return _result;
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Only the callback's binder is sent. The server receives a reference it can call back
             * through, not a copy of the callback object.
             */
            @Override
            public void registerSession(com.syvonix.lib.applet.ipc.FinAppCallback callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerSession, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().registerSession(callback);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The counterpart of registerSession, sending the callback's binder in the same way.
             */
            @Override
            public void unregisterSession(com.syvonix.lib.applet.ipc.FinAppCallback callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterSession, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().unregisterSession(callback);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends only the callback binder. The phone number can come back only through that
             * callback.
             */
            @Override
            public void getPhoneNumber(com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getPhoneNumber, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().getPhoneNumber(callback);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same layout as getPhoneNumber, sent under the chooseAvatar code.
             */
            @Override
            public void chooseAvatar(com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_chooseAvatar, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().chooseAvatar(callback);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * appId then key, the two strings the Stub reads in that order.
             */
            @Override
            public void renameAppletProcess(String appId, String key) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(key);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_renameAppletProcess, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().renameAppletProcess(appId, key);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * appId then message, written in the order the Stub reads them.
             */
            @Override
            public void startEncryptedApplet(String appId, String message) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(message);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_startEncryptedApplet, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().startEncryptedApplet(appId, message);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The first of eight log methods. All of them write the same seven-field prefix before
             * their own trailing fields.
             */
            @Override
            public void logSimpleEvent(String appletId, String appletVersion, int appletSequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String payload, long timestamp) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The prefix begins here. Reordering it in one method's Proxy without the
                    // matching Stub case would shift every field for that method only.
                    data.writeString(appletId);
                    data.writeString(appletVersion);
                    data.writeInt(appletSequence);
                    // The boolean travels as int 1 or 0, and the Stub reads any nonzero value as
                    // true.
                    data.writeInt(((isGrayVersion)?(1):(0)));
                    data.writeString(frameworkVersion);
                    data.writeString(organId);
                    data.writeString(apiUrl);
                    data.writeString(payload);
                    // timestamp is the last field of this call and is written as a long.
                    data.writeLong(timestamp);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logSimpleEvent, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logSimpleEvent(appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl, payload, timestamp);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The longest log layout: the prefix, then duration, detail, timestamp, payload and
             * extra.
             */
            @Override
            public void logDetailedEvent(String appletId, String appletVersion, int appletSequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long duration, String detail, long timestamp, String payload, String extra) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appletId);
                    data.writeString(appletVersion);
                    data.writeInt(appletSequence);
                    data.writeInt(((isGrayVersion)?(1):(0)));
                    data.writeString(frameworkVersion);
                    data.writeString(organId);
                    data.writeString(apiUrl);
                    // duration comes right after apiUrl here, then detail, timestamp, payload and
                    // extra. This is not the logEvent layout.
                    data.writeLong(duration);
                    data.writeString(detail);
                    data.writeLong(timestamp);
                    data.writeString(payload);
                    data.writeString(extra);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logDetailedEvent, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logDetailedEvent(appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl, duration, detail, timestamp, payload, extra);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The prefix is followed by three longs and then payload.
             */
            @Override
            public void logEvent(String appletId, String appletVersion, int appletSequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long startTime, long endTime, long timestamp, String payload) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appletId);
                    data.writeString(appletVersion);
                    data.writeInt(appletSequence);
                    data.writeInt(((isGrayVersion)?(1):(0)));
                    data.writeString(frameworkVersion);
                    data.writeString(organId);
                    data.writeString(apiUrl);
                    // startTime, endTime and timestamp are three adjacent longs. Their order is
                    // the only thing that tells them apart on the wire.
                    data.writeLong(startTime);
                    data.writeLong(endTime);
                    data.writeLong(timestamp);
                    data.writeString(payload);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logEvent, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logEvent(appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl, startTime, endTime, timestamp, payload);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }


            /**
             * The prefix, then two strings and one long, matching logTimedEvent's layout.
             */
            @Override
            public void logExposureEvent(String appletId, String appletVersion, int appletSequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String pageId, String pagePath, long timestamp) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appletId);
                    data.writeString(appletVersion);
                    data.writeInt(appletSequence);
                    data.writeInt(((isGrayVersion)?(1):(0)));
                    data.writeString(frameworkVersion);
                    data.writeString(organId);
                    data.writeString(apiUrl);
                    // pageId then pagePath, matching the Stub's reads.
                    data.writeString(pageId);
                    data.writeString(pagePath);
                    data.writeLong(timestamp);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logExposureEvent, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logExposureEvent(appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl, pageId, pagePath, timestamp);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }


            /**
             * The prefix is followed by detail, payload and then timestamp.
             */
            @Override
            public void logCustomEvent(String appletId, String appletVersion, int appletSequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String detail, String payload, long timestamp) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appletId);
                    data.writeString(appletVersion);
                    data.writeInt(appletSequence);
                    data.writeInt(((isGrayVersion)?(1):(0)));
                    data.writeString(frameworkVersion);
                    data.writeString(organId);
                    data.writeString(apiUrl);
                    // detail then payload. Swapping them would log each in the other's place
                    // without any error.
                    data.writeString(detail);
                    data.writeString(payload);
                    data.writeLong(timestamp);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logCustomEvent, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logCustomEvent(appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl, detail, payload, timestamp);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }


            /**
             * The prefix, then payload and timestamp, the same layout as logSimpleEvent.
             */
            @Override
            public void logClickEvent(String appletId, String appletVersion, int appletSequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String payload, long timestamp) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appletId);
                    data.writeString(appletVersion);
                    data.writeInt(appletSequence);
                    data.writeInt(((isGrayVersion)?(1):(0)));
                    data.writeString(frameworkVersion);
                    data.writeString(organId);
                    data.writeString(apiUrl);
                    // In this call payload comes before timestamp. logTimedEventExtra uses the
                    // opposite order.
                    data.writeString(payload);
                    data.writeLong(timestamp);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logClickEvent, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logClickEvent(appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl, payload, timestamp);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }


            /**
             * The prefix, then pageId, pagePath and timestamp.
             */
            @Override
            public void logTimedEvent(String appletId, String appletVersion, int appletSequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String pageId, String pagePath, long timestamp) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appletId);
                    data.writeString(appletVersion);
                    data.writeInt(appletSequence);
                    data.writeInt(((isGrayVersion)?(1):(0)));
                    data.writeString(frameworkVersion);
                    data.writeString(organId);
                    data.writeString(apiUrl);
                    // pageId and pagePath are strings, not longs, so their format is up to the two
                    // ends.
                    data.writeString(pageId);
                    data.writeString(pagePath);
                    data.writeLong(timestamp);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logTimedEvent, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logTimedEvent(appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl, pageId, pagePath, timestamp);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }


            /**
             * The prefix, then eventType, eventName, timestamp and payload.
             */
            @Override
            public void logTimedEventExtra(String appletId, String appletVersion, int appletSequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String eventType, String eventName, long timestamp, String payload) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appletId);
                    data.writeString(appletVersion);
                    data.writeInt(appletSequence);
                    data.writeInt(((isGrayVersion)?(1):(0)));
                    data.writeString(frameworkVersion);
                    data.writeString(organId);
                    data.writeString(apiUrl);
                    // eventType goes before eventName. Both are strings, so nothing on the wire
                    // could detect a swap.
                    data.writeString(eventType);
                    data.writeString(eventName);
                    data.writeLong(timestamp);
                    // payload comes last, after timestamp.
                    data.writeString(payload);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logTimedEventExtra, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logTimedEventExtra(appletId, appletVersion, appletSequence, isGrayVersion, frameworkVersion, organId, apiUrl, eventType, eventName, timestamp, payload);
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
         * Transaction codes are offsets from IBinder.FIRST_CALL_TRANSACTION, which is 1, so
         * registerAppletProcess is code 1 and startEncryptedApplet, at offset 43, is code 44. The
         * numbering follows neither the interface's declaration order nor the case order. Both
         * sides take the number from these constants, so a peer built with different numbers would
         * run the wrong case and misread its arguments.
         */
        static final int TRANSACTION_registerAppletProcess = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_notifyAppletStart = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_notifyAppletSessionInvalid = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_restartApplet = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_notifyAppletPause = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_notifyAppletStop = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_unregisterAppletProcess = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_notifyAppletFailure = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_notifyAppletInitComplete = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_addAppletProcess = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_notifyAppletProcessRemoved = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_navigateToApplet = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_navigateToAppletOnServer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_navigateBackToApplet = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_renameAppletProcess = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_unregisterSession = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_registerSession = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_recordAppletUsage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_getUserInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_chooseAvatar = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_getPhoneNumber = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_contact = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_launchApp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_feedback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_shareAppMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 24);
        static final int TRANSACTION_getInnerRegisteredViews = (android.os.IBinder.FIRST_CALL_TRANSACTION + 25);
        /**
         * The eight log methods hold offsets 26 through 33. Each keeps its own code even though
         * several share a wire layout.
         */
        static final int TRANSACTION_logDetailedEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 26);
        static final int TRANSACTION_logSimpleEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 27);
        static final int TRANSACTION_logEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 28);
        static final int TRANSACTION_logExposureEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 29);
        static final int TRANSACTION_logCustomEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 30);
        static final int TRANSACTION_logClickEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 31);
        static final int TRANSACTION_logTimedEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 32);
        static final int TRANSACTION_logTimedEventExtra = (android.os.IBinder.FIRST_CALL_TRANSACTION + 33);
        static final int TRANSACTION_getRegisteredMoreMenuItems = (android.os.IBinder.FIRST_CALL_TRANSACTION + 34);
        static final int TRANSACTION_onRegisteredMoreMenuItemClicked = (android.os.IBinder.FIRST_CALL_TRANSACTION + 35);
        static final int TRANSACTION_notifyAppletResume = (android.os.IBinder.FIRST_CALL_TRANSACTION + 36);
        static final int TRANSACTION_finishRunningApplet = (android.os.IBinder.FIRST_CALL_TRANSACTION + 37);
        static final int TRANSACTION_onNavigationBarCloseButtonClicked = (android.os.IBinder.FIRST_CALL_TRANSACTION + 38);
        static final int TRANSACTION_getTransitionAnims = (android.os.IBinder.FIRST_CALL_TRANSACTION + 39);
        static final int TRANSACTION_getRegisteredViews = (android.os.IBinder.FIRST_CALL_TRANSACTION + 40);
        static final int TRANSACTION_onAppletProcessCall = (android.os.IBinder.FIRST_CALL_TRANSACTION + 41);
        static final int TRANSACTION_getSessionId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 42);
        /**
         * The highest offset in use is 43. A new method needs an unused offset, since reusing one
         * of 0 through 43 would route it to another method's case.
         */
        static final int TRANSACTION_startEncryptedApplet = (android.os.IBinder.FIRST_CALL_TRANSACTION + 43);

        /**
         * Returns the static fallback that every Proxy in the process shares. It is consulted only
         * after transact returns false; while it is null, such calls go on to read the unhandled
         * reply.
         */
        public static com.syvonix.lib.applet.ipc.IFinAppAidlServer getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
