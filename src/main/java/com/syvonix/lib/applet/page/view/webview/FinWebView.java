package com.syvonix.lib.applet.page.view.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syvonix.lib.applet.interfaces.IBridge;

/**
 * The SDK's WebView: JavaScript on, the bridge object installed by setJsHandler, scripts run
 * through loadJavaScript, and scroll changes reported to a listener.
 */
public class FinWebView extends WebView {

    /** The name under which the page script reaches JsInterface (window.FinChatJSCore). */
    public static final String JS_INTERFACE_NAME = "FinChatJSCore";

    private OnScrollListener onScrollListener;

    public FinWebView(Context context) {
        super(context);
        init();
    }

    public FinWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings settings = getSettings();
        // The bridge and page scripts need JavaScript and DOM storage. File access lets pages load
        // from the applet's local directories.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    /**
     * Replaces any earlier handler: calls from the page's script go to bridge through JsInterface.
     */
    @SuppressLint("JavascriptInterface")
    public void setJsHandler(IBridge bridge) {
        // Removing first keeps a single object under this name when the handler is replaced.
        removeJavascriptInterface(JS_INTERFACE_NAME);
        addJavascriptInterface(new JsInterface(bridge), JS_INTERFACE_NAME);
    }

    /**
     * Runs a script given with or without the "javascript:" prefix.
     */
    public void loadJavaScript(String javaScript) {
        // A null script is ignored.
        if (javaScript == null) {
            return;
        }
        // evaluateJavascript takes bare script, so the URL prefix is stripped: "javascript:a()"
        // runs as "a()".
        String script = javaScript.startsWith("javascript:") ? javaScript.substring("javascript:".length()) : javaScript;
        evaluateJavascript(script, null);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The listener gets the positions only after WebView has handled the change.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public interface OnScrollListener {
        void onScrollChanged(int x, int y, int oldl, int oldt);
    }
}
