/*
 * Manages applets for one store configuration and controls how they are launched, refreshed and
 * preloaded. Every launch path first runs the license and identifier checks in
 * checkStartPreconditions. It then either hands the request to the launcher, by applet type, or,
 * for a trial not opened from the manager, fetches the app info and shows an info screen. reset
 * runs a background update check on WiFi at most once a day: it sends the recently used applets of
 * this API server in one batch request and downloads any newer versions through
 * updateAppletWithFramework. requestAppInfo and fetchPackage install a framework and a release
 * applet from offline zip bundles into the same storage layout that downloads use. The helper
 * objects are lazy and share the same application, app config and store config, and stored records
 * are written only through saveAppletRecord.
 */
package com.syvonix.lib.applet.modules.store

import android.app.Application
import android.content.Context
import android.text.format.DateUtils
import android.util.Log
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.store.StoreManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.FinAppAIDLRouter as AppletLauncher
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.common.CommonInfoUtils
import com.syvonix.lib.applet.modules.common.LicenseConfigManager
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.util.extension.ActivityTransitions
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.valueOrDefault
import com.syvonix.lib.applet.modules.framework.FrameworkManager
import com.syvonix.lib.applet.core.grayversion.GrayConfigRegistry
import com.syvonix.lib.applet.modules.report.CommonReporter
import com.syvonix.lib.applet.modules.report.PrivateReporter
import com.syvonix.lib.applet.modules.subpackage.SubpackageConfigHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.rest.api.AppletApiProvider
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.Exp
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReq
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReqListItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.sync.FinAppDownloader
import com.syvonix.lib.applet.sync.FinAppInfoManager
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.PreferenceDelegate
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.TaskCallback
import com.syvonix.lib.applet.utils.UnZipManager
import com.syvonix.uniplugins_mopsdk.R
import com.google.gson.reflect.TypeToken

import java.io.File
import java.util.ArrayList
import java.util.UUID

