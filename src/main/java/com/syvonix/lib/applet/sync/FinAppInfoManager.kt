/*
 * Both entry points build the same signed Retrofit call through buildCall and turn the reply into
 * a FinApplet or an ApiError through parse. getAppletInfo executes the call on the calling thread
 * and returns a Result. fetchAppInfo enqueues the call and reports through two lambdas. The store
 * config is serialised to JSON for every call.
 */
package com.syvonix.lib.applet.sync

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.launch.Result
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.api.AppletApiProvider
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoReqConf
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.store.StoreManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fetches an applet's info from the store server: release applets by app id with the host's gray
 * conditions, review applets by app id and sequence, the other types (trial, development,
 * temporary) by code id.
 */
class FinAppInfoManager(
        private val application: Application,
        private val finAppConfig: FinAppConfig,
        private val finStoreConfig: FinStoreConfig
) {

    /**
     * This is lazy, so the StoreManager is built only when a successful reply is first parsed.
     */
    private val storeManager by lazy { StoreManager(application) }

    /**
     * Blocking; for the launch tasks running off the UI thread.
     */
    fun getAppletInfo(appId: String, appType: String, sequence: Int?, extList: List<AppletInfoReqExt>?,
                      grayConfigs: List<GrayAppletVersionConfig>?): Result<FinApplet, ApiError> {
        return try {
            // parse always fills exactly one side of the pair, so error!! runs only when no applet
            // came back.
            val (applet, error) = parse(appType, buildCall(appId, appType, sequence, extList, grayConfigs).execute())
            if (applet != null) Result.success(applet) else Result.failure(error!!)
        } catch (e: Exception) {
            // Exceptions thrown while executing or parsing become an ApiError that has only a
            // message and no HTTP status.
            Result.failure(ApiError.withError(e.localizedMessage ?: ""))
        }
    }

    /**
     * Asynchronous fetch of a code-id applet (trial and the like); [mopQrCodeSign] goes with it.
     */
    fun fetchAppInfo(codeId: String, appType: String, mopQrCodeSign: String, extList: List<AppletInfoReqExt>?,
                     onSuccess: (FinApplet) -> Unit, onError: (ApiError) -> Unit) {
        // The signature travels as one more ext entry, appended after any entries the caller gave.
        // No sequence or gray configs are sent on this path.
        val ext = extList.orEmpty() + AppletInfoReqExt("mopQrCodeSign", mopQrCodeSign)
        buildCall(codeId, appType, null, ext, null).enqueue(object : Callback<ApiResponse<FinStoreApp>> {
            override fun onFailure(call: Call<ApiResponse<FinStoreApp>>, t: Throwable) {
                onError(ApiError.withError(t.localizedMessage ?: ""))
            }

            override fun onResponse(call: Call<ApiResponse<FinStoreApp>>, response: Response<ApiResponse<FinStoreApp>>) {
                val (applet, error) = parse(appType, response)
                if (applet != null) onSuccess(applet) else onError(error!!)
            }
        })
    }

    private fun buildCall(id: String, appType: String, sequence: Int?, extList: List<AppletInfoReqExt>?,
                          grayConfigs: List<GrayAppletVersionConfig>?): Call<ApiResponse<FinStoreApp>> {
        val storeConfigJson = gSon.toJson(finStoreConfig)
        // Only a review applet with a positive sequence takes the by-version request; review with
        // sequence 3 goes there, for example. Review with sequence 0 or null falls through to the
        // generic request, as do all other types. The by-version request carries no gray configs
        // or ext entries.
        return if (appType == "review" && sequence != null && sequence > 0) {
            AppletApiProvider.plainApi().getAppletInfoByVersion(storeConfigJson,
                    AppletInfoVersionReq(id, sequence, finAppConfig.userId).apply {
                        // Both request kinds are signed with the store's sdkSecret and cryptType
                        // before they reach the API.
                        generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                    })
        } else {
            AppletApiProvider.plainApi().getAppletInfo(storeConfigJson,
                    AppletInfoReq(finStoreConfig.apiServer, id,
                            grayConfigs.orEmpty().map { AppletInfoReqConf(it.key, it.value) },
                            extList.orEmpty(), appType).apply {
                        generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                    })
        }
    }

    /** The applet, or the error carrying the server's code, message and the HTTP status. */
    private fun parse(appType: String, response: Response<ApiResponse<FinStoreApp>>): Pair<FinApplet?, ApiError?> {
        val body = response.body()
        val data = body?.data
        // Success needs both a 2xx status and a non-null data field; a 2xx reply without data is
        // handled as an error.
        if (response.isSuccessful && data != null) {
            return data.toFinApplet(storeManager.appletStore, appType, finStoreConfig.apiServer, body.hashcode) to null
        }
        // For a 2xx reply the body is serialised back to JSON, so its error fields are read the
        // same way as a server error body.
        val errorBody = if (response.isSuccessful) gSon.toJson(body) else response.errorBody()?.string()
        val error = getResponseError(errorBody)
        // The message prefers the parsed error text, then the raw error body, then an empty
        // string. For example, a 2xx body with errcode set but a blank error yields that body's
        // JSON as the message.
        return null to ApiError(error?.errcode ?: "", error?.error?.takeIf { it.isNotBlank() } ?: errorBody ?: "").apply {
            setHttpStatusCode(response.code())
        }
    }
}
