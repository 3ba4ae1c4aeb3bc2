/*
 * Routes web-side API events to registered native IApi handlers and returns each outcome to the
 * bridge as a JSON string. dispatch stores the handler with a fresh callback in pendingCallbacks,
 * keyed by the event, and then invokes it. The callback removes that entry on success, cancel or
 * fail before it replies. While an entry is pending, forwardActivityResult passes activity results
 * to its handler along with the callback.
 */
package com.syvonix.lib.applet.modules.webview;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.IBridge;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.model.Event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages API calls from the webview and routes their results back through the bridge.
 */
public class WebViewApisManager {

    private static final String TAG = "WebViewApisManager";

    /**
     * Callbacks remove entries, possibly while forwardActivityResult is iterating, and a
     * ConcurrentHashMap iterator tolerates that.
     */
    private final Map<Event, Pair<IApi, ICallback>> pendingCallbacks
            = new ConcurrentHashMap<>();

    private Activity activity;

    public WebViewApisManager(Activity activity) {
        FinAppTrace.d(TAG, "FinAppletApisManager create");
        this.activity = activity;
    }

    private ApiCallback createCallback(Event event, IBridge bridge) {
        return new WebViewCallback(event, bridge);
    }

    public void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        // Every pending handler receives every result whatever the requestCode, so matching the
        // code is left to the handler.
        for (Map.Entry<Event, Pair<IApi, ICallback>> entry : pendingCallbacks.entrySet()) {
            Pair<IApi, ICallback> pair = entry.getValue();
            IApi api = pair.first;
            if (api != null && api.apis() != null) {
                api.onActivityResult(requestCode, resultCode, data, pair.second);
            }
        }
    }

    public void dispatch(Event event, IBridge bridge) {
        ApiCallback callback = createCallback(event, bridge);
        // An unregistered event name gives null, and the event is then dropped with no reply to
        // the web side.
        IApi api = (IApi) FinAppClient.INSTANCE.getExtensionWebApiManager()
                .getRegisteredApis().get(event.getName());
        if (api != null) {
            // The entry is stored before invoke so that a handler replying synchronously removes
            // an entry that already exists, and a later activity result can still find it.
            pendingCallbacks.put(event, Pair.create(api, callback));
            api.invoke(event.getName(), event.getParam(), callback);
        }
    }

    private class ApiCallback implements ICallback {

        private Event event;
        private IBridge bridge;

        ApiCallback(Event event, IBridge bridge) {
            this.event = event;
            this.bridge = bridge;
        }

        /**
         * Sets errMsg to "apiName:status" on the handler's data, replacing any existing errMsg;
         * null data becomes an empty object. For example, name "getLocation" with "ok" gives
         * errMsg "getLocation:ok". A JSON error is only logged.
         */
        private String assembleResult(JSONObject data, final String apiName,
                                      final String callbackStatus) {
            if (data == null) {
                data = new JSONObject();
            }
            try {
                data.put("errMsg", String.format("%s:%s", apiName,
                        callbackStatus));
            } catch (JSONException e) {
                FinAppTrace.e("Api", "assemble result exception!");
            }
            return data.toString();
        }

        @Override
        public void onSuccess(JSONObject data) {
            // The entry is removed first, so a finished event leaves the map even when there is no
            // bridge to reply to.
            pendingCallbacks.remove(event);
            IBridge bridge = this.bridge;
            if (bridge != null) {
                sendResult(bridge, event.getCallbackId(),
                        assembleResult(data, event.getName(), "ok"));
            }
        }

        @Override
        public void startActivity(Intent intent) {
            // If no activity can handle the intent, the call reports fail and clears the pending
            // entry instead of launching.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                onFail();
            }
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            // On launch the entry stays pending, so the result later reaches the handler through
            // forwardActivityResult.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                onFail();
            }
        }

        @Override
        public void onCancel(JSONObject data) {
            pendingCallbacks.remove(event);
            IBridge bridge = this.bridge;
            if (bridge != null) {
                sendResult(bridge, event.getCallbackId(),
                        assembleResult(data, event.getName(), "cancel"));
            }
        }

        @Override
        public void onFail(JSONObject data) {
            pendingCallbacks.remove(event);
            IBridge bridge = this.bridge;
            if (bridge != null) {
                sendResult(bridge, event.getCallbackId(),
                        assembleResult(data, event.getName(), "fail"));
            }
        }

        // Delivery of the result is supplied by subclasses.
        public void sendResult(IBridge bridge, String callbackId, String result) {
            throw null;
        }

        @Override
        public void onCancel() {
            // The no-data variants pass null, so the payload holds only errMsg.
            onCancel(null);
        }

        @Override
        public void onFail() {
            onFail(null);
        }

    }

    /**
     * This is the callback that dispatch creates; it passes the assembled JSON and the event's
     * callback id to the bridge's webCallback.
     */
    private class WebViewCallback extends ApiCallback {

        private WebViewCallback(Event event, IBridge bridge) {
            super(event, bridge);
        }

        @Override
        public void sendResult(IBridge bridge, String callbackId, String result) {
            bridge.webCallback(callbackId, result);
        }
    }

}
