/*
 * Web view client that adds nothing to FinUIWebViewClient; it only forwards the config and
 * listener.
 */
package com.syvonix.lib.applet.page.view.webview;

import com.syvonix.lib.applet.config.AppConfig;

public class FinAppWebViewClient extends FinUIWebViewClient {

    public FinAppWebViewClient(AppConfig appConfig, PageEventListener listener) {
        super(appConfig, listener);
    }

}
