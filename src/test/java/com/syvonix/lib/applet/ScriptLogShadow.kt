package com.syvonix.lib.applet

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.util.Collections

/** Robolectric's WebView shadow, keeping every script a WebView was asked to evaluate, in order. */
@Implements(WebView::class)
class ScriptLogShadow : ShadowWebView() {

    val scripts: MutableList<String> = Collections.synchronizedList(mutableListOf())

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        fun scripts(webView: WebView): List<String> = Shadow.extract<ScriptLogShadow>(webView).scripts
    }
}
