package com.syvonix.lib.applet.domain.check

import android.net.Uri
import com.syvonix.lib.applet.modules.domain.DomainCheckResult

/**
 * The page shown in place of a url that failed, or is waiting for, the domain check.
 */
object DomainCheckPage {

    @JvmStatic
    fun getPageUrl(result: DomainCheckResult): String {
        // The when has no else, so a new DomainCheckResult value will not compile until it is
        // given a message here.
        val message = when (result) {
            DomainCheckResult.LEGAL -> "页面不存在"
            DomainCheckResult.BLACKLISTED -> "该网址已被禁止访问"
            DomainCheckResult.NOT_IN_DOMAIN_LIST -> "该网址不在业务域名列表中"
        }
        val html = "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head>" +
                "<body style=\"text-align:center;padding-top:40%\">$message</body></html>"
        // Uri.encode percent-escapes the page, so characters such as # or % cannot end the data
        // url early.
        return "data:text/html;charset=utf-8," + Uri.encode(html)
    }
}
