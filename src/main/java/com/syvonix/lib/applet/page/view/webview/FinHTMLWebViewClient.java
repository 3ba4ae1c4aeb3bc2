/*
 * Web view client for HTML pages that screens each navigation through the shared DomainChecker and
 * marks each page as running inside a mini program. Both shouldOverrideUrlLoading overloads run
 * the same sequence. First checkDomainUrl may take over the navigation. Then a URL differing from
 * the one recorded in onPageStarted is let through, and only a repeat of the current URL reaches
 * the base class. The environment script is injected at page start and again at finish.
 */
package com.syvonix.lib.applet.page.view.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.modules.domain.DomainCheckResult;
import com.syvonix.lib.applet.modules.domain.DomainChecker;
import com.syvonix.lib.applet.main.FinAppDataSource;

public class FinHTMLWebViewClient extends FinUIWebViewClient {

    /**
     * Set on each page start; null until the first one, in which case isUrlChanged reports no
     * change.
     */
    private String currentUrl;

    public FinHTMLWebViewClient(AppConfig appConfig, PageEventListener listener) {
        super(appConfig, listener);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Injection runs before the base class notifies the page listener.
        injectEnvironmentScript(view);
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        currentUrl = url;
        injectEnvironmentScript(view);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        FinAppTrace.d("FinHTMLWebViewClient", "shouldOverrideUrlLoading url : " + url);
        boolean checkRet = checkDomainUrl(view, url);
        if (checkRet) {
            return true;
        }
        // Example: with currentUrl at page A, a link to page B returns false so the WebView loads
        // B itself, while a link back to A falls through to the base class.
        if (isUrlChanged(url)) {
            return false;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = null;
        // WebResourceRequest.getUrl exists only from Lollipop; below that uri stays null and the
        // base class decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            uri = request.getUrl();
        }
        if (uri == null) {
            return super.shouldOverrideUrlLoading(view, request);
        }
        String url = uri.toString();
        FinAppTrace.d("FinHTMLWebViewClient", "shouldOverrideUrlLoading request url : " + url);
        boolean checkRet = checkDomainUrl(view, url);
        if (checkRet) {
            return true;
        }
        if (isUrlChanged(url)) {
            return false;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    private boolean isUrlChanged(String url) {
        if (currentUrl == null) {
            return false;
        }
        return !currentUrl.equals(url);
    }

    /**
     * A true return makes either caller cancel the WebView's own navigation; a missing view, URL
     * or checker gives false.
     */
    private boolean checkDomainUrl(WebView view, String url) {
        if (view == null || url == null) return false;
        DomainChecker domainChecker = FinAppDataSource.INSTANCE.getSdkHandler();
        if (domainChecker == null) {
            FinAppTrace.e("FinHTMLWebViewClient", "domainChecker not set");
            return false;
        }
        DomainCheckResult result = domainChecker.checkDomain(url);
        if (!result.isAllowed()) {
            //重定向
            view.loadUrl(DomainChecker.Redirector.buildRedirectUrl(result));
            return true;
        }
        return domainChecker.isDomainAllowed(view.getContext(), url);
    }

    /**
     * The FinChatJSBridge stub, whose subscribeHandler does nothing, is created only when the page
     * has none, so the second run at page finish leaves an existing bridge in place; the callback
     * only logs the script's result.
     */
    private void injectEnvironmentScript(WebView view) {
        if (view == null) return;
        view.evaluateJavascript("window.__fcjs_environment='miniprogram'; if(!window.FinChatJSBridge) { window.FinChatJSBridge = {subscribeHandler: function() {}}}", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                FinAppTrace.d("FinHTMLWebViewClient", "onReceiveValue : " + value);
            }
        });
    }
}
