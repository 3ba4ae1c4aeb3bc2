/*
 * Checks an api call against an allow list. A null list allows everything, and an unlisted name is
 * refused. A listed api with a non-blank url requires the param's url to match it exactly.
 */
package com.syvonix.lib.applet.api

import android.content.Context
import com.syvonix.lib.applet.rest.model.Api
import com.syvonix.uniplugins_mopsdk.R
import org.json.JSONObject

class ApiUrlChecker(private val apis: List<Api>?) {
    fun checkApi(
        context: Context,
        apiName: String?,
        param: JSONObject?
    ): Pair<Boolean, String?> {
        val apis = this.apis ?: return true to null
        val api = apis.firstOrNull { it.apiName == apiName }
        if (api != null) {
            val finalLegalUrl = api.url
            if (finalLegalUrl.isNullOrBlank()) {
                return true to null
            }
            // A null param or a missing url key cannot equal the non-blank legal url, so either
            // case fails.
            val url = param?.optString("url")
            if (url == finalLegalUrl) {
                return true to null
            }
            return false to context.getString(R.string.fin_applet_api_param_url_check_failed)
        }
        return false to context.getString(R.string.fin_applet_api_name_check_failed)
    }
}
