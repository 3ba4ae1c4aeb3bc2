/*
 * Keeps a license configuration for one store: fetchLicenseConfig requests an encrypted config
 * from the server, decodes it into a LicenseConfig and saves its JSON in preferences. On the next
 * construction that JSON is read back into licenseConfig. isLicenseValid then checks the held
 * config against the store's API server. When the store's SDK key does not enable license checks,
 * fetching clears the in-memory config and validation always passes. Results arrive on a Retrofit
 * callback, so licenseConfig stays at its cached value until the request completes.
 */
package com.syvonix.lib.applet.modules.common

import android.app.Application
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.rest.api.AppletApiProvider as ApiClientProvider
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.LicenseConfig
import com.syvonix.lib.applet.rest.model.LicenseConfigCipherText
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.utils.PreferenceDelegate

class LicenseConfigManager(
    application: Application,
    private val storeConfig: FinStoreConfig
) {

    companion object {
        private const val TAG = "LicenseConfigManager"
    }

    /**
     * Preferences are keyed per store name, so stores with different names never share a cached
     * config; an empty string is the default.
     */
    private val licenseConfigStore =
        PreferenceDelegate(application, storeConfig.storeName + "_licenseConfig", "")

    private var licenseConfigPref: String by licenseConfigStore

    /**
     * Worked out once on first use, so later changes to the decoded key are not seen.
     */
    private val needCheckLicenseConfig: Boolean by lazy {
        storeConfig.decodedSdkKey?.isLicenseCheckEnabled() == true
    }

    /**
     * Seeded at construction from the JSON last saved by saveConfigJson, so a config is available
     * before any fetch finishes.
     */
    var licenseConfig: LicenseConfig? = LicenseConfig.fromJson(readConfigJson())

    fun fetchLicenseConfig() {
        if (isLicenseCheckRequired()) {
            val call = ApiClientProvider.getApiClient()
                .send(gSon.toJson(storeConfig))
            call.enqueue(object : Callback<ApiResponse<LicenseConfigCipherText>> {
                override fun onFailure(
                    call: Call<ApiResponse<LicenseConfigCipherText>>,
                    t: Throwable
                ) {
                    FinAppTrace.d("RestUtil", "request onFailure:" + t.localizedMessage)

                    FinAppTrace.e(TAG, "getLicenseConfig : " + t.localizedMessage)
                }

                override fun onResponse(
                    call: Call<ApiResponse<LicenseConfigCipherText>>,
                    response: Response<ApiResponse<LicenseConfigCipherText>>
                ) {
                    if (response.isSuccessful) {
                        val body = response.body() as ApiResponse<LicenseConfigCipherText>
                        val cipherText = body.data?.configCipherText
                        // The decode time is stamped as cacheTime. A missing cipher text decodes
                        // to null, which saves an empty string and replaces the previously stored
                        // config.
                        licenseConfig = decodeLicenseConfig(cipherText ?: "", System.currentTimeMillis())
                        saveConfigJson(licenseConfig?.toJson() ?: "")
                    } else {
                        FinAppTrace.d("RestUtil", "response is not successful:$response")
                        val errorResponse = response.errorBody()?.string()
                        // Prefers the non-blank error message parsed from the error body and
                        // otherwise logs the raw body text.
                        val errorBody = getResponseError(errorResponse)?.error
                            ?.takeIf { it.isNotBlank() }
                            ?: errorResponse

                        FinAppTrace.e(
                            TAG,
                            "getLicenseConfig : " + Throwable(errorBody).localizedMessage
                        )
                    }
                }
            })
        } else {
            // Only the in-memory value is cleared; the stored JSON is left as it is.
            licenseConfig = null
        }
    }

    /**
     * Returns null for blank input, for input that neither decoder turns into non-blank JSON, and
     * for JSON that Gson fails to parse.
     */
    private fun decodeLicenseConfig(licenseCipherText: String?, cacheTime: Long?): LicenseConfig? {
        if (licenseCipherText.isNullOrBlank()) return null

        // Try SM decoding first, fall back to the default key decoding
        val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        val json = licenseService.decodeKeyBySMx(licenseCipherText, licenseCipherText.length)
            ?.takeIf { it.isNotBlank() }
            ?: licenseService.decodeKey(licenseCipherText, licenseCipherText.length)
        if (json.isNullOrBlank()) return null

        return try {
            val config = gSon.fromJson(json, LicenseConfig::class.java)
            // A non-null cacheTime replaces whatever cacheTime the decoded JSON carried.
            if (cacheTime != null)
                config.cacheTime = cacheTime
            return config
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun saveConfigJson(configJson: String) {
        licenseConfigPref = configJson
    }

    private fun readConfigJson(): String {
        return licenseConfigPref
    }

    private fun isLicenseCheckRequired(): Boolean {
        return needCheckLicenseConfig
    }

    /**
     * Passes when no check is required. Otherwise it fails if there is no config, the cache has
     * timed out or the domain is blank. For example, the domain "a\.com,api\..*" accepts an
     * apiServer of "api.x.org", because the second pattern matches the whole string.
     */
    fun isLicenseValid(): Boolean {
        if (isLicenseCheckRequired()) {
            val licenseConfig = this.licenseConfig
            if (licenseConfig != null) {
                if (licenseConfig.isCacheTimeout()) {
                    return false
                }

                val domain = licenseConfig.config.domain
                if (domain.isNullOrBlank()) {
                    return false
                } else {
                    if (domain == ".*") {
                        return true
                    }
                    // Domain is a comma separated list of patterns matched against the API server
                    val domainList = domain.split(",", "，")
                    return domainList.any { allowedDomain ->
                        if (".*" == allowedDomain) return true
                        val regex = Regex(allowedDomain)
                        regex.matches(storeConfig.apiServer)
                    }
                }
            } else {
                return false
            }
        } else {
            return true
        }
    }
}
