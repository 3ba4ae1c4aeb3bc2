package com.syvonix.lib.applet.ipc;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.Map;

/**
 * Binder contract between a client process and the process hosting applets. Each method maps to
 * one transaction code in Stub. Its arguments travel in the exact order the Proxy writes them and
 * the Stub reads them. Adding, removing or reordering a parameter means changing both sides
 * together. Otherwise every later field is read from the wrong offset.
 */
public interface IFinAppAidlServer extends android.os.IInterface
{
    /**
     * The four listener methods take a FinAppProcess parcelable that may be null. A leading int
     * flag carries presence, so null reaches the implementation as null rather than failing to
     * marshal.
     */
    void addListener(com.syvonix.lib.applet.ipc.FinAppProcess data) throws RemoteException;
    void removeListener(com.syvonix.lib.applet.ipc.FinAppProcess data) throws RemoteException;
    void registerListener(com.syvonix.lib.applet.ipc.FinAppProcess data) throws RemoteException;
    void unregisterListener(com.syvonix.lib.applet.ipc.FinAppProcess data) throws RemoteException;

    /**
     * The applet lifecycle calls carry only an appId string. A null appId is written and read back
     * as null, so the implementation must handle it.
     */
    void exitApplet(java.lang.String appId) throws RemoteException;
    void enterApplet(java.lang.String appId) throws RemoteException;
    void stopApplet(java.lang.String appId) throws RemoteException;
    void finishRunningApplet(String appId) throws RemoteException;

    void setPreference(java.lang.String appId, java.lang.String preference) throws RemoteException;
    void preloadApplet(java.lang.String appId) throws RemoteException;
    /**
     * The boolean result crosses the binder as an int, with 1 for true and 0 for false.
     */
    boolean launchApp(java.lang.String url) throws RemoteException;
    void navigateTo(java.lang.String appId, java.lang.String path, java.lang.String query) throws RemoteException;
    void navigateWithParams(java.lang.String appId, String path, String query, String params) throws RemoteException;
    void reloadPage(java.lang.String appId) throws RemoteException;
    void replaceWith(java.lang.String appId, java.lang.String path, java.lang.String query) throws RemoteException;
    void switchTab(java.lang.String path) throws RemoteException;
    void closePage(java.lang.String appId) throws RemoteException;

    /**
     * The map results are raw Maps written with Parcel.writeMap and read back as a HashMap. Only
     * values Parcel can write survive. Anything else makes the writing side throw.
     */
    Map getAppInfo() throws RemoteException;
    Map getAppConfig() throws RemoteException;
    java.lang.String getCurrentPath() throws RemoteException;
    Map getSystemInfo() throws RemoteException;
    Map getUserInfo() throws RemoteException;

    boolean isAppAvailable(java.lang.String url) throws RemoteException;
    void openMiniProgram(java.lang.String url) throws RemoteException;
    /**
     * The callback travels as a binder reference, so the receiver calls back into the caller's
     * process. A null callback arrives as null.
     */
    void openWithCallback(java.lang.String url, java.lang.String extraData, ApiCallback callback) throws RemoteException;
    void queryWithCallback(java.lang.String url, ApiCallback callback) throws RemoteException;
    /**
     * A Bitmap argument is flattened into the same parcel as the other arguments. Large images
     * enlarge the transaction and count toward the binder transaction size limit.
     */
    void shareWithCallback(String type, String content, String title, String desc, Bitmap image, ApiCallback callback) throws RemoteException;
    void shareImage(String title, Bitmap imagePath, ApiCallback callback) throws RemoteException;

    /**
     * A null Bundle is allowed and is signalled by a 0 presence flag.
     */
    boolean feedback(Bundle messageBundle) throws RemoteException;

    void registerSession(FinAppCallback callback) throws RemoteException;
    void unregisterSession(FinAppCallback callback) throws RemoteException;

    void registerCallback(ApiCallback callback) throws RemoteException;
    void unregisterCallback(ApiCallback callback) throws RemoteException;

    void onNavigationBarCloseButtonClicked(String appId) throws RemoteException;

    void clearStorageKey(String appId, String key) throws RemoteException;
    void notifyApplet(String appId, String message) throws RemoteException;

    /**
     * All log methods share the same first seven fields in the same order: appId, pageJson,
     * componentId, isRouteEvent, action, page, event. Only the trailing fields differ per method.
     * Keep that prefix order identical in Proxy and Stub.
     */
    void logSimpleEvent(String appId, String pageJson, int componentId, boolean isRouteEvent, String action, String page, String event, String key,
                        long operationTime)
            throws RemoteException;