internal class FinStoreImpl(
        val application: Application,
        val finAppConfig: FinAppConfig,
        override val finStoreConfig: FinStoreConfig
) : AppletStore {
    /**
     * Helpers are created on first use. The init block touches licenseConfigManager and
     * privateReporter, so those two exist as soon as the constructor finishes, and the others wait
     * until a method needs them.
     */
    val privateReporter: PrivateReporter by lazy {
        PrivateReporter(application, finAppConfig, this)
    }
    val commonReporter: CommonReporter by lazy {
        CommonReporter(application, finAppConfig, this)
    }
    val finAppInfoManager: FinAppInfoManager by lazy {
        FinAppInfoManager(application, finAppConfig, finStoreConfig)
    }
    val finAppDownloader: FinAppDownloader by lazy {
        FinAppDownloader(application, finAppConfig, finStoreConfig)
    }
    val frameworkManager: FrameworkManager by lazy {
        FrameworkManager(application, finAppConfig, finStoreConfig)
    }
    override val licenseConfigManager: LicenseConfigManager by lazy {
        LicenseConfigManager(application, finStoreConfig)
    }

    /**
     * Stored in preferences under a key prefixed with the API server, so each store server keeps
     * its own timestamp. A value of 0 means no batch response has been handled yet. Only the batch
     * response handler in reset writes it.
     */
    var lastIntervalCheckForUpdatesTime: Long by PreferenceDelegate(application, "${finStoreConfig.apiServer}_lastIntervalCheckForUpdatesTime", 0L)
    val storeManager: StoreManager by lazy {
        StoreManager(application)
    }

    /**
     * License config fetching starts before the reporter, and both start before any launch method
     * can run, since they are in the constructor.
     */
    init {
        licenseConfigManager.fetchLicenseConfig()
        privateReporter.start()
    }

    /**
     * Launches a temporary applet whose codeId serves as the required identifier for the checks. A
     * missing sequence is passed as -1. If the checks pass, the whole decrypt info goes to
     * openDecryptedApplet, and a usage report follows.
     */
    private fun startTemporaryApplet(context: Context, startAppletDecryptInfo: StartAppletDecryptInfo, fromAppId: String?) {
        val appId = startAppletDecryptInfo.appId ?: ""
        val codeId = startAppletDecryptInfo.codeId ?: ""
        val sequence = startAppletDecryptInfo.sequence
        // Captured before the checks, so the start time handed to the launcher includes the time
        // spent on preconditions.
        val startTime = System.currentTimeMillis()
        val result = checkStartPreconditions(context, appId, codeId, orDefault(sequence, -1), "temporary", R.string.fin_applet_code_id_is_invalid)
        if (!result) {
            return
        }

        AppletLauncher.openDecryptedApplet(context, startAppletDecryptInfo, fromAppId, finStoreConfig, startTime)
        commonReporter.report()
    }

    /**
     * Reached for trial requests flagged as coming from the manager. It runs the same checks as
     * the other trial path, but then uses launchDecryptedApplet directly instead of showing info
     * screens.
     */
    private fun startTrialFromManager(context: Context, startAppletDecryptInfo: StartAppletDecryptInfo, fromAppId: String?) {
        val appId = startAppletDecryptInfo.appId ?: ""
        val codeId = startAppletDecryptInfo.codeId ?: ""
        val sequence = startAppletDecryptInfo.sequence
        val startTime = System.currentTimeMillis()
        val result = checkStartPreconditions(context, appId, codeId, orDefault(sequence, -1), "trial", R.string.fin_applet_code_id_is_invalid)
        if (!result) {
            return
        }

        AppletLauncher.launchDecryptedApplet(context, startAppletDecryptInfo, fromAppId, finStoreConfig, startTime)
        commonReporter.report()
    }

    /**
     * Development builds follow the same check-then-launch pattern, through startDecryptedApplet
     * of the launcher.
     */
    private fun startDevelopmentApplet(context: Context, startAppletDecryptInfo: StartAppletDecryptInfo, fromAppId: String?) {
        val appId = startAppletDecryptInfo.appId ?: ""
        val codeId = startAppletDecryptInfo.codeId ?: ""
        val sequence = startAppletDecryptInfo.sequence
        val startTime = System.currentTimeMillis()

        val result = checkStartPreconditions(context, appId, codeId, orDefault(sequence, -1), "development", R.string.fin_applet_code_id_is_invalid)
        if (!result) {
            return
        }

        AppletLauncher.startDecryptedApplet(context, startAppletDecryptInfo, fromAppId, finStoreConfig, startTime)
        commonReporter.report()
    }

    /**
     * Trial launch outside the manager. After the checks it opens the type info screen, then
     * fetches the app info for codeId over the network. On success it reopens the screen with a
     * filled FinAppInfo, and on failure or no network it opens the screen with an error.
     */
    private fun startTrialApplet(context: Context, startAppletDecryptInfo: StartAppletDecryptInfo, fromAppId: String?) {
        // Declared with var because the success callback reassigns appId with a value chosen from
        // the fetched result.
        var appId = startAppletDecryptInfo.appId ?: ""
        var codeId = startAppletDecryptInfo.codeId ?: ""
        val sequence = startAppletDecryptInfo.sequence
        val result = checkStartPreconditions(context, appId, codeId, orDefault(sequence, -1), "trial", R.string.fin_applet_code_id_is_invalid)
        if (!result) {
            return
        }

        // Opened before the network check, so the user sees the trial screen even when the fetch
        // is skipped.
        FinAppletTypeInfoActivity.startWithAppType(context, "trial")
        val appInfo = FinAppInfo()
        appInfo.appId = appId
        appInfo.codeId = codeId
        appInfo.fromAppId = fromAppId
        appInfo.finStoreConfig = finStoreConfig
        appInfo.appType = "trial"
        appInfo.startParams = startAppletDecryptInfo.getStartParams()
        appInfo.cryptInfo = startAppletDecryptInfo.mopQrCodeSign
        appInfo.isFromManager = startAppletDecryptInfo.isFromManager

        // The storeInfo flag decides whether the message is kept or blanked in the Error. Both
        // call sites in this method pass true.
        val startFinAppletTypeInfoActivity: (title: String, errorMsg: String, storeInfo: Boolean) -> Unit = { title, errorMsg, storeInfo ->
            val error: Error = if (storeInfo) {
                Error(title, errorMsg)
            } else {
                Error(title, "")
            }
            FinAppletTypeInfoActivity.startWithError(context, error)
        }

        // With no connection the error screen opens and the method returns before fetching, so no
        // usage report is sent for this case.
        val networkConnected = CommonInfoUtils.isNetworkConnected(context)
        if (!networkConnected) {
            val title = context.getString(R.string.fin_applet_network_is_not_connected)
            val errorMsg = context.getString(R.string.fin_applet_check_network_then_start_applet)
            startFinAppletTypeInfoActivity(title, errorMsg, true)
            return
        }
        // The signature defaults to an empty string when absent. The success callback copies the
        // server fields onto appInfo, and the error callback turns the failure into a title and
        // message for the error screen.
        finAppInfoManager.fetchAppInfo(codeId, "trial", startAppletDecryptInfo.mopQrCodeSign ?: "", null, { result ->
            appId = valueOrDefault(result.id, appId)
            appInfo.appId = appId
            appInfo.codeId = valueOrDefault(result.codeId, codeId)
            appInfo.userId = result.developer
            appInfo.developerStatus = result.developerStatus
            appInfo.appAvatar = result.icon
            appInfo.appDescription = result.description
            appInfo.appTitle = result.name
            appInfo.appThumbnail = result.thumbnail
            appInfo.appVersion = result.version
            appInfo.appVersionDescription = result.versionDescription
            appInfo.sequence = result.sequence
            appInfo.isGrayVersion = result.inGrayRelease
            appInfo.groupId = result.groupId
            appInfo.groupName = result.groupName
            appInfo.info = result.info
            appInfo.frameworkVersion = result.frameworkVersion
            appInfo.url = result.url
            appInfo.createdBy = result.createdBy
            appInfo.createdTime = result.createdTime
            appInfo.md5 = result.fileMd5
            appInfo.packages = result.packages
            FinAppletTypeInfoActivity.startWithAppInfo(context, appInfo)
        }, {
            val error = it.getErrorTitle(context)
            val errorMsg = it.getErrorMsg()
            startFinAppletTypeInfoActivity(error, errorMsg, true)
        })

        // Reached only when the network was connected. It does not wait for either fetch callback.
        commonReporter.report()
    }


    /**
     * Routes a decrypted launch request by its type string. release and review go through
     * startApplet with a null fromAppId. development and temporary have their own methods. trial
     * splits on isFromManager. Any other type, including a missing one that becomes an empty
     * string, only shows the app-type-invalid toast and records a failed start.
     */
    override fun startDecryptedApplet(context: Context, startAppletDecryptInfo: StartAppletDecryptInfo, fromAppId: String?) {
        val appId = startAppletDecryptInfo.appId ?: ""
        val sequence = startAppletDecryptInfo.sequence
        val type = startAppletDecryptInfo.type ?: ""
        when (type) {
            "release" -> {
                // Release launches pass a null sequence, so startApplet resolves the latest
                // version. The caller's fromAppId is not forwarded.
                startApplet(context, appId, type, null, startParams = startAppletDecryptInfo.getStartParams(), fromAppId = null, mopQrCodeSign = startAppletDecryptInfo.mopQrCodeSign, isFromManager = startAppletDecryptInfo.isFromManager)
            }
            "review" -> {
                // Review launches pin a sequence, and -1 stands in when none was supplied.
                startApplet(context, appId, type, orDefault(sequence, -1), startParams = startAppletDecryptInfo.getStartParams(), fromAppId = null, mopQrCodeSign = startAppletDecryptInfo.mopQrCodeSign, isFromManager = startAppletDecryptInfo.isFromManager)
            }
            "development" -> {
                startDevelopmentApplet(context, startAppletDecryptInfo, fromAppId)
            }
            "trial" -> {
                if (startAppletDecryptInfo.isFromManager) {
                    startTrialFromManager(context, startAppletDecryptInfo, fromAppId)
                } else {
                    startTrialApplet(context, startAppletDecryptInfo, fromAppId)
                }
            }
            "temporary" -> {
                startTemporaryApplet(context, startAppletDecryptInfo, fromAppId)
            }
            else -> {
                reportStartError(context, appId, orDefault(sequence, -1), type, R.string.fin_applet_app_type_is_invalid)
            }
        }
    }

    /**
     * Runs the periodic update check. It needs WiFi, at least one day since the last handled
     * response, and at least one used applet served by this apiServer. If any of these fails, it
     * returns after a trace log.
     */
    override fun reset() {
        if (!CommonInfoUtils.isWifi(application)) {
            FinAppTrace.d(TAG, "intervalCheckForUpdates current network is not WiFi")
            return
        }


        // Example: if the last check was 10 hours ago, the interval is 36,000,000 ms, which is
        // below 86,400,000 ms, so the method returns. A stored 0 skips this test entirely.
        if (lastIntervalCheckForUpdatesTime > 0) {
            val intervalTime = System.currentTimeMillis() - lastIntervalCheckForUpdatesTime
            if (intervalTime < DateUtils.DAY_IN_MILLIS) {
                FinAppTrace.d(TAG, "intervalCheckForUpdates : $intervalTime")
                return
            }
        }


        val apiServer = finStoreConfig.apiServer
        // The filter runs before take, so the limit counts only applets of this server. With a
        // limit of 5 and 8 matching applets, the first 5 in getUsedApplets order are checked.
        val usedApplets = FinAppClient.appletApiManager.getUsedApplets().filter { it.apiUrl == apiServer }.take(finAppConfig.appletIntervalUpdateLimit)

        if (usedApplets.isEmpty()) {
            FinAppTrace.d(TAG, "intervalCheckForUpdates usedApplets is empty")
            return
        }

        // Shared by the encrypted and plain requests. The work runs inside runAsync, and it gets
        // null or the decoded response data.
        val onBatchResponse: (GrayAppletVersionBatchResp?) -> Unit = { resp ->
            runAsync {
                var finApplets: ArrayList<FinApplet>? = null
                resp?.succDataList?.let {
                    // Each success item becomes a FinApplet. Its type is taken from the matching
                    // used-applet record, or is empty when no record exists.
                    finApplets = ArrayList(it.map { item ->
                        val usedApplet = FinAppClient.appletApiManager.getUsedApplet(item.appId ?: "")
                        item.toFinApplet(
                                storeManager.appletStore, usedApplet?.appletType
                                ?: "", apiServer)
                                .apply {
                                    // The hashcode is cleared on every refreshed applet, so
                                    // records saved from this path carry no hashcode.
                                    this.hashcode = null
                                }
                    })
                }

                // Stamped before the list is examined. An empty or null list still postpones the
                // next check by a day, but a failed request, an error response or a uuid mismatch
                // never gets here, so the next reset call tries again.
                lastIntervalCheckForUpdatesTime = System.currentTimeMillis()

                if (finApplets.isNullOrEmpty()) {
                    FinAppTrace.d(TAG, "finApplets is $finApplets")
                } else {
                    finApplets?.forEach { finApplet ->
                        val frameworkVersion = finApplet.frameworkVersion
                        // An applet with no framework version is compared and downloaded right
                        // away. Otherwise the framework is fetched first, and a fetch error is
                        // only logged, which leaves that applet unchanged until a later check.
                        if (frameworkVersion.isNullOrBlank()) {
                            FinAppTrace.d(TAG, "The framework version is $frameworkVersion, no need to obtain the framework, ${finApplet.id}")
                            updateAppletWithFramework(finApplet, null)
                        } else {
                            frameworkManager.fetch(
                                    finApplet.id ?: "", finApplet.appletType ?: "", finApplet.groupId
                                    ?: "", frameworkVersion, false, { frameworkInfo ->
                                updateAppletWithFramework(finApplet, frameworkInfo)
                            }, { errorMsg ->
                                FinAppTrace.d(TAG, "intervalCheckForUpdates getFramework : $errorMsg")
                            })
                        }
                    }
                }
            }
        }

        // A fresh value per request. The encrypted branch sends it and compares it with the value
        // echoed back, so a response is only accepted for this request.
        val uuid = UUID.randomUUID().toString()

        if (finStoreConfig.encryptServerData) {
            AppletApiProvider.encryptedApi().grayAppletVersionBatchEncrypted(
                    gSon.toJson(finStoreConfig),
                    GrayAppletVersionBatchReq(usedApplets.map {
                        // Each request item pairs an applet id with all gray configs registered
                        // for it in GrayConfigRegistry.
                        GrayAppletVersionBatchReqListItem(it.id, GrayConfigRegistry.getAllGrayConfig(it.id))
                    }, Exp()).apply {
                        this.uuid = uuid
                        generateSignV2(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                    }
            ).enqueue(object : Callback<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>> {
                override fun onFailure(call: Call<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>, t: Throwable) {
                    FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                    FinAppTrace.e(TAG, t.localizedMessage)
                }

                // A successful HTTP response is decrypted with sdkSecret. If the decrypted uuid
                // differs, or decryption produced nothing (so the uuid is null), the method logs
                // and returns without invoking onBatchResponse.
                override fun onResponse(call: Call<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>, response: Response<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>) {
                    if (response.isSuccessful) {
                        val apiResponse = response.body() as ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>
                        val data = apiResponse.data
                        val decryptInfo = data?.decryptInfo(finStoreConfig.sdkSecret, GrayAppletVersionBatchResp::class.java)
                        val respData = if (decryptInfo?.uuid == uuid) {
                            decryptInfo.data
                        } else {
                            FinAppTrace.e(TAG, "intervalCheckForUpdates，uuid校验失败")
                            return
                        }
                        onBatchResponse.invoke(respData)
                    } else {
                        FinAppTrace.d("RestUtil", "response is not successful:$response")
                        // Uses the raw error body as the message unless getResponseError yields a
                        // non-blank error field. For example, a parsed error "bad sign" replaces
                        // the body text, while a blank or missing field keeps the body.
                        var errorMsg = response.errorBody()?.string()
                        errorMsg = getResponseError(errorMsg)?.error.let {
                            if (it.isNullOrBlank()) {
                                errorMsg
                            } else {
                                it
                            }
                        }
                        FinAppTrace.e(TAG, Throwable(errorMsg).localizedMessage)
                    }
                }
            })
        } else {
            // The plain variant uses generateSign with no uuid, and the response data goes to
            // onBatchResponse unchanged.
            AppletApiProvider.plainApi().grayAppletVersionBatch(
                    gSon.toJson(finStoreConfig),
                    GrayAppletVersionBatchReq(usedApplets.map {
                        GrayAppletVersionBatchReqListItem(it.id, GrayConfigRegistry.getAllGrayConfig(it.id))
                    }, Exp()).apply {
                        generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                    }
            ).enqueue(object : Callback<ApiResponse<GrayAppletVersionBatchResp>> {
                override fun onFailure(call: Call<ApiResponse<GrayAppletVersionBatchResp>>, t: Throwable) {
                    FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                    FinAppTrace.e(TAG, t.localizedMessage)
                }

                override fun onResponse(call: Call<ApiResponse<GrayAppletVersionBatchResp>>, response: Response<ApiResponse<GrayAppletVersionBatchResp>>) {
                    if (response.isSuccessful) {
                        val apiResponse = response.body() as ApiResponse<GrayAppletVersionBatchResp>
                        val data = apiResponse.data
                        val respData = data
                        onBatchResponse.invoke(respData)
                    } else {
                        FinAppTrace.d("RestUtil", "response is not successful:$response")
                        var errorMsg = response.errorBody()?.string()
                        errorMsg = getResponseError(errorMsg)?.error.let {
                            if (it.isNullOrBlank()) {
                                errorMsg
                            } else {
                                it
                            }
                        }
                        FinAppTrace.e(TAG, Throwable(errorMsg).localizedMessage)
                    }
                }
            })
        }
    }

    /**
     * appId is passed as both identifier arguments to the checks, so a blank appId fails with the
     * app-id-invalid message and never reaches launchApplet.
     */
    override fun startApplet(context: Context, appId: String, appType: String, sequence: Int?,
                             startParams: FinAppInfo.StartParams?, fromAppId: String?, mopQrCodeSign: String?, isFromManager: Boolean) {
        val startTime = System.currentTimeMillis()
        val result = checkStartPreconditions(context, appId, appId, orDefault(sequence, -1), appType, R.string.fin_applet_app_id_is_invalid)
        if (!result) {
            return
        }

        AppletLauncher.launchApplet(context, appId, appType, sequence, startParams, fromAppId, mopQrCodeSign, isFromManager, finStoreConfig, startTime)
        commonReporter.report()
    }

    /**
     * Used when the caller already holds a FinAppInfo. The start time is written onto that object
     * before the checks, so it travels with the info to launchAppletInfo.
     */
    override fun startTrialApplet(context: Context, appInfo: FinAppInfo) {
        val appId = appInfo.appId ?: ""
        val codeId = appInfo.codeId ?: ""
        val sequence = appInfo.sequence
        appInfo.startTime = System.currentTimeMillis()

        val result = checkStartPreconditions(context, appId, codeId, orDefault(sequence, -1), "trial", R.string.fin_applet_code_id_is_invalid)
        if (!result) {
            return
        }

        AppletLauncher.launchAppletInfo(context, appInfo)
        commonReporter.report()
    }

    /**
     * Runs three checks in order, and the first failure decides the toast: SDK license, then
     * license config, then a blank codeId with the caller's errorId. For example, with both
     * licenses valid and codeId equal to "  ", the caller's errorId is shown. It returns true only
     * when all three pass.
     */
    private fun checkStartPreconditions(context: Context, appId: String, codeId: String, sequence: Int, appType: String, errorId: Int): Boolean {
        val checkLicense = FinAppClient.checkLicense()
        if (!checkLicense) {
            reportStartError(context, appId, sequence, appType, R.string.fin_applet_app_key_is_invalid)
            return false
        }
        if (!licenseConfigManager.isLicenseValid()) {
            reportStartError(context, appId, sequence, appType, R.string.fin_applet_license_api_url_is_invalid)
            return false
        }
        if (codeId.isBlank()) {
            reportStartError(context, appId, sequence, appType, errorId)
            return false
        }
        return true
    }

    /**
     * Only release applets are persisted. Each save also records a usage entry, and that entry is
     * what later feeds getUsedApplets in reset.
     */
    private fun saveAppletRecord(finApplet: FinApplet) {
        if (finApplet.appletType != "release") {
            return
        }
        storeManager.appletStore.save(finApplet)
        storeManager.usedAppletStore.recordUsage(finApplet)
    }

    /**
     * Returns the stored record only when it looks usable, otherwise null. A subpackage applet
     * needs only a framework version. A whole-package applet also needs a path that contains
     * "<appId>/<second argument>", ends with "<appId>.zip" and exists on disk.
     */
    private fun findDownloadedApplet(appId: String?, webViewVersion: String?): FinApplet? {
        if (appId.isNullOrBlank()) {
            return null
        }

        if (webViewVersion.isNullOrBlank()) {
            return null
        }

        val applet = storeManager.appletStore.load(appId) ?: return null

        if (!applet.packages.isNullOrEmpty()) {
            return applet.takeIf { applet.frameworkVersion != null }
        }

        val path = applet.path
        if (path.isNullOrEmpty()) {
            return null
        }

        if (applet.frameworkVersion == null) {
            return null
        }

        // Example: appId "a1" with second argument "1.0" accepts ".../a1/1.0/a1.zip" but rejects
        // ".../a1/2.0/a1.zip".
        if (!path.contains("$appId/$webViewVersion")) {
            return null
        }

        if (!path.endsWith("$appId.zip")) {
            return null
        }

        return applet.takeIf { File(path).exists() }
    }

    /**
     * Shows the message as a toast and records a failed start event with empty name, version and
     * custom path, against this store's apiServer.
     */
    private fun reportStartError(
            context: Context,
            appId: String,
            sequence: Int,
            appType: String,
            errorId: Int
    ) {
        val errMsg = context.getString(errorId)
        ActivityTransitions.showToast(context, errMsg)
        recordStartEvent(appId, "", sequence, appType, false, "", "", finStoreConfig.apiServer, errMsg)
    }

    /**
     * Events for types other than release are dropped, so failed trial or development starts
     * produce only the toast.
     */
    private fun recordStartEvent(appId: String, appName: String, sequence: Int, appType: String,
                                 isSuccess: Boolean, version: String, customPath: String, server: String, errMsg: String) {
        if (appType != "release") {
            return
        }

        eventRecorder.record(appId, appName, sequence, isSuccess, version, customPath, server, errMsg, System.currentTimeMillis())
    }

    /**
     * Installs a framework from an offline bundle. It unzips the bundle with a password into the
     * cache, reads framework.json, and asks checkUpdate whether that version and MD5 are needed.
     * If so, it copies framework.zip into the archive location and installs it. Every outcome
     * deletes the unzip directory and then calls the callback, with the framework version on
     * success.
     */
    override fun requestAppInfo(context: Context, offlineLibraryPath: String, callback: FinCallback<String>) {
        val file = File(offlineLibraryPath)
        if (!file.exists()) {
            Log.e(TAG, "preloadFramework zip path don't exist")
            // All failures in this method report error code 0 with an empty message, so callers
            // cannot tell the causes apart.
            callback.onError(0, "")
            return
        }
        // Dots in the bundle name become underscores. For example, "framework.v1.2.zip" has the
        // name without extension "framework.v1.2", so it unzips into
        // cacheDir/offline/framework_v1_2.
        val unzipDirPaht = context.cacheDir.absolutePath + "/offline/" + file.nameWithoutExtension.replace(".", "_")
        Log.d(TAG, "preloadFramework,$offlineLibraryPath,$unzipDirPaht")
        UnZipManager.unzip(offlineLibraryPath, unzipDirPaht, pswd = MD5Utils.md5("miniprogramframework"), taskCallback = object : TaskCallback {
            override fun onStarted() {

            }

            override fun onSuccess() {
                Log.d(TAG, "unzip success")

                try {
                    val frameworkConfigFile = File(unzipDirPaht, "framework.json")
                    val frameworkArchiveFile = File(unzipDirPaht, "framework.zip")
                    val frameworkConfigContent = FileUtil.readFileToString(frameworkConfigFile)
                    val apiResponse: ApiResponse<FrameworkInfo> = gSon.fromJson(frameworkConfigContent, object : TypeToken<ApiResponse<FrameworkInfo>>() {}.type)
                    // A missing data field throws a NullPointerException here. The surrounding
                    // catch turns it into cleanup plus onError.
                    Log.d(TAG, "framework version:${apiResponse.data!!.version}")
                    frameworkManager.checkUpdate(apiResponse.data!!.version, apiResponse.data!!.downMd5) { needUpdate ->
                        Log.d(TAG, "needUpdate:$needUpdate")
                        if (needUpdate) {
                            val frameworkArchivesPath = StorageUtil.frameworkArchivesPath(application, finStoreConfig.storeName)
                            val frameworkArchivesDir = File(frameworkArchivesPath)
                            if (!frameworkArchivesDir.exists()) {
                                try {
                                    frameworkArchivesDir.mkdirs()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                            // The destination file name is built from the bundle's framework
                            // version and sequence, under the store's framework archives
                            // directory.
                            val destZipPath = frameworkManager.getArchivePath(frameworkArchivesPath,
                                    frameworkManager.buildPath(apiResponse.data!!.version, apiResponse.data!!.sequence))

                            FileUtil.copyFile(frameworkArchiveFile.absolutePath, destZipPath)
                            Log.d(TAG, "copy framework:$destZipPath")

                            // Installation success and failure both delete the temporary unzip
                            // directory before reporting, so nothing is left in the cache either
                            // way.
                            frameworkManager.install(apiResponse.data!!, object : FrameworkManager.FrameworkStoreCallback {
                                override fun onSuccess() {
                                    Log.d(TAG, "unzip framework success")
                                    FileUtil.deleteRecursively(unzipDirPaht)
                                    callback.onSuccess(apiResponse.data!!.version)
                                }

                                override fun onFailure() {
                                    Log.e(TAG, "unzip framework fail")
                                    FileUtil.deleteRecursively(unzipDirPaht)
                                    callback.onError(0, "")
                                }
                            })
                        } else {
                            // The framework is already current, so the copy and install are
                            // skipped, but the caller still receives the version as success.
                            FileUtil.deleteRecursively(unzipDirPaht)
                            callback.onSuccess(apiResponse.data!!.version)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "preloadFramework", e)
                    FileUtil.deleteRecursively(unzipDirPaht)
                    callback.onError(0, "")
                }
            }

            override fun onFailure(info: String?) {
                FileUtil.deleteRecursively(unzipDirPaht)
                callback.onError(0, "")
            }
        })
    }

    /**
     * Preloads a release applet from an offline bundle, but only when the store has no record for
     * appId. An existing record gives an immediate success without comparing versions. The outer
     * zip is unzipped with a password derived from appId, and miniprogram.json supplies the applet
     * metadata. The inner miniprogram.zip is then unpacked and installed either as one app.zip or
     * as subpackages.
     */
    override fun fetchPackage(context: Context, appId: String, frameworkVersion: String, offlineAppletPath: String, callback: FinCallback<String>) {
        val appletInfo = storeManager.appletStore.load(appId)
        if (appletInfo == null) {
            FinAppTrace.d(TAG, "preload applet")

            val miniProgramZip = File(offlineAppletPath)
            if (!miniProgramZip.exists()) {
                Log.e(TAG, "preload zip path don't exist")
                callback.onError(0, "")
                return
            }

            val unzipDirPath = context.cacheDir.absolutePath + "/offline/" + miniProgramZip.nameWithoutExtension.replace(".", "_")
            Log.d(TAG, "preloadApplet,$offlineAppletPath,$unzipDirPath")
            UnZipManager.unzip(offlineAppletPath, unzipDirPath, pswd = MD5Utils.md5("miniprogram$appId"), taskCallback = object : TaskCallback {
                override fun onStarted() {

                }

                override fun onSuccess() {
                    Log.d(TAG, "unzip success")

                    val miniProgramJsonFile = File(unzipDirPath, "miniprogram.json")
                    val miniProgramZipFile = File(unzipDirPath, "miniprogram.zip")

                    val miniProgramJson = FileUtil.readFileToString(miniProgramJsonFile)
                    val apiResponse: ApiResponse<FinStoreApp> = gSon.fromJson(miniProgramJson, object : TypeToken<ApiResponse<FinStoreApp>>() {}.type)
                    Log.d(TAG, "appletInfo:${apiResponse.data!!.appId}")

                    // The applet is typed as release, so saveAppletRecord will persist it.
                    // frameworkVersion comes from the caller's argument, not from the bundle JSON.
                    val finApplet = apiResponse.data!!.toFinApplet(storeManager.appletStore, "release", finStoreConfig.apiServer, apiResponse.hashcode)
                    finApplet.frameworkVersion = frameworkVersion
                    finApplet.hashcode = apiResponse.hashcode

                    // The archive directory is keyed by store, appId, type, version and file MD5,
                    // so a different version or MD5 lands in a separate directory.
                    val archivePath = StorageUtil.appletArchivesPath(application, finStoreConfig.storeName, appId, "release", finApplet.version, finApplet.fileMd5)
                    val appletArchivesDir = File(archivePath)
                    if (!appletArchivesDir.exists()) {
                        try {
                            appletArchivesDir.mkdirs()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    val miniProgramDirPath = "$unzipDirPath/miniprogram"
                    // The inner zip is extracted without a password into a miniprogram subfolder
                    // of the same cache directory.
                    UnZipManager.unzip(miniProgramZipFile.path, miniProgramDirPath, taskCallback = object : TaskCallback {
                        override fun onSuccess() {
                            Log.d(TAG, "unzip appletzip success")
                            // Whole-package applet: app.zip is copied to the archive name, the
                            // source directory is wiped, and the copy is extracted there with the
                            // appId password.
                            if (finApplet.packages.isNullOrEmpty()) {
                                val appArchivePath = finAppDownloader.getArchivePath(archivePath, finAppDownloader.getAppletArchiveName(appId))
                                FileUtil.copyFile(File(miniProgramDirPath, "app.zip").absolutePath, appArchivePath)
                                val sourceDir = StorageUtil.getMiniAppSourceDir(context, finStoreConfig.storeName, frameworkVersion, appId)
                                val sourceDirPath = sourceDir.absolutePath
                                // The source directory is deleted first, so files from an earlier
                                // extraction do not mix with the new ones.
                                FileUtil.deleteRecursively(sourceDirPath)
                                UnZipManager.unzip(appArchivePath, sourceDirPath, MD5Utils.md5("miniprogram$appId"), null, object : TaskCallback {
                                    override fun onStarted() {}

                                    override fun onSuccess() {
                                        Log.d(TAG, "unzip applet onSuccess")
                                        // The path is set only after extraction succeeds, and a
                                        // failure here saves no record.
                                        finApplet.path = appArchivePath
                                        saveAppletRecord(finApplet)
                                        callback.onSuccess("")
                                    }

                                    override fun onFailure(info: String?) {
                                        FileUtil.deleteRecursively(unzipDirPath)
                                        callback.onError(0, "")
                                    }
                                })
                            } else {
                                // Counts down once per subpackage, whether its unzip succeeded or failed
                                var countdown = finApplet.packages!!.size
                                // Saving and success happen only when the count reaches exactly
                                // zero. With 3 subpackages, the third callback saves the applet
                                // and reports success, even if earlier unzips failed.
                                val onSubpackageUnzipped: () -> Unit = {
                                    countdown--
                                    if (countdown == 0) {
                                        Log.d(TAG, "unzip subpackages success")
                                        saveAppletRecord(finApplet)
                                        callback.onSuccess("")
                                    }
                                }
                                finApplet.packages!!.forEach { sub ->
                                    val miniZipFilePath = "$archivePath/${sub.filename}"
                                    val subZipSourcePath = "$miniProgramDirPath/${sub.filename}"
                                    // A rejected name still counts down, so the countdown can
                                    // finish. That subpackage is just skipped.
                                    if (!isInsideDir(archivePath, File(miniZipFilePath)) || !isInsideDir(miniProgramDirPath, File(subZipSourcePath))) {
                                        Log.e(TAG, "invalid subpackage filename:${sub.filename}")
                                        onSubpackageUnzipped()
                                        return@forEach
                                    }
                                    FileUtil.copyFile(subZipSourcePath, miniZipFilePath)
                                    // Every subpackage extracts into the same source directory for
                                    // this framework version and appId, with the same password.
                                    val sourceDir = StorageUtil.getMiniAppSourceDir(context, finStoreConfig.storeName, frameworkVersion, appId)
                                    val sourceDirPath = sourceDir.absolutePath
                                    val password = MD5Utils.md5("miniprogram$appId")
                                    val subPackageConfig = SubpackageConfigHelper.generate(sub)
                                    UnZipManager.unzip(miniZipFilePath,
                                            sourceDirPath,
                                            password,
                                            mapOf("__subPackageConfig.json" to subPackageConfig),
                                            taskCallback = object : TaskCallback {
                                                override fun onStarted() {}

                                                override fun onSuccess() {
                                                    onSubpackageUnzipped()
                                                }

                                                override fun onFailure(info: String?) {
                                                    onSubpackageUnzipped()
                                                }

                                            })
                                }
                            }

                        }

                        override fun onStarted() {

                        }

                        // A failure of the inner zip deletes the whole cache directory, which also
                        // removes the outer unzip output.
                        override fun onFailure(info: String?) {
                            FileUtil.deleteRecursively(unzipDirPath)
                            callback.onError(0, "")
                        }

                    })
                }

                override fun onFailure(info: String?) {
                    FileUtil.deleteRecursively(unzipDirPath)
                    callback.onError(0, "")
                }
            })


        } else {
            // An existing record means the offline bundle is ignored.
            Log.d(TAG, "applet exist")
            callback.onSuccess("")
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. The separator is
     * appended so that a sibling with the same prefix does not count. Example: with base
     * "/data/app", "/data/app/x.zip" is inside, but "/data/app2/x.zip" and "/data/app/../x.zip"
     * are not.
     */
    private fun isInsideDir(baseDir: String, child: File): Boolean {
        val basePath = File(baseDir).canonicalPath
        return child.canonicalPath.startsWith(basePath + File.separator)
    }

    /**
     * Decides whether a refreshed applet from the batch check needs downloading, then downloads it
     * and saves the record. frameworkInfo is null when the applet has no framework version. In
     * that case a stored framework version is kept, and an applet with no usable local copy is
     * skipped.
     */
    private fun updateAppletWithFramework(finApplet: FinApplet, frameworkInfo: FrameworkInfo?) {
        // Copies the refreshed server fields onto the stored record, stamps the last-used time
        // with the current time, sets the new path and saves. frameworkVersion changes only when
        // frameworkInfo is given.
        fun updateApplet(applet: FinApplet, finApplet: FinApplet, path: String?) {
            applet.id = finApplet.id
            applet.description = finApplet.description
            applet.appletType = finApplet.appletType
            applet.developer = finApplet.developer
            applet.developerStatus = finApplet.developerStatus
            applet.icon = finApplet.icon
            applet.info = finApplet.info
            applet.name = finApplet.name
            applet.thumbnail = finApplet.thumbnail
            applet.timeLastUsed = finApplet.timeLastUsed
            applet.url = finApplet.url
            applet.timeLastUsed = System.currentTimeMillis()
            applet.version = finApplet.version
            applet.versionDescription = finApplet.versionDescription
            applet.sequence = finApplet.sequence
            applet.fileMd5 = finApplet.fileMd5 ?: ""
            applet.apiUrl = finApplet.apiUrl
            if (frameworkInfo != null) {
                applet.frameworkVersion = frameworkInfo.version
            }
            applet.inGrayRelease = finApplet.inGrayRelease
            applet.path = path
            applet.isNeedCrt = finApplet.isNeedCrt
            applet.packages = finApplet.packages
            applet.createdBy = finApplet.createdBy
            applet.createdTime = finApplet.createdTime
            saveAppletRecord(applet)
        }

        val appletId = finApplet.id
        val downloadedApplet = findDownloadedApplet(appletId, finApplet.appletType)
        // With no usable local copy but with a framework, the code falls through and downloads the
        // applet as new.
        if (downloadedApplet == null) {
            if (frameworkInfo == null) {
                FinAppTrace.d(TAG, "intervalCheckForUpdates there is no downloaded applet and frameworkInfo is null")
                return
            }
        } else {
            // For a stored whole-package copy, an update is needed if the new one uses
            // subpackages, or if the version, sequence or recorded MD5 differ. It is also needed
            // if the file on disk no longer matches its recorded MD5. Example: with the same
            // version, sequence and MD5 but a modified zip on disk, the file hash differs, so it
            // downloads again.
            val isUpdate = if (downloadedApplet.packages.isNullOrEmpty()) {
                if (!finApplet.packages.isNullOrEmpty()) {
                    true
                } else {
                    if (downloadedApplet.version != finApplet.version) {
                        true
                    } else {
                        if (downloadedApplet.sequence != finApplet.sequence) {
                            true
                        } else {
                            if ((downloadedApplet.fileMd5 ?: "") != finApplet.fileMd5) {
                                true
                            } else {
                                downloadedApplet.fileMd5 != FileUtil.getMd5(File(downloadedApplet.path))
                            }
                        }
                    }
                }
            } else {
                // For a stored subpackage copy, an update is needed on a switch to a whole package
                // or on a changed version, sequence or recorded MD5. No file hash is checked here.
                if (finApplet.packages.isNullOrEmpty()) {
                    true
                } else {
                    if (downloadedApplet.version != finApplet.version) {
                        true
                    } else {
                        if (downloadedApplet.sequence != finApplet.sequence) {
                            true
                        } else {
                            (downloadedApplet.fileMd5 ?: "") != finApplet.fileMd5
                        }
                    }
                }
            }
            if (!isUpdate) {
                FinAppTrace.d(TAG, "intervalCheckForUpdates the applet already exists, it does not need to be updated, $appletId")
                return
            }
        }

        // WiFi is checked again right before downloading, so the condition is confirmed at this
        // point and not only when reset began.
        if (!CommonInfoUtils.isWifi(application)) {
            FinAppTrace.d(TAG, "intervalCheckForUpdates current network is not WiFi")
            return
        }


        // A new applet gets the framework version, last-used time and path set directly, and is
        // saved. An existing one is merged through updateApplet, which keeps the stored record's
        // other fields.
        val update: (path: String?) -> Unit = { path ->
            if (downloadedApplet == null) {
                if (frameworkInfo != null) {
                    finApplet.frameworkVersion = frameworkInfo.version
                }
                finApplet.timeLastUsed = System.currentTimeMillis()
                finApplet.path = path
                saveAppletRecord(finApplet)
            } else {
                updateApplet(downloadedApplet, finApplet, path)
            }
        }

        // Whole package: the record is saved only after the download succeeds, with the downloaded
        // file as its path. A download error is only logged, so the old record stays as it was.
        if (finApplet.packages.isNullOrEmpty()) {
            finAppDownloader.downloadApplet(finApplet, object : FinCallback<File> {
                override fun onProgress(progress: Int, total: String) {

                }

                override fun onSuccess(result: File) {
                    FinAppTrace.d(TAG, "intervalCheckForUpdates downloadApplet onSuccess $appletId")
                    update.invoke(result.absolutePath)
                }

                override fun onError(errorCode: Int, errorMsg: String) {
                    FinAppTrace.d(TAG, "intervalCheckForUpdates downloadApplet $appletId, $errorCode, $errorMsg")
                }
            })
        } else {
            // Subpackages: the record is saved first with a null path, before any subpackage
            // download starts. Each download result is only logged, so the saved record does not
            // depend on whether the downloads succeed.
            update.invoke(null)
            finApplet.packages!!.forEach { finAppPackage ->
                finAppDownloader.downloadSubpackage(finApplet, finAppPackage, object : FinCallback<File> {
                    override fun onProgress(progress: Int, total: String?) {

                    }

                    override fun onSuccess(result: File) {
                        FinAppTrace.d(TAG, "intervalCheckForUpdates downloadSubpackage onSuccess $appletId, $finAppPackage")
                    }

                    override fun onError(errorCode: Int, errorMsg: String?) {
                        FinAppTrace.d(TAG, "intervalCheckForUpdates downloadSubpackage onError $appletId, $finAppPackage, $errorCode, $errorMsg")
                    }
                })
            }
        }
    }

    companion object {
        /**
         * Tag used by the trace and log calls in this class.
         */
        private const val TAG = "FinStoreImpl"
    }
}
