/*
 * Forwards every IBridge call from a page web view to a target bridge set later by setTarget.
 * Until a target is set, calls are ignored: the sync invoke returns null, the async invoke and
 * publish log the view id and the event, and the web calls and callback do nothing. setTarget may
 * be called again, so calls follow whichever target was set last.
 */
package com.syvonix.lib.applet.bridge;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.IBridge;
import com.syvonix.lib.applet.page.view.webview.FinPageWebView;

/**
 * The JS handler of a page web view. The web view is built (and pooled) before its page exists,
 * so calls go to the page's bridge once the page has set it; calls before that are dropped.
 */
public class PageWebViewBridge implements IBridge {

    private final FinPageWebView webView;
    /**
     * Null until setTarget; setting null again makes calls be dropped once more.
     */
    private IBridge target;

    public PageWebViewBridge(FinPageWebView webView) {
        this.webView = webView;
    }

    public void setTarget(IBridge target) {
        this.target = target;
    }

    @Override
    public String invoke(String event, String params) {
        if (target == null) {
            // The JS side gets null as the sync result.
            return null;
        }
        return target.invoke(event, params);
    }

    @Override
    public void invoke(String event, String params, String callbackId) {
        if (target == null) {
            // The callbackId of a dropped call is never answered by this bridge.
            FinAppTrace.d("PageWebViewBridge", "no page for view@" + webView.getViewId() + ", invoke " + event + " dropped");
            return;
        }
        target.invoke(event, params, callbackId);
    }

    @Override
    public void callback(String callbackId, String result) {
        // Results for a callback are dropped without a log when there is no target.
        if (target != null) {
            target.callback(callbackId, result);
        }
    }

    @Override
    public void publish(String event, String params, String viewIds) {
        if (target == null) {
            FinAppTrace.d("PageWebViewBridge", "no page for view@" + webView.getViewId() + ", publish " + event + " dropped");
            return;
        }
        target.publish(event, params, viewIds);
    }

    @Override
    public void webInvoke(String event, String params, String callbackId) {
        if (target != null) {
            target.webInvoke(event, params, callbackId);
        }
    }

    @Override
    public void webCallback(String callbackId, String result) {
        if (target != null) {
            target.webCallback(callbackId, result);
        }
    }

    @Override
    public void webPublish(String event, String params, String viewIds) {
        if (target != null) {
            target.webPublish(event, params, viewIds);
        }
    }
}
