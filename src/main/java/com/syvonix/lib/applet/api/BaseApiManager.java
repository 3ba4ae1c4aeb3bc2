/*
 * Routes one applet's bridge events to handlers registered by name. A name with no handler goes to
 * a bound Messenger service, and failing that gets an unimplemented answer. initialize must run
 * first: it has the subclass register handlers, then binds whatever service getServiceClass names.
 * Local calls wait in pendingCallbacks until BaseCallback reports through onAnswered, so activity
 * results reach only unanswered calls. Remote calls are matched to replies by an integer id in
 * arg1.
 */
package com.syvonix.lib.applet.api;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Pair;
import android.util.SparseArray;

import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.IBridge;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.interfaces.OnEventListener;
import com.syvonix.lib.applet.ipc.IFinAppAidlServer;
import com.syvonix.lib.applet.main.FinAppDataSource;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.remote.ExtensionApiService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function1;

/**
 * Holds the API handlers of one applet by event name and dispatches bridge events to them. Names
 * no handler here serves go to the bound extension API service (the host's APIs in the main
 * process), when there is one.
 */
public abstract class BaseApiManager implements ServiceConnection, ApiHost {

    private final FinAppHomeActivity activity;
    private final OnEventListener onEventListener;
    private final AppConfig appConfig;

    /**
     * Keyed by event name; a later put swaps the handler but keeps the name's first insertion
     * position.
     */
    private final Map<String, IApi> apis = new LinkedHashMap<>();

    /** Calls still waiting for their answer; activity results reach only these. */
    private final Map<Event, Pair<IApi, ICallback>> pendingCallbacks = new ConcurrentHashMap<>();

