/*
 * Serves the web-view component's API calls. registerApis loads only the extension web APIs that
 * the process client's callback hands over. invokeWebApi sends each event through the inherited
 * dispatch. Every answer goes out through WebCallback, which passes the callback id and result
 * string to the bridge's webCallback.
 */
package com.syvonix.lib.applet.api;

import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.interfaces.IBridge;
import com.syvonix.lib.applet.interfaces.OnEventListener;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.model.Event;

/**
 * The API manager of the <web-view> component: it serves the host's web extension APIs and
 * answers through the bridge's webCallback.
 */
public class ApiInvoker extends BaseApiManager {

    public ApiInvoker(FinAppHomeActivity activity, OnEventListener onEventListener, AppConfig appConfig) {
        super(activity, onEventListener, appConfig);
    }

    @Override
    public void registerApis(FinAppHomeActivity activity, OnEventListener onEventListener) {
        FinAppProcessClient.Callback callback = FinAppProcessClient.INSTANCE.getCallback();
        // Without a callback the name map stays empty, so dispatch finds no local handler for any
        // name.
        if (callback != null) {
            addExtensionApis(callback.getRegisterExtensionWebApis(activity));
        }
    }

    public void invokeWebApi(Event event, IBridge bridge) {
        dispatch(event, bridge);
    }

    @Override
    BaseCallback createCallback(Event event, IBridge bridge) {
        return new WebCallback(event, bridge);
    }

    private static class WebCallback extends BaseCallback {

        private WebCallback(Event event, IBridge bridge) {
            super(event, bridge);
        }

        @Override
        public void dispatch(IBridge bridge, String callback, String res) {
            // The bridge is the one given to dispatch; BaseCallback.answer skips this call when
            // that bridge is null.
            bridge.webCallback(callback, res);
        }
    }
}
