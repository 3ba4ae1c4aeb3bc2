/*
 * Loads URLs into a page web view after a domain check, and throttles repeat loads of the same
 * URL. loadPage decides whether to defer, checkAndLoad consults the DomainChecker from
 * FinAppDataSource and may swap in a redirect URL, and doLoad records what was loaded and when.
 * loadPage compares against that record on the next call.
 */
package com.syvonix.lib.applet.page.view.webview;

import android.content.Context;
import android.util.AttributeSet;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.modules.domain.DomainCheckResult;
import com.syvonix.lib.applet.modules.domain.DomainChecker;
import com.syvonix.lib.applet.main.FinAppDataSource;

import java.util.HashMap;
import java.util.Map;

public class FinHTMLWebView extends PageWebView {

    /**
     * URL last handed to loadUrl, which after a denied check is the redirect URL rather than the
     * one requested.
     */
    private String loadingUrl;
    private long lastLoadTime;

    public FinHTMLWebView(Context context) {
        super(context);
    }

    public FinHTMLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String tag() {
        return "FinHTMLWebView";
    }

    /**
     * Example: if the same URL was loaded 100 ms ago, the current load is stopped and the call
     * reruns after 300 - 100 = 200 ms; a different URL, or a gap of 300 ms or more, loads at once.
     */
    public void loadPage(final String url, final Map<String, Object> params) {
        long currTime = System.currentTimeMillis();
        // The same URL requested again within 300 ms is deferred until that window has passed
        if (url.equals(loadingUrl) && currTime - lastLoadTime < 300) {
            stopLoading();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAndLoad(url, params);
                }
            }, 300 - (currTime - lastLoadTime));
        } else {
            checkAndLoad(url, params);
        }
    }

    private void checkAndLoad(String url,Map<String, Object> params){
        DomainChecker domainChecker = FinAppDataSource.INSTANCE.getSdkHandler();
        // Without a checker nothing is loaded; only an error is logged.
        if (domainChecker == null) {
            FinAppTrace.e(tag(), "domainChecker not set");
            return;
        }
        DomainCheckResult result = domainChecker.checkDomain(url);
        if (result.isAllowed()) {
            if (!domainChecker.isDomainAllowed(getContext(), url)) {
                doLoad(url, params);
            }
        } else {
            // A denied URL is never loaded itself; the redirect URL built from the check result is
            // loaded instead.
            doLoad(DomainChecker.Redirector.buildRedirectUrl(result), params);
        }
    }

    private void doLoad(final String url, final Map<String, Object> params){
        loadingUrl = url;
        lastLoadTime = System.currentTimeMillis();
        // Each value is turned into a string with newlines removed, and the resulting map goes to
        // the two-argument loadUrl; a null or empty map uses the plain loadUrl.
        if (params != null && !params.isEmpty()) {
            Map<String, String> postData = new HashMap<>();
            for (String key : params.keySet()) {
                postData.put(key, params.get(key).toString().replaceAll("\n", ""));
            }
            loadUrl(url, postData);
        } else {
            loadUrl(url);
        }
    }
}