    /**
     * True only when bindService succeeded, and only then does onDestroy unbind.
     */
    private boolean bound;
    /**
     * Set while the service is connected; dispatch sends unknown names here only when it is
     * non-null.
     */
    private Messenger service;
    private final SparseArray<ICallback> remoteCallbacks = new SparseArray<>();
    /**
     * Pre-incremented before use, so the first remote id is 1, then 2 and so on.
     */
    private int remoteId;
    /**
     * Replies arrive at this main-thread handler, so onRemoteAnswer and the callbacks it calls run
     * on the main thread.
     */
    private final Messenger replyMessenger = new Messenger(new Handler(Looper.getMainLooper(),
            new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    onRemoteAnswer(msg);
                    return true;
                }
            }));

    public BaseApiManager(FinAppHomeActivity activity, OnEventListener onEventListener, AppConfig appConfig) {
        this.activity = activity;
        this.onEventListener = onEventListener;
        this.appConfig = appConfig;
    }

    public abstract void registerApis(FinAppHomeActivity activity, OnEventListener onEventListener);

    abstract BaseCallback createCallback(Event event, IBridge bridge);

    /** The service bound on initialize, or null for none. */
    public Class getServiceClass() {
        return null;
    }

    public void initialize() {
        registerApis(activity, onEventListener);
        Class serviceClass = getServiceClass();
        if (serviceClass != null) {
            // Binding is asynchronous: until onServiceConnected sets service, unknown names get
            // the unimplemented answer.
            bound = activity.bindService(new Intent(activity, serviceClass), this, Context.BIND_AUTO_CREATE);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /** A later handler takes over a name an earlier one served. */
    public void addApi(IApi api) {
        // A handler with no name list is ignored rather than failing.
        if (api == null || api.apis() == null) {
            return;
        }
        for (String name : api.apis()) {
            apis.put(name, api);
        }
    }

    public void addApis(List<IApi> apiList) {
        if (apiList == null) {
            return;
        }
        for (IApi api : apiList) {
            addApi(api);
        }
    }

    /** The host's APIs registered in the applet process. */
    public void addExtensionApis(List<IApi> apiList) {
        addApis(apiList);
    }

    public void dispatch(Event event, IBridge bridge) {
        BaseCallback callback = createCallback(event, bridge);
        // Set before any handler can answer, because answer uses it to clear the pending entry and
        // startActivity uses it to find the activity.
        callback.manager = this;
        String name = event.getName();
        JSONObject param = event.getParam();
        ApiUrlChecker checker = FinAppDataSource.INSTANCE.getApiHandler();
        // With no checker every name passes; a rejected name fails with apiFail's object and never
        // reaches a handler or pendingCallbacks.
        if (checker != null) {
            kotlin.Pair<Boolean, String> checked = checker.checkApi(activity, name, param);
            if (!checked.getFirst()) {
                callback.onFail(CallbackHandlerKt.apiFail(name, checked.getSecond()));
                return;
            }
        }
        IApi api = apis.get(name);
        if (api != null) {
            // Stored first, so an answer given inside invoke removes it again.
            pendingCallbacks.put(event, Pair.create(api, (ICallback) callback));
            api.invoke(name, param, callback);
        } else if (service != null) {
            invokeRemote(event, callback);
        } else {
            CallbackHandlerKt.apiUnimplemented(callback, name);
        }
    }

    /**
     * A synchronous call; null when no handler here has a synchronous form of the event.
     */
    public String invokeSync(String event, String params) {
        // Only BaseApi handlers have a synchronous form; the raw params string is wrapped in an
        // Event with no callback id just to get its JSONObject.
        IApi api = apis.get(event);
        if (api instanceof BaseApi) {
            return ((BaseApi) api).invokeSync(event, new Event(event, params, null).getParam());
        }
        return null;
    }

    void onAnswered(Event event) {
        pendingCallbacks.remove(event);
    }

    private void invokeRemote(Event event, ICallback callback) {
        // The callback is stored under its id before sending; onRemoteAnswer looks the reply up by
        // the id it finds in arg1.
        int id = ++remoteId;
        remoteCallbacks.put(id, callback);
        Message message = Message.obtain(null, ExtensionApiService.MSG_INVOKE, id, 0);
        Bundle data = new Bundle();
        data.putString(ExtensionApiService.KEY_EVENT, event.getName());
        data.putString(ExtensionApiService.KEY_PARAMS, event.getParams());
        message.setData(data);
        message.replyTo = replyMessenger;
        try {
            service.send(message);
        } catch (RemoteException e) {
            // A failed send leaves no entry behind, and the call fails with no data.
            remoteCallbacks.remove(id);
            callback.onFail();
        }
    }

    private void onRemoteAnswer(Message msg) {
        // An id with no entry, because it was already answered or failed on send, is ignored, so a
        // call is answered at most once.
        ICallback callback = remoteCallbacks.get(msg.arg1);
        if (callback == null) {
            return;
        }
        remoteCallbacks.remove(msg.arg1);
        Bundle data = msg.getData();
        String result = data.getString(ExtensionApiService.KEY_RESULT);
        JSONObject json = null;
        // A missing or unparsable result reaches the callback as null.
        if (result != null) {
            try {
                json = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String status = data.getString(ExtensionApiService.KEY_STATUS);
        // Any status other than ok or cancel, including none, counts as failure.
        if (ExtensionApiService.STATUS_OK.equals(status)) {
            callback.onSuccess(json);
        } else if (ExtensionApiService.STATUS_CANCEL.equals(status)) {
            callback.onCancel(json);
        } else {
            callback.onFail(json);
        }
    }

    /**
     * Iterating the concurrent map lets a handler that answers inside onActivityResult remove its
     * own entry without breaking the loop.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each waiting call gets every result and checks the request code itself.
        for (Pair<IApi, ICallback> pair : pendingCallbacks.values()) {
            pair.first.onActivityResult(requestCode, resultCode, data, pair.second);
        }
    }

    public void onNewIntent(Intent intent) {
        // Handlers come from ApiCollector's pass over the name map; only BaseApi handlers have
        // onNewIntent.
        for (IApi api : ApiCollector.INSTANCE.collectDistinct(apis)) {
            if (api instanceof BaseApi) {
                ((BaseApi) api).onNewIntent(intent);
            }
        }
    }

    public void onResume() {
        for (IApi api : ApiCollector.INSTANCE.collectDistinct(apis)) {
            api.onResume();
        }
    }

    public void onPause() {
        for (IApi api : ApiCollector.INSTANCE.collectDistinct(apis)) {
            api.onPause();
        }
    }

    /**
     * Handlers are notified before the map is cleared; once pendingCallbacks is cleared, later
     * activity results reach no handler.
     */
    public void onDestroy() {
        for (IApi api : ApiCollector.INSTANCE.collectDistinct(apis)) {
            api.onDestroy();
        }
        apis.clear();
        pendingCallbacks.clear();
        if (bound) {
            activity.unbindService(this);
            bound = false;
            service = null;
        }
    }

    /** Runs the handler on the main process's AIDL server under the api name. */
    @Override
    public void registerHandler(String apiName, Function1<? super IFinAppAidlServer, ?> handler) {
        // The Kotlin function is wrapped in a lambda for the activity's invokeAidlServerApi, which
        // supplies the server.
        activity.invokeAidlServerApi(apiName, server -> handler.invoke(server));
    }

    @Override
    public AppConfig getAppConfig() {
        return appConfig;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // A null binder leaves no service, so unknown names stay unimplemented.
        service = binder != null ? new Messenger(binder) : null;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
