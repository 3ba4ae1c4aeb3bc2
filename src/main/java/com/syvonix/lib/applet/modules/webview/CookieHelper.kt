/*
 * Clears a site's cookies by overwriting each named cookie with an empty value that expired at the
 * epoch, under several domain keys. It also stores a cookie after purging expired ones. Both paths
 * flush the store to disk on API 21 and above.
 */
package com.syvonix.lib.applet.modules.webview

import android.net.Uri
import android.os.Build
import android.webkit.CookieManager

internal open class CookieHelper {

    companion object

    fun clearCookies(domain: String) {
        val cookieManager = CookieManager.getInstance() ?: return
        val cookie = cookieManager.getCookie(domain) ?: return
        val cookies = cookie.split(";")
        for (c in cookies) {
            // Pieces without "=" are skipped; the name is the text before the first "=".
            val keyValue = c.split("=")
            if (keyValue.size < 2) {
                continue
            }
            val domainKeys = buildDomainKeys(domain)
            if (domainKeys.isEmpty()) {
                continue
            }
            for (key in domainKeys) {
                cookieManager.setCookie(key, "${keyValue[0]}=; Expires=Mon, 1 Jan 1970 00:00:00 GMT")
            }
        }

        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.flush()
        }
    }

    private fun buildDomainKeys(domain: String): HashSet<String> {
        val keys = hashSetOf<String>()
        val keyDomain: String = Uri.parse(domain).host ?: return keys
        keys.add(keyDomain)
        keys.add(".$keyDomain")
        // 多级域名时再加上去掉第一级后的父域名
        if (keyDomain.indexOf(".") != keyDomain.lastIndexOf(".")) {
            keys.add(keyDomain.substring(keyDomain.indexOf('.')))
        }
        return keys
    }

    fun setCookie(url: String, cookie: String) {
        val cookieManager = CookieManager.getInstance() ?: return
        // Expired entries are dropped before the new cookie is written.
        cookieManager.removeExpiredCookie()
        cookieManager.setCookie(url, cookie)
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.flush()
        }
    }
}
