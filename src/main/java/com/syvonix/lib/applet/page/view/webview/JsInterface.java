/*
 * Exposes methods to page JavaScript that forward calls to an IBridge. JavaScript interface calls
 * arrive off the main thread, so these methods post their bridge calls to the main looper. The
 * exception is the first, synchronous step of invokeHandler. invokeHandler alone returns a value:
 * it tries a synchronous invoke first and falls back to the asynchronous form with a callback id.
 */
package com.syvonix.lib.applet.page.view.webview;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.IBridge;

public class JsInterface {

    private IBridge bridge;
    private Handler mainHandler;

    public JsInterface(IBridge bridge) {
        // Bound to the main looper, so posted bridge calls run on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        this.bridge = bridge;
    }

    @JavascriptInterface
    public String invokeHandler(final String event, final String params,
                                final String callbackId) {
        FinAppTrace.d("JSInterface", String.format("invokeHandler is called! event=%s, " +
                "params=%s, callbackId=%s", event, params, callbackId));
        // This synchronous call runs on the thread JavaScript called from, not the main thread.
        String result = bridge.invoke(event, params);
        // No synchronous result: fall back to the asynchronous call on the main thread
        if (TextUtils.isEmpty(result)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (bridge != null) {
                        bridge.invoke(event, params, callbackId);
                    }
                }
            });
        }
        // An empty or null result is still returned to the page while the posted call is pending.
        return result;
    }

    /**
     * Fire-and-forget: the page gets no result, and viewIds is passed through unchanged to
     * bridge.publish.
     */
    @JavascriptInterface
    public void publishHandler(final String event, final String params,
                               final String viewIds) {
        FinAppTrace.d("JSInterface", String.format("publishHandler is called! event=%s, params=%s, viewIds=%s",
                event, params, viewIds) + " mBridgeHandler:" + bridge);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bridge != null) {
                    bridge.publish(event, params, viewIds);
                }
            }
        });
    }

    /**
     * Same posting pattern as publishHandler, routed to the bridge's web-side invoke with the
     * callback id.
     */
    @JavascriptInterface
    public void webInvokeHandler(final String event, final String params, final String callbackId) {
        FinAppTrace.d("JSInterface", String.format("webInvokeHandler is called! event=%s, " +
                "params=%s, callbackId=%s", event, params, callbackId));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bridge != null) {
                    bridge.webInvoke(event, params, callbackId);
                }
            }
        });
    }

    /**
     * Posts to the bridge's web-side publish; like the other posted calls, it is skipped if bridge
     * is null when it runs.
     */
    @JavascriptInterface
    public void webPublishHandler(final String event, final String params, final String viewIds) {
        FinAppTrace.d("JSInterface", String.format("webPublishHandler is called! event=%s, params=%s, viewIds=%s",
                event, params, viewIds));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bridge != null) {
                    bridge.webPublish(event, params, viewIds);
                }
            }
        });
    }

}
