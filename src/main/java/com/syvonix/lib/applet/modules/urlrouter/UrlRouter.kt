/*
 * Turns a deep-link URL into an applet launch: it checks the scheme prefix, extracts the applet id
 * from the part after "://", copies the query parameters into a map, and asks FinAppClient's
 * applet manager to start that applet. A URL that fails any check is dropped without error.
 */
package com.syvonix.lib.applet.modules.urlrouter

import android.content.Context
import android.net.Uri
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.uniplugins_mopsdk.R

class UrlRouter(private val context: Context) {

    /**
     * Read from string resources on each access rather than cached.
     */
    private val scheme: String
        get() = context.getString(R.string.fin_applet_router_url_scheme)

    private fun isRouterUrl(url: String): Boolean {
        return url.startsWith(scheme)
    }

    private val regex = Regex("applet/appid/(.*)")

    fun route(url: String) {
        if (!isRouterUrl(url)) {
            return
        }
        val path = url.substringAfter("://")
        if (!regex.matches(path)) {
            return
        }
        // The group also captures any query string, so it is cut at "?"; for example,
        // "applet/appid/abc?x=1" yields "abc".
        val appId = regex.matchEntire(path)?.groupValues?.get(1)?.substringBefore("?")
        if (appId.isNullOrBlank()) {
            return
        }
        val params = mutableMapOf<String, String>()
        val uri = Uri.parse(url)
        uri.queryParameterNames?.takeIf { it.isNotEmpty() }?.forEach {
            // A parameter that has a name but no value is stored as an empty string.
            params[it] = uri.getQueryParameter(it) ?: ""
        }
        FinAppClient.appletApiManager.startApplet(context, appId, params)
    }
}