    /**
     * In this method count comes before name and quantity, and operationTime is absent. This
     * differs from logEvent, so one method's marshalling must not be copied onto the other.
     */
    void logDetailedEvent(String appId, String pageJson, int componentId, boolean isRouteEvent, String action, String page, String event, long count,
                          String name, long quantity, String extJson, String key)
            throws RemoteException;

    void logTimedEvent(String appId, String pageJson, int componentId, boolean isRouteEvent, String action, String page, String event, String start,
                       String stop, long operationTime)
            throws RemoteException;

    /**
     * Here operationTime is the first trailing long, before count and quantity. Both sides read
     * the three longs positionally, so swapping any two corrupts values silently without an error.
     */
    void logEvent(String appId, String pageJson, int componentId, boolean isRouteEvent, String action, String page, String event, long operationTime, long count,
                  long quantity, String key)
            throws RemoteException;

    void logCustomEvent(String appId, String pageJson, int componentId, boolean isRouteEvent, String action, String page, String event, String key, String value,
                        long operationTime)
            throws RemoteException;

    /**
     * position and content are both strings. A swap between writer and reader would not be
     * detected.
     */
    void logExposureEvent(String appId, String pageJson, int componentId, boolean isRouteEvent, String action, String page, String event, String position,
                          String content, long operationTime)
            throws RemoteException;

    void logClickEvent(String appId, String pageJson, int componentId, boolean isRouteEvent, String action, String page, String event, String extJson,
                       long operationTime)
            throws RemoteException;

    /**
     * Unlike logTimedEvent, this method has extJson after operationTime. The Stub reads it last to
     * match.
     */
    void logTimedEventExtra(String appId, String pageJson, int componentId, boolean isRouteEvent, String action, String page, String event, String start,
                            String stop, long operationTime, String extJson)
            throws RemoteException;

    /**
     * Server side. An implementation extends Stub and overrides the interface methods. Each call
     * then arrives through onTransact on a binder thread, not on the main thread.
     */
    public static abstract class Stub extends android.os.Binder implements com.syvonix.lib.applet.ipc.IFinAppAidlServer {
        /**
         * Interface token written at the start of every request and checked by enforceInterface.
         * It must be identical in both processes, or every call fails the token check.
         */
        private static final java.lang.String DESCRIPTOR = "com.syvonix.lib.applet.ipc.IFinAppAidlServer";
        /**
         * Registering this object under DESCRIPTOR makes queryLocalInterface return it.
         * asInterface relies on that to skip marshalling for in-process callers.
         */
        public Stub() { this.attachInterface(this, DESCRIPTOR); }

