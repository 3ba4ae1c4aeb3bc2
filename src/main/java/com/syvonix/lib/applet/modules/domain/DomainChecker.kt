package com.syvonix.lib.applet.modules.domain

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.domain.check.DomainCheckPage

/**
 * Checks urls against the domain list of the applet's app config (hosts, with or without
 * scheme). An empty or missing list allows every host.
 */
class DomainChecker(private val appConfig: AppConfig) {

    fun checkDomain(url: String?): DomainCheckResult {
        // A null or blank url, or one without a host, counts as legal.
        val host = hostOf(url) ?: return DomainCheckResult.LEGAL
        val domains = appConfig.domains
        if (domains.isNullOrEmpty()) {
            return DomainCheckResult.LEGAL
        }
        // Only lowercase hosts are compared, so scheme, port and path do not matter. A subdomain
        // does not match its parent domain.
        return if (domains.any { hostOf(it) == host }) {
            DomainCheckResult.LEGAL
        } else {
            DomainCheckResult.NOT_IN_DOMAIN_LIST
        }
    }

    /**
     * Takes over urls that are not web pages (tel:, mailto:, sms: and the like) by handing them to
     * the system; true means the url was handled here and must not be loaded.
     */
    fun isDomainAllowed(context: Context, url: String?): Boolean {
        // False means the caller should load the url itself.
        if (url.isNullOrBlank() || URLUtil.isNetworkUrl(url) || URLUtil.isAssetUrl(url)
            || URLUtil.isFileUrl(url) || URLUtil.isDataUrl(url) || URLUtil.isAboutUrl(url)
            || url.startsWith("javascript:")
        ) {
            return false
        }
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Returns true even when no app could open the url; that exception is only printed.
        return true
    }

    object Redirector {
        @JvmStatic
        fun buildRedirectUrl(result: DomainCheckResult): String = DomainCheckPage.getPageUrl(result)
    }

    companion object {
        private fun hostOf(url: String?): String? {
            if (url.isNullOrBlank()) {
                return null
            }
            val withScheme = if (url.contains("://")) url else "https://$url"
            return Uri.parse(withScheme).host?.lowercase()
        }
    }
}
