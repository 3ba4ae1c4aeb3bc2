package com.syvonix.lib.applet.rest.api

import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReq
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.rest.model.LicenseConfigCipherText
import com.syvonix.lib.applet.rest.model.CommonReportReq
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Header that carries the store config JSON; net.RequestInterceptor turns it into the base URL and
 * the headers mop-sdk-key, mop-sdk-fingerprint, mop-sdk-crypt-type, mop-sdk-timestamp (seconds),
 * mop-sdk-uuid and mop-sdk-sign = SignUtils.sign(sdkSecret, cryptType, "sdkKey=..", "timestamp=..",
 * "uuid=..") and removes it.
 */
const val STORE_CONFIG_HEADER = "mop-store-config"

// Routes under <apiServer><apiPrefix>: POST runtime/applet/info, POST runtime/applet/version, GET runtime/framework, GET <url> (package download), POST runtime/applet/gray/batch, POST runtime/applet/gray/batch/encrypted, GET runtime/license/config, GET runtime/qrcode/parse, GET runtime/applet/search, POST runtime/domain/crts, GET runtime/report/config, POST runtime/report/private, POST runtime/report/common
interface AppletApiService {

    /**
     * Every route takes the store config in STORE_CONFIG_HEADER. The interceptor builds the base
     * URL from it, so one interface serves calls to any store.
     */
    @POST("runtime/applet/info")
    fun getAppletInfo(@Header(STORE_CONFIG_HEADER) storeConfig: String, @Body req: AppletInfoReq): Call<ApiResponse<FinStoreApp>>

    @POST("runtime/applet/version")
    fun getAppletInfoByVersion(@Header(STORE_CONFIG_HEADER) storeConfig: String, @Body req: AppletInfoVersionReq): Call<ApiResponse<FinStoreApp>>

    /**
     * The parameters are non-null, so Kotlin callers cannot pass null and every query is always
     * sent.
     */
    @GET("runtime/framework")
    fun getFrameworkInfo(
        @Header(STORE_CONFIG_HEADER) storeConfig: String,
        @Query("appId") appId: String,
        @Query("appType") appType: String,
        @Query("organId") organId: String,
        @Query("version") version: String
    ): Call<ApiResponse<FrameworkInfo>>

    /** Applet package, subpackage or framework archive; url is absolute. */
    @Streaming
    @GET
    fun download(@Header(STORE_CONFIG_HEADER) storeConfig: String, @Url url: String): Call<ResponseBody>

    @POST("runtime/applet/gray/batch")
    fun grayAppletVersionBatch(@Header(STORE_CONFIG_HEADER) storeConfig: String, @Body req: GrayAppletVersionBatchReq): Call<ApiResponse<GrayAppletVersionBatchResp>>

    /**
     * Takes the same request as the plain batch route. The reply's data is the batch response
     * wrapped in EncryptInfo.
     */
    @POST("runtime/applet/gray/batch/encrypted")
    fun grayAppletVersionBatchEncrypted(@Header(STORE_CONFIG_HEADER) storeConfig: String, @Body req: GrayAppletVersionBatchReq): Call<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>

    /** The licence config (LicenseConfigManager). */
    @GET("runtime/license/config")
    fun send(@Header(STORE_CONFIG_HEADER) storeConfig: String): Call<ApiResponse<LicenseConfigCipherText>>

    @GET("runtime/qrcode/parse")
    fun parseQrCode(@Header(STORE_CONFIG_HEADER) storeConfig: String, @Query("qrcode") qrCode: String): Call<ApiResponse<ParsedAppletInfo>>

    @GET("runtime/applet/search")
    fun searchApplets(@Header(STORE_CONFIG_HEADER) storeConfig: String, @Query("text") text: String): Call<ApiResponse<SearchAppletResponse>>

    /** The domain certificates (AppletLauncher.fetchDomainCrts); data is licence-encoded. */
    @POST("runtime/domain/crts")
    fun request(@Header(STORE_CONFIG_HEADER) storeConfig: String, @Body req: DomainCrtReq): Call<ApiResponse<String>>

    @GET("runtime/report/config")
    fun getReportConfig(@Header(STORE_CONFIG_HEADER) storeConfig: String): Call<ApiResponse<ReportConfig>>

    /**
     * data is typed Any, so Gson leaves whatever comes back as generic maps and lists.
     */
    @POST("runtime/report/private")
    fun privateReport(@Header(STORE_CONFIG_HEADER) storeConfig: String, @Body req: PrivateReportReq): Call<ApiResponse<Any>>

    @POST("runtime/report/common")
    fun commonReport(@Header(STORE_CONFIG_HEADER) storeConfig: String, @Body req: CommonReportReq): Call<ApiResponse<Any>>
}