        /**
         * Turns a binder from a service connection into a usable interface. A null binder gives
         * null.
         */
        public static com.syvonix.lib.applet.ipc.IFinAppAidlServer asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process this finds the Stub itself, and calls go straight to it with no
            // parceling. The arguments are then shared objects rather than copies.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.syvonix.lib.applet.ipc.IFinAppAidlServer))) {
                return ((com.syvonix.lib.applet.ipc.IFinAppAidlServer)iin);
            }
            // A binder from another process gets a Proxy, which marshals every call.
            return new com.syvonix.lib.applet.ipc.IFinAppAidlServer.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches one incoming call. Each case checks the token, reads arguments in the order
         * the Proxy wrote them, and calls the implementation. It writes the no-exception header
         * and only then any result, because the Proxy calls readException before reading a result.
         */
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the binder interface-descriptor query with DESCRIPTOR. No token check is
                // done, since the query carries none.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_addListener: {
                    // Throws SecurityException if the request's token does not equal DESCRIPTOR,
                    // so a parcel meant for another interface is rejected before any field is
                    // read.
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.FinAppProcess clientProcess;
                    // Presence flag written by the Proxy: nonzero means a FinAppProcess follows, 0
                    // means null.
                    if ((0!=data.readInt())) {
                        clientProcess = com.syvonix.lib.applet.ipc.FinAppProcess.CREATOR.createFromParcel(data);
                    }
                    else {
                        clientProcess = null;
                    }
                    this.addListener(clientProcess);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_stopApplet: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String appId;
                    appId = data.readString();
                    this.stopApplet(appId);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_preloadApplet: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String appId;
                    appId = data.readString();
                    this.preloadApplet(appId);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_reloadPage: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId;
                    appId = data.readString();
                    this.reloadPage(appId);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_exitApplet: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String appId;
                    appId = data.readString();
                    this.exitApplet(appId);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_enterApplet: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String appId;
                    appId = data.readString();
                    this.enterApplet(appId);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_removeListener: {
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.FinAppProcess clientProcess;
                    if ((0!=data.readInt())) {
                        clientProcess = com.syvonix.lib.applet.ipc.FinAppProcess.CREATOR.createFromParcel(data);
                    }
                    else {
                        clientProcess = null;
                    }
                    this.removeListener(clientProcess);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_setPreference: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String appId;
                    appId = data.readString();
                    java.lang.String preference;
                    preference = data.readString();
                    this.setPreference(appId, preference);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_switchTab: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String path;
                    path = data.readString();
                    this.switchTab(path);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_registerListener: {
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.FinAppProcess clientProcess;
                    if ((0!=data.readInt())) {
                        clientProcess = com.syvonix.lib.applet.ipc.FinAppProcess.CREATOR.createFromParcel(data);
                    }
                    else {
                        clientProcess = null;
                    }
                    this.registerListener(clientProcess);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_unregisterListener: {
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.FinAppProcess clientProcess;
                    if ((0!=data.readInt())) {
                        clientProcess = com.syvonix.lib.applet.ipc.FinAppProcess.CREATOR.createFromParcel(data);
                    }
                    else {
                        clientProcess = null;
                    }
                    this.unregisterListener(clientProcess);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_navigateTo: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String appId;
                    appId = data.readString();
                    java.lang.String path;
                    path = data.readString();
                    java.lang.String query;
                    query = data.readString();
                    this.navigateTo(appId, path, query);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_navigateWithParams: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId;
                    appId = data.readString();
                    String path;
                    path = data.readString();
                    String query;
                    query = data.readString();
                    String params;
                    params = data.readString();
                    this.navigateWithParams(appId, path, query, params);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_replaceWith: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String appId;
                    appId = data.readString();
                    java.lang.String path;
                    path = data.readString();
                    java.lang.String query;
                    query = data.readString();
                    this.replaceWith(appId, path, query);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_clearStorageKey: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId;
                    appId = data.readString();
                    String key;
                    key = data.readString();
                    this.clearStorageKey(appId, key);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_unregisterSession: {
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.FinAppCallback callback;
                    // readStrongBinder returns null for a null callback, and asInterface maps null
                    // to null. The implementation must accept a null session callback.
                    callback = com.syvonix.lib.applet.ipc.FinAppCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterSession(callback);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_registerSession: {
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.FinAppCallback callback;
                    callback = com.syvonix.lib.applet.ipc.FinAppCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerSession(callback);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_closePage: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId;
                    appId = data.readString();
                    this.closePage(appId);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getUserInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    // writeNoException must come before writeMap. The Proxy reads the exception
                    // header first and the map after it.
                    Map userInfo;
                    userInfo = this.getUserInfo();
                    reply.writeNoException();
                    reply.writeMap(userInfo);
                    return true;
                }

                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.ApiCallback callback;
                    callback = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(callback);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    com.syvonix.lib.applet.ipc.ApiCallback callback;
                    callback = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(callback);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_isAppAvailable: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String url;
                    url = data.readString();
                    // Any nonzero int read by the Proxy counts as true, and 1 or 0 is written
                    // here.
                    boolean _result = this.isAppAvailable(url);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }

                case TRANSACTION_launchApp: {
                    data.enforceInterface(DESCRIPTOR);
                    String url;
                    url = data.readString();
                    boolean launched = this.launchApp(url);
                    reply.writeNoException();
                    reply.writeInt(((launched)?(1):(0)));
                    return true;
                }

                case TRANSACTION_feedback: {
                    data.enforceInterface(DESCRIPTOR);
                    android.os.Bundle messageBundle;
                    // The same presence-flag scheme as the Proxy's feedback call. A 0 means the
                    // caller passed null.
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

                case TRANSACTION_shareImage: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String title;
                    title = data.readString();
                    android.graphics.Bitmap image;
                    // The Bitmap presence flag comes after the title and before the callback
                    // binder, matching the Proxy's write order.
                    if ((0!=data.readInt())) {
                        image = android.graphics.Bitmap.CREATOR.createFromParcel(data);
                    }
                    else {
                        image = null;
                    }
                    com.syvonix.lib.applet.ipc.ApiCallback cb;
                    cb = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
                    this.shareImage(title, image, cb);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getAppInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    Map doc;
                    doc = this.getAppInfo();
                    reply.writeNoException();
                    reply.writeMap(doc);
                    return true;
                }

                case TRANSACTION_logDetailedEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId;
                    appId = data.readString();
                    String pageJson;
                    pageJson = data.readString();
                    int componentId;
                    componentId = data.readInt();
                    boolean isRouteEvent;
                    // Booleans travel as ints. Any nonzero value reads as true.
                    isRouteEvent = 0!=data.readInt();
                    String action;
                    action = data.readString();
                    String page;
                    page = data.readString();
                    String event;
                    event = data.readString();
                    long count;
                    // The log cases read longs with readLong in the same slots where the Proxy
                    // wrote writeLong. Mixing int and long reads shifts every later field.
                    count = data.readLong();
                    String name;
                    name = data.readString();
                    long quantity;
                    quantity = data.readLong();
                    String extJson;
                    extJson = data.readString();
                    String key;
                    key = data.readString();
                    this.logDetailedEvent(appId, pageJson, componentId, isRouteEvent, action, page, event, count, name, quantity, extJson, key);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_logSimpleEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId;
                    appId = data.readString();
                    String pageJson;
                    pageJson = data.readString();
                    int componentId;
                    componentId = data.readInt();
                    boolean isRouteEvent;
                    isRouteEvent = 0!=data.readInt();
                    String action;
                    action = data.readString();
                    String page;
                    page = data.readString();
                    String event;
                    event = data.readString();
                    String key;
                    key = data.readString();
                    long operationTime;
                    operationTime = data.readLong();
                    this.logSimpleEvent(appId, pageJson, componentId, isRouteEvent, action, page, event, key, operationTime);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_logEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId;
                    appId = data.readString();
                    String pageJson;
                    pageJson = data.readString();
                    int componentId;
                    componentId = data.readInt();
                    boolean isRouteEvent;
                    isRouteEvent = 0!=data.readInt();
                    String action;
                    action = data.readString();
                    String page;
                    page = data.readString();
                    String event;
                    event = data.readString();
                    long operationTime;
                    // operationTime is read before count and quantity, the order logEvent writes
                    // them in.
                    operationTime = data.readLong();
                    long count;
                    count = data.readLong();
                    long quantity;
                    quantity = data.readLong();
                    String key;
                    key = data.readString();
                    this.logEvent(appId, pageJson, componentId, isRouteEvent, action, page, event, operationTime, count, quantity, key);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_logExposureEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId;
                    appId = data.readString();
                    String pageJson;
                    pageJson = data.readString();
                    int componentId;
                    componentId = data.readInt();
                    boolean isRouteEvent;
                    isRouteEvent = 0!=data.readInt();
                    String action;
                    action = data.readString();
                    String page;
                    page = data.readString();
                    String event;
                    event = data.readString();
                    String position;
                    position = data.readString();
                    String content;
                    content = data.readString();
                    long operationTime;
                    operationTime = data.readLong();
                    this.logExposureEvent(appId, pageJson, componentId, isRouteEvent, action, page, event, position, content, operationTime);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_logCustomEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId;
                    appId = data.readString();
                    String pageJson;
                    pageJson = data.readString();
                    int componentId;
                    componentId = data.readInt();
                    boolean isRouteEvent;
                    isRouteEvent = 0!=data.readInt();
                    String action;
                    action = data.readString();
                    String page;
                    page = data.readString();
                    String event;
                    event = data.readString();
                    String key;
                    key = data.readString();
                    String value;
                    value = data.readString();
                    long operationTime;
                    operationTime = data.readLong();
                    this.logCustomEvent(appId, pageJson, componentId, isRouteEvent, action, page, event, key, value, operationTime);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_logClickEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId;
                    appId = data.readString();
                    String pageJson;
                    pageJson = data.readString();
                    int componentId;
                    componentId = data.readInt();
                    boolean isRouteEvent;
                    isRouteEvent = 0!=data.readInt();
                    String action;
                    action = data.readString();
                    String page;
                    page = data.readString();
                    String event;
                    event = data.readString();
                    String extJson;
                    extJson = data.readString();
                    long operationTime;
                    operationTime = data.readLong();
                    this.logClickEvent(appId, pageJson, componentId, isRouteEvent, action, page, event, extJson, operationTime);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_logTimedEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId;
                    appId = data.readString();
                    String pageJson;
                    pageJson = data.readString();
                    int componentId;
                    componentId = data.readInt();
                    boolean isRouteEvent;
                    isRouteEvent = 0!=data.readInt();
                    String action;
                    action = data.readString();
                    String page;
                    page = data.readString();
                    String event;
                    event = data.readString();
                    String start;
                    start = data.readString();
                    String stop;
                    stop = data.readString();
                    long operationTime;
                    operationTime = data.readLong();
                    this.logTimedEvent(appId, pageJson, componentId, isRouteEvent, action, page, event, start, stop, operationTime);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_logTimedEventExtra: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId;
                    appId = data.readString();
                    String pageJson;
                    pageJson = data.readString();
                    int componentId;
                    componentId = data.readInt();
                    boolean isRouteEvent;
                    isRouteEvent = 0!=data.readInt();
                    String action;
                    action = data.readString();
                    String page;
                    page = data.readString();
                    String event;
                    event = data.readString();
                    String start;
                    start = data.readString();
                    String stop;
                    stop = data.readString();
                    long operationTime;
                    // extJson is read after operationTime, matching logTimedEventExtra's write
                    // order. logClickEvent writes its extJson before operationTime instead.
                    operationTime = data.readLong();
                    String extJson;
                    extJson = data.readString();
                    this.logTimedEventExtra(appId, pageJson, componentId, isRouteEvent, action, page, event, start, stop, operationTime, extJson);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_queryWithCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String url;
                    url = data.readString();
                    com.syvonix.lib.applet.ipc.ApiCallback cb;
                    cb = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
                    this.queryWithCallback(url, cb);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_shareWithCallback: {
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
                    // Bitmap presence flag, read after the four strings and before the callback.
                    if ((0!=data.readInt())) {
                        image = android.graphics.Bitmap.CREATOR.createFromParcel(data);
                    }
                    else {
                        image = null;
                    }
                    com.syvonix.lib.applet.ipc.ApiCallback cb;
                    cb = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
                    this.shareWithCallback(type, content, title, desc, image, cb);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_openMiniProgram: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String url;
                    url = data.readString();
                    this.openMiniProgram(url);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_finishRunningApplet: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId;
                    appId = data.readString();
                    this.finishRunningApplet(appId);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onNavigationBarCloseButtonClicked: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String appId;
                    appId = data.readString();
                    this.onNavigationBarCloseButtonClicked(appId);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getSystemInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    Map systemInfo;
                    systemInfo = this.getSystemInfo();
                    reply.writeNoException();
                    reply.writeMap(systemInfo);
                    return true;
                }

                case TRANSACTION_getAppConfig: {
                    data.enforceInterface(DESCRIPTOR);
                    Map docs;
                    docs = this.getAppConfig();
                    reply.writeNoException();
                    reply.writeMap(docs);
                    return true;
                }

                case TRANSACTION_openWithCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String url;
                    url = data.readString();
                    java.lang.String extraData;
                    extraData = data.readString();
                    com.syvonix.lib.applet.ipc.ApiCallback cb;
                    cb = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
                    this.openWithCallback(url, extraData, cb);
                    reply.writeNoException();
                    return true;
                }

                // No arguments are read. Only the token is checked, then the current path is
                // written, and it may be null.
                case TRANSACTION_getCurrentPath: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String path;
                    path = this.getCurrentPath();
                    reply.writeNoException();
                    reply.writeString(path);
                    return true;
                }

                case TRANSACTION_notifyApplet: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId;
                    appId = data.readString();
                    String message;
                    message = data.readString();
                    this.notifyApplet(appId, message);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes with no case here fall back to Binder's handling. That returns false for
            // unknown codes, so the caller's transact reports failure.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side. Each method marshals its arguments into a pooled Parcel, sends it with a
         * blocking transact (flags 0), and rethrows any exception the server reported. It then
         * reads the result, if any.
         */
        private static class Proxy implements com.syvonix.lib.applet.ipc.IFinAppAidlServer {
            // used when the remote side does not know a transaction code
            public static com.syvonix.lib.applet.ipc.IFinAppAidlServer sDefaultImpl;
            /**
             * The remote binder. If its process dies, transact throws DeadObjectException, which
             * is a RemoteException.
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
            public void addListener(com.syvonix.lib.applet.ipc.FinAppProcess clientProcess) throws android.os.RemoteException {
                // Both parcels come from the pool and must be recycled exactly once. The finally
                // block does that on every path, including the early default-impl return and a
                // thrown RemoteException.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // Must be the first thing written. The Stub's enforceInterface reads it before
                    // any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A 1 flag followed by the object, or a lone 0 for null. This lets null pass,
                    // since writeToParcel cannot be called on null.
                    if ((clientProcess!=null)) {
                        data.writeInt(1);
                        clientProcess.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // flags 0 makes the call synchronous: it blocks until the server has run
                    // addListener and written its reply. Avoid calling it on the main thread when
                    // the server may be slow.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_addListener, data, _reply, 0);
                    // transact returns false when the remote side did not handle the code, as with
                    // an unknown code. The call is then replayed locally if a default impl exists.
                    // Otherwise execution falls through to readException on an empty reply.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().addListener(clientProcess);
                        return;
                    }
                    // Rethrows an exception the server wrote with writeException. After a normal
                    // writeNoException it returns quietly.
                    _reply.readException();
                }
                finally {
                    // The reply is recycled before the request, and both are recycled after the
                    // result has been read. A result read after recycle would see reused memory.
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeListener(com.syvonix.lib.applet.ipc.FinAppProcess clientProcess) throws android.os.RemoteException {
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
                    boolean _status = mRemote.transact(Stub.TRANSACTION_removeListener, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().removeListener(clientProcess);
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
            public void registerListener(com.syvonix.lib.applet.ipc.FinAppProcess clientProcess) throws android.os.RemoteException {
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
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerListener, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().registerListener(clientProcess);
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
            public void unregisterListener(com.syvonix.lib.applet.ipc.FinAppProcess clientProcess) throws android.os.RemoteException {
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
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterListener, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().unregisterListener(clientProcess);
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
            public void exitApplet(java.lang.String appId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeString accepts null and the Stub's readString returns it as null, so a
                    // null appId reaches the server unchanged.
                    data.writeString(appId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_exitApplet, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().exitApplet(appId);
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
            public void enterApplet(java.lang.String appId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_enterApplet, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().enterApplet(appId);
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
            public void stopApplet(java.lang.String appId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_stopApplet, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().stopApplet(appId);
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

            @Override
            public void setPreference(java.lang.String appId, java.lang.String preference) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(preference);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setPreference, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setPreference(appId, preference);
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
            public void preloadApplet(java.lang.String appId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_preloadApplet, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().preloadApplet(appId);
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
            public boolean launchApp(String url) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // The result is read only after readException. Reading it first would take the
                    // exception header as the boolean.
                    boolean _result;
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_launchApp, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        // A default impl's answer is returned directly, without touching the reply
                        // parcel.
                        return getDefaultImpl().launchApp(url);
                    }
                    _reply.readException();
                    // Any nonzero int is true, and the Stub writes 1 or 0.
                    _result = 0!=_reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void navigateTo(java.lang.String appId, java.lang.String path, java.lang.String query) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    // path and query are written after appId, the order the Stub reads them in.
                    // All three are strings, so a swap would go undetected.
                    data.writeString(path);
                    data.writeString(query);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_navigateTo, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().navigateTo(appId, path, query);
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
            public void navigateWithParams(java.lang.String appId, java.lang.String path, java.lang.String query, java.lang.String params) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(path);
                    data.writeString(query);
                    // params is the fourth string and is read last by the Stub.
                    data.writeString(params);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_navigateWithParams, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().navigateWithParams(appId, path, query, params);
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
            public void reloadPage(java.lang.String appId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_reloadPage, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().reloadPage(appId);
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
            public void replaceWith(java.lang.String appId, java.lang.String path, java.lang.String query) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(path);
                    data.writeString(query);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_replaceWith, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().replaceWith(appId, path, query);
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
            public void switchTab(java.lang.String path) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // switchTab carries only a path and no appId, unlike the other page calls.
                    data.writeString(path);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_switchTab, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().switchTab(path);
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
            public void closePage(java.lang.String appId) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_closePage, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().closePage(appId);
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
            public Map getAppInfo() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                Map _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getAppInfo, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getAppInfo();
                    }
                    _reply.readException();
                    // The Proxy's own class loader is used to instantiate parcelable or
                    // serializable values inside the map. Value classes it cannot see fail to
                    // unmarshal.
                    java.lang.ClassLoader cl = (java.lang.ClassLoader)this.getClass().getClassLoader();
                    // The result is a HashMap built from the reply, a copy of what the server
                    // wrote and not the server's map. A null map written by the server reads back
                    // as null.
                    _result = _reply.readHashMap(cl);
                    return _result;
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Map getAppConfig() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                Map _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getAppConfig, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getAppConfig();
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

            @Override
            public java.lang.String getCurrentPath() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getCurrentPath, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getCurrentPath();
                    }
                    _reply.readException();
                    // Read after readException. It may be null if the server returned null.
                    _result = _reply.readString();
                    return _result;
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Map getSystemInfo() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                Map _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getSystemInfo, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getSystemInfo();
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

            @Override
            public boolean isAppAvailable(java.lang.String url) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_isAppAvailable, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().isAppAvailable(url);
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

            @Override
            public void openMiniProgram(java.lang.String url) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_openMiniProgram, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().openMiniProgram(url);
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
            public void openWithCallback(java.lang.String appId, java.lang.String extraData, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(extraData);
                    // A null callback is sent as a null binder. The callback object stays in this
                    // process, and the server holds only a reference to it.
                    data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_openWithCallback, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().openWithCallback(appId, extraData, callback);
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
            public void queryWithCallback(java.lang.String url, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_queryWithCallback, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().queryWithCallback(url, callback);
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
            public void shareWithCallback(java.lang.String type, java.lang.String content, java.lang.String title, java.lang.String desc, android.graphics.Bitmap image, com.syvonix.lib.applet.ipc.ApiCallback cb) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(type);
                    data.writeString(content);
                    data.writeString(title);
                    data.writeString(desc);
                    // The Bitmap flag goes after the four strings and before the callback binder.
                    // The Stub reads in the same order.
                    if ((image!=null)) {
                        data.writeInt(1);
                        // writeToParcel copies the pixel data into the request. Very large images
                        // can make transact fail with a transaction-too-large error.
                        image.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    // The callback binder is written last, after the optional Bitmap.
                    data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_shareWithCallback, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().shareWithCallback(type, content, title, desc, image, cb);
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
            public void shareImage(String title, Bitmap image, ApiCallback cb) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(title);
                    // A 0 flag stands in for a null image, so no Bitmap is written in that case.
                    if ((image!=null)) {
                        data.writeInt(1);
                        image.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_shareImage, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().shareImage(title, image, cb);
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
            public boolean feedback(Bundle messageBundle) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null Bundle is sent as a lone 0 flag. A non-null one is written in full
                    // after a 1.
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
                    // The reply holds the exception header followed by the 1 or 0 result.
                    _result = 0!=_reply.readInt();
                    return _result;
                }
                finally {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerSession(com.syvonix.lib.applet.ipc.FinAppCallback callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Registering passes this process's callback binder, so the server can call
                    // back into it. Unregistering must pass the same callback object's binder for
                    // the server to match it.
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

            @Override
            public void registerCallback(com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerCallback, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().registerCallback(callback);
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
            public void unregisterCallback(com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterCallback, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().unregisterCallback(callback);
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
            public void clearStorageKey(String appId, String key) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(key);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_clearStorageKey, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().clearStorageKey(appId, key);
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
            public void notifyApplet(String appId, String message) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(message);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_notifyApplet, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().notifyApplet(appId, message);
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
            public void logSimpleEvent(String appId, String pageJson, int componentId, boolean isRouteEvent, String action, String page, String event, String key, long operationTime) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(pageJson);
                    data.writeInt(componentId);
                    // Booleans are sent as 1 or 0 ints. The Stub treats any nonzero as true.
                    data.writeInt(((isRouteEvent)?(1):(0)));
                    data.writeString(action);
                    data.writeString(page);
                    data.writeString(event);
                    data.writeString(key);
                    // operationTime is the last field of this call and is written as a long.
                    data.writeLong(operationTime);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logSimpleEvent, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logSimpleEvent(appId, pageJson, componentId, isRouteEvent, action, page, event, key, operationTime);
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
            public void logDetailedEvent(String appId, String pageJson, int componentId, boolean isRouteEvent, String action, String page, String event, long count, String name, long quantity, String extJson, String key) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(pageJson);
                    data.writeInt(componentId);
                    data.writeInt(((isRouteEvent)?(1):(0)));
                    data.writeString(action);
                    data.writeString(page);
                    data.writeString(event);
                    // count comes right after event here, then name, quantity, extJson and key.
                    // This is not the logEvent layout.
                    data.writeLong(count);
                    data.writeString(name);
                    data.writeLong(quantity);
                    data.writeString(extJson);
                    data.writeString(key);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logDetailedEvent, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logDetailedEvent(appId, pageJson, componentId, isRouteEvent, action, page, event, count, name, quantity, extJson, key);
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
            public void logEvent(String appId, String pageJson, int componentId, boolean isRouteEvent, String action, String page, String event, long operationTime, long count, long quantity, String key) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(pageJson);
                    data.writeInt(componentId);
                    data.writeInt(((isRouteEvent)?(1):(0)));
                    data.writeString(action);
                    data.writeString(page);
                    data.writeString(event);
                    // operationTime, count and quantity are three adjacent longs. Their order is
                    // the only thing that tells them apart on the wire.
                    data.writeLong(operationTime);
                    data.writeLong(count);
                    data.writeLong(quantity);
                    data.writeString(key);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logEvent, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logEvent(appId, pageJson, componentId, isRouteEvent, action, page, event, operationTime, count, quantity, key);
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
            public void logExposureEvent(String appId, String pageJson, int componentId, boolean isRouteEvent, String action, String page, String event, String position, String content, long operationTime) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(pageJson);
                    data.writeInt(componentId);
                    data.writeInt(((isRouteEvent)?(1):(0)));
                    data.writeString(action);
                    data.writeString(page);
                    data.writeString(event);
                    // position then content, matching the Stub's reads.
                    data.writeString(position);
                    data.writeString(content);
                    data.writeLong(operationTime);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logExposureEvent, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logExposureEvent(appId, pageJson, componentId, isRouteEvent, action, page, event, position, content, operationTime);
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
            public void logCustomEvent(String appId, String pageJson, int componentId, boolean isRouteEvent, String action, String page, String event, String key, String value, long operationTime) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(pageJson);
                    data.writeInt(componentId);
                    data.writeInt(((isRouteEvent)?(1):(0)));
                    data.writeString(action);
                    data.writeString(page);
                    data.writeString(event);
                    // key then value. Swapping them would store values under the wrong keys
                    // without any error.
                    data.writeString(key);
                    data.writeString(value);
                    data.writeLong(operationTime);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logCustomEvent, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logCustomEvent(appId, pageJson, componentId, isRouteEvent, action, page, event, key, value, operationTime);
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
            public void logClickEvent(String appId, String pageJson, int componentId, boolean isRouteEvent, String action, String page, String event, String extJson, long operationTime) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(pageJson);
                    data.writeInt(componentId);
                    data.writeInt(((isRouteEvent)?(1):(0)));
                    data.writeString(action);
                    data.writeString(page);
                    data.writeString(event);
                    // In this call extJson comes before operationTime. logTimedEventExtra uses the
                    // opposite order.
                    data.writeString(extJson);
                    data.writeLong(operationTime);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logClickEvent, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logClickEvent(appId, pageJson, componentId, isRouteEvent, action, page, event, extJson, operationTime);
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
            public void logTimedEvent(String appId, String pageJson, int componentId, boolean isRouteEvent, String action, String page, String event, String start, String stop, long operationTime) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(pageJson);
                    data.writeInt(componentId);
                    data.writeInt(((isRouteEvent)?(1):(0)));
                    data.writeString(action);
                    data.writeString(page);
                    data.writeString(event);
                    // start and stop are strings, not longs, so their format is up to the two
                    // ends.
                    data.writeString(start);
                    data.writeString(stop);
                    data.writeLong(operationTime);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logTimedEvent, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logTimedEvent(appId, pageJson, componentId, isRouteEvent, action, page, event, start, stop, operationTime);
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
            public void logTimedEventExtra(String appId, String pageJson, int componentId, boolean isRouteEvent, String action, String page, String event, String start, String stop, long operationTime, String extJson) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeString(pageJson);
                    data.writeInt(componentId);
                    data.writeInt(((isRouteEvent)?(1):(0)));
                    data.writeString(action);
                    data.writeString(page);
                    data.writeString(event);
                    data.writeString(start);
                    data.writeString(stop);
                    data.writeLong(operationTime);
                    // extJson comes last, after operationTime.
                    data.writeString(extJson);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logTimedEventExtra, data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logTimedEventExtra(appId, pageJson, componentId, isRouteEvent, action, page, event, start, stop, operationTime, extJson);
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
         * Transaction codes are offsets from FIRST_CALL_TRANSACTION, assigned here rather than in
         * interface-method order. Both processes must agree on every number. Renumbering, or
         * inserting a code in the middle, makes an older peer dispatch calls to the wrong method.
         * Add new codes at the end.
         */
        static final int TRANSACTION_addListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_stopApplet = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_preloadApplet = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_reloadPage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_exitApplet = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_enterApplet = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_removeListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setPreference = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_switchTab = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_registerListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_unregisterListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_navigateTo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_navigateWithParams = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_replaceWith = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_clearStorageKey = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_unregisterSession = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_registerSession = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_closePage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_getUserInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_isAppAvailable = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_launchApp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_feedback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_shareImage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 24);
        static final int TRANSACTION_getAppInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 25);
        static final int TRANSACTION_logDetailedEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 26);
        static final int TRANSACTION_logSimpleEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 27);
        static final int TRANSACTION_logEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 28);
        static final int TRANSACTION_logExposureEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 29);
        static final int TRANSACTION_logCustomEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 30);
        static final int TRANSACTION_logClickEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 31);
        static final int TRANSACTION_logTimedEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 32);
        static final int TRANSACTION_logTimedEventExtra = (android.os.IBinder.FIRST_CALL_TRANSACTION + 33);
        static final int TRANSACTION_queryWithCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 34);
        static final int TRANSACTION_shareWithCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 35);
        static final int TRANSACTION_openMiniProgram = (android.os.IBinder.FIRST_CALL_TRANSACTION + 36);
        static final int TRANSACTION_finishRunningApplet = (android.os.IBinder.FIRST_CALL_TRANSACTION + 37);
        static final int TRANSACTION_onNavigationBarCloseButtonClicked = (android.os.IBinder.FIRST_CALL_TRANSACTION + 38);
        static final int TRANSACTION_getSystemInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 39);
        static final int TRANSACTION_getAppConfig = (android.os.IBinder.FIRST_CALL_TRANSACTION + 40);
        static final int TRANSACTION_openWithCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 41);
        static final int TRANSACTION_getCurrentPath = (android.os.IBinder.FIRST_CALL_TRANSACTION + 42);
        /**
         * The highest code in use. A new method should take FIRST_CALL_TRANSACTION + 44 and need a
         * matching case in onTransact.
         */
        static final int TRANSACTION_notifyApplet = (android.os.IBinder.FIRST_CALL_TRANSACTION + 43);

        /**
         * Returns the fallback that Proxy methods use when transact returns false. It is null
         * unless something has assigned Proxy.sDefaultImpl.
         */
        public static com.syvonix.lib.applet.ipc.IFinAppAidlServer getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
