package com.syvonix.lib.applet.util.extension

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * The cookies of the SDK's HTTP clients, kept apart per applet: setAppId picks the applet whose
 * cookies are saved and sent. Expired cookies are dropped when read.
 */
class AppletCookieStore private constructor() : CookieJar {

    /**
     * Keyed by app id; cookies saved while no applet is set go under "".
     */
    private val cookiesByApplet = mutableMapOf<String, MutableList<Cookie>>()

    /**
     * Volatile so a switch made on one thread is seen by the HTTP threads.
     */
    @Volatile
    private var appId: String = ""

    fun setAppId(appId: String?) {
        this.appId = appId ?: ""
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Stored under the applet current when the response arrives, not when the request was
        // sent.
        val stored = cookiesByApplet.getOrPut(appId) { mutableListOf() }
        cookies.forEach { cookie ->
            stored.removeAll { it.name() == cookie.name() && it.domain() == cookie.domain() && it.path() == cookie.path() }
            stored.add(cookie)
        }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val stored = cookiesByApplet[appId] ?: return emptyList()
        val now = System.currentTimeMillis()
        // Expired cookies are dropped from storage here, not only left out of the result.
        stored.removeAll { it.expiresAt() < now }
        // Only cookies whose domain, path and secure flag match the url are sent.
        return stored.filter { it.matches(url) }
    }

    companion object {
        /**
         * One store for the whole process, created on first use.
         */
        private val INSTANCE by lazy { AppletCookieStore() }

        @JvmStatic
        fun getInstance(): AppletCookieStore = INSTANCE
    }
}
