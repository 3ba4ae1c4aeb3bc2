/*
 * Routes requests to start, preload, look up and remove mini applets to the applet store that
 * matches an API server, and launches the applet process, or shows a failure screen, once the
 * checks pass. Each start path runs the same gate first: a minimum SDK level and license check,
 * then a 2-second per-id debounce held in loadingApplets. Encrypted start requests are AES-decoded
 * and parsed into StartAppletDecryptInfo, then sent to the store by their type. Local and asset
 * applets skip the store: placeholder FinStoreConfig values are filled in and the process is
 * launched directly, after framework unzip and package validation for local ones. QR-code starts
 * may first fetch the real applet URL from the server with a signed request.
 */
package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.webkit.URLUtil
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.store.StoreManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.FinAppAIDLRouter
import com.syvonix.lib.applet.ipc.FinAppProcessPool
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.modules.store.AppletStore as FinStore
import com.syvonix.lib.applet.modules.store.StoreRegistry as FinStores
import com.syvonix.lib.applet.rest.api.AppletApiProvider as ApiClientProvider
import com.syvonix.lib.applet.rest.cookiejar.persistence.SharedPrefsCookiePersistor
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.syvonix.lib.applet.modules.framework.FrameworkManager
import com.syvonix.lib.applet.util.extension.ActivityTransitions
import com.syvonix.lib.applet.util.extension.NumberUtils
import com.syvonix.lib.applet.util.extension.WebViewSetup
import com.syvonix.lib.applet.util.extension.replaceAppletName
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.MainHandlerHolder
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.uniplugins_mopsdk.R
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONObject

/**
 * Holds no applet state apart from the debounce set; everything else is read through the lazily
 * created store registry and the persistent applet stores, which are built from the application
 * context on first use.
 */
class FinAppManager(
        internal val application: Application,
        private val finAppConfig: FinAppConfig
) {

    companion object {
        private const val TAG = "FinAppManager"
    }

    /**
     * Ids that started within the last 2 seconds; written on the calling thread and cleared by a
     * delayed main-handler task, so a thread-safe set is used.
     */
    private var loadingApplets = CopyOnWriteArraySet<String>()

    /**
     * Resolves an AppletStore from an API server string; every start, preload, search and QR parse
     * goes through it.
     */
    private val finStores by lazy { FinStores(application, finAppConfig) }

    private val storeManager by lazy { StoreManager(application) }

    /**
     * Persistent applet records keyed by appId, read by the lookup and path methods and cleared on
     * removal.
     */
    private val appletStore by lazy { storeManager.appletStore }

    /**
     * Separate record of applets that were used; getUsedApplets reads ids from here and then loads
     * the full records from appletStore.
     */
    private val usedAppletStore by lazy { storeManager.usedAppletStore }

    private val finAppletComparator by lazy { FinAppletComparator }

    /**
     * Calls reset on every registered store, via intervalCheckForUpdates.
     */
    fun initialize() {
        intervalCheckForUpdates()
    }

    /**
     * Shared start gate. Returns false, and has already reported the failure, when the device is
     * below API 19 (toast only) or when FinAppClient.checkLicense() fails (failure screen via
     * doOnAppletStartFail, with sequence -1 when null).
     */
    private fun checkBeforeStartApp(
            context: Context,
            appId: String?,
            sequence: Int?,
            appType: String?,
            finAppletStore: FinStore?
    ): Boolean {
        if (Build.VERSION.SDK_INT < 19) {
            ActivityTransitions.toast(context, R.string.fin_applet_min_sdk_version_error)
            return false
        }

        if (!FinAppClient.checkLicense()) {
            doOnAppletStartFail(context, finAppletStore?.finStoreConfig, appId ?: "", NumberUtils.orDefault(sequence, -1), appType ?: "", finAppletStore?.finStoreConfig?.apiServer
                    ?: "", R.string.fin_applet_app_key_is_invalid)
            return false
        }
        return true
    }

    /**
     * Debounce per id. The first call for "a" adds it and returns true; a second call within 2000
     * ms returns false and the start is dropped silently; the posted task removes "a" so a later
     * call passes again. An empty id is debounced like any other.
     */
    private fun checkStartAppInterval(appId: String): Boolean {
        if (!loadingApplets.contains(appId)) {
            loadingApplets.add(appId)
            MainHandlerHolder.getMainHandler().postDelayed({
                loadingApplets.remove(appId)
                FinAppTrace.d(TAG, "loadingApplets : ${loadingApplets.toString()}")
            }, 2000)
            return true
        }
        return false
    }

    fun startApp(context: Context,
                 appId: String,
                 sequence: Int? = null) {
        // The cast picks the Map overload and keeps the call from being ambiguous with the
        // StartParams overload.
        startApp(context = context, appId = appId, sequence = sequence, startParams = null as Map<String, String>?)
    }

    fun startApp(context: Context,
                 appId: String,
                 sequence: Int? = null,
                 startParams: Map<String, String>?) {
        // appType is "release" when NumberUtils.isNullOrEqual(sequence, 0) holds and "review" for
        // any other sequence; the same rule is repeated in the other public overloads.
        val appType = if (NumberUtils.isNullOrEqual(sequence, 0)) "release" else "review"
        // Only the keys path, query, scene and referrerInfo are copied into StartParams; a missing
        // key becomes null, and other keys are ignored.
        if (startParams.isNullOrEmpty()) {
            startApp(context, finStores.getDefaultStore(), appId, sequence, appType, null, null, null)
        } else {
            startApp(context, finStores.getDefaultStore(), appId, sequence, appType, FinAppInfo.StartParams(startParams["path"], startParams["query"], startParams["scene"], startParams["referrerInfo"]), null, null)
        }
    }

    fun startApp(context: Context,
                 appId: String,
                 sequence: Int? = null,
                 startParams: FinAppInfo.StartParams?,
                 fromAppId: String? = null) {
        val appType = if (NumberUtils.isNullOrEqual(sequence, 0)) "release" else "review"
        startApp(context, finStores.getDefaultStore(), appId, sequence, appType, startParams, fromAppId, null)
    }

    /**
     * Same as the StartParams overload but aimed at the store registered for apiServer instead of
     * the default store.
     */
    fun startApp(context: Context, apiServer: String, appId: String, sequence: Int? = null, startParams: FinAppInfo.StartParams?, fromAppId: String? = null) {
        startApp(context, apiServer, appId, sequence, if (NumberUtils.isNullOrEqual(sequence, 0)) "release" else "review", startParams, fromAppId, null)
    }

    fun startApp(context: Context, apiServer: String, appId: String, sequence: Int?, appType: String, startParams: FinAppInfo.StartParams?, fromAppId: String?, mopQrCodeSign: String?) {
        // An apiServer that no registered store claims ends as a failure screen with the
        // mismatched-server message, before the license check runs.
        val finAppletStore = finStores.findStoreByApiServer(apiServer)
        if (finAppletStore == null) {
            doOnAppletStartFail(context, null, appId, NumberUtils.orDefault(sequence, -1), appType, apiServer, R.string.fin_applet_applet_api_server_mismatched_message)
            return
        }

        startApp(context, finAppletStore, appId, sequence, appType, startParams, fromAppId, mopQrCodeSign)
    }

    /**
     * Order matters: license and SDK checks come before the debounce, so a rejected start does not
     * block the id for the next 2 seconds.
     */
    private fun startApp(context: Context, finAppletStore: FinStore, appId: String, sequence: Int?, appType: String, startParams: FinAppInfo.StartParams?, fromAppId: String?, mopQrCodeSign: String?) {
        if (!checkBeforeStartApp(context, appId, sequence, appType, finAppletStore)) {
            return
        }
        if (!checkStartAppInterval(appId)) return

        finAppletStore.startApplet(context, appId, appType, sequence, startParams, fromAppId, mopQrCodeSign, false)
    }

    /**
     * Starts an applet from an encrypted info string (from a QR code or a manager). Steps: gate,
     * AES-decode, JSON-parse, validate type, resolve store by apiServer, then dispatch on type
     * with the debounce keyed by appId or codeId. Any failure before the type is known is reported
     * with empty appId and appType and sequence -1.
     */
    fun startApplet(
            context: Context,
            startAppletDecryptRequest: StartAppletDecryptRequest,
            isFromManager: Boolean = false,
            fromAppId: String? = null,
            targetAppId: String = ""
    ) {
        FinAppTrace.d(TAG, "startApplet startAppletDecryptRequest : $startAppletDecryptRequest")
        // Called with empty ids and a null store, so a license failure here is reported as
        // "undefined" with no store config.
        if (!checkBeforeStartApp(context, "", null, null, null)) {
            return
        }
        val info = startAppletDecryptRequest.info
        val length = info.length
        if (length < 1) {
            doOnAppletStartFail(context, null, "", -1, "", "", R.string.fin_applet_app_info_is_empty)
            return
        }
        // The decode is given the string length; an empty string never reaches it because of the
        // length check above.
        val decryptInfo = FinoChatSDKCoreClient.getInstance().finoLicenseService().decodeAESContent(info, length)
        FinAppTrace.d(TAG, "startApplet decryptInfo : $decryptInfo")
        if (decryptInfo.isNullOrBlank()) {
            doOnAppletStartFail(context, null, "", -1, "", "", R.string.fin_applet_decrypt_app_info_is_empty)
            return
        }
        // A malformed JSON payload is turned into null so it is reported as a data error rather
        // than thrown to the caller.
        val startAppletDecryptInfo = try {
            gSon.fromJson(decryptInfo, StartAppletDecryptInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (startAppletDecryptInfo == null) {
            doOnAppletStartFail(context, null, "", -1, "", "", R.string.fin_applet_app_data_error)
            return
        }
        val type = startAppletDecryptInfo.type
        if (type.isNullOrBlank()) {
            doOnAppletStartFail(context, null, "", -1, "", "", R.string.fin_applet_app_type_is_missing)
            return
        }
        // Exactly five types are accepted; any other value, including a different letter case, is
        // rejected here.
        if (type != "trial" && type != "temporary" && type != "review" && type != "release" && type != "development") {
            doOnAppletStartFail(context, null, "", -1, "", "", R.string.fin_applet_app_type_is_invalid)
            return
        }
        // A missing apiServer becomes "", which then fails the store lookup in each branch below.
        val apiServer = startAppletDecryptInfo.apiServer ?: ""
        val finAppletStore = finStores.findStoreByApiServer(apiServer)
        // When called from a manager with a targetAppId, that id is used only if the decoded
        // payload had no appId of its own.
        if (isFromManager) {
            startAppletDecryptInfo.isFromManager = isFromManager
            if (targetAppId.isNotEmpty()) {
                if (startAppletDecryptInfo.appId.isNullOrEmpty()) {
                    startAppletDecryptInfo.appId = targetAppId
                }
            }
        }
        val appId = startAppletDecryptInfo.appId ?: ""
        // review and release are debounced by appId; development, temporary and trial by codeId.
        // In each branch the debounce runs before the blank check, so a blank id is also held for
        // 2 seconds.
        when (type) {
            "review", "release" -> {
                if (!checkStartAppInterval(appId)) return
                if (appId.isBlank()) {
                    doOnAppletStartFail(context, finAppletStore?.finStoreConfig, appId, -1, type, apiServer, R.string.fin_applet_app_id_is_invalid)
                    return
                }
                if (finAppletStore == null) {
                    doOnAppletStartFail(context, null, appId, -1, type, apiServer, R.string.fin_applet_applet_api_server_mismatched_message)
                    return
                }
                // The original encrypted string, not the decoded JSON, is passed on as
                // mopQrCodeSign.
                startAppletDecryptInfo.mopQrCodeSign = info
                finAppletStore.startDecryptedApplet(context, startAppletDecryptInfo, fromAppId)
            }
            "development", "temporary" -> {
                val codeId = startAppletDecryptInfo.codeId ?: ""
                if (!checkStartAppInterval(codeId)) return
                if (codeId.isBlank()) {
                    doOnAppletStartFail(context, finAppletStore?.finStoreConfig, appId, -1, type, apiServer, R.string.fin_applet_code_id_is_invalid)
                    return
                }
                if (finAppletStore == null) {
                    doOnAppletStartFail(context, null, appId, -1, type, apiServer, R.string.fin_applet_applet_api_server_mismatched_message)
                    return
                }
                startAppletDecryptInfo.mopQrCodeSign = info
                finAppletStore.startDecryptedApplet(context, startAppletDecryptInfo, fromAppId)
            }
            "trial" -> {
                // Trial failures are not sent to the applet process; they open
                // FinAppletTypeInfoActivity through doOnTrailAppletStartFail instead.
                val codeId = startAppletDecryptInfo.codeId ?: ""
                if (!checkStartAppInterval(codeId)) return
                if (codeId.isBlank()) {
                    doOnTrailAppletStartFail(context, R.string.fin_applet_loading_failed_tip_without_message, R.string.fin_applet_code_id_is_invalid)
                    return
                }
                if (finAppletStore == null) {
                    doOnTrailAppletStartFail(context, R.string.fin_applet_applet_api_server_mismatched_title, R.string.fin_applet_applet_api_server_mismatched_message)
                    return
                }
                startAppletDecryptInfo.mopQrCodeSign = info
                finAppletStore.startDecryptedApplet(context, startAppletDecryptInfo, fromAppId)
            }
        }
    }

    /**
     * Starts a trial applet from an already built FinAppInfo, skipping the license check and
     * debounce; only the store lookup by finStoreConfig.apiServer can fail.
     */
    fun startTrialAppDirectly(context: Context, finAppInfo: FinAppInfo) {
        val apiServer = finAppInfo.finStoreConfig.apiServer
        val finAppletStore = finStores.findStoreByApiServer(apiServer)
        if (finAppletStore == null) {
            doOnAppletStartFail(context, null, finAppInfo.appId ?: "", NumberUtils.orDefault(finAppInfo.sequence, -1), "trial", apiServer, R.string.fin_applet_applet_api_server_mismatched_message)
            return
        }
        finAppletStore.startTrialApplet(context, finAppInfo)
    }

    /**
     * Reports a start failure by launching the applet process with an Error, so the failure is
     * shown in the applet's own screen. The message resource has the applet name replaced with
     * finAppConfig.appletText.
     */
    internal fun doOnAppletStartFail(context: Context, finStoreConfig: FinStoreConfig?, appId: String, sequence: Int, appType: String, apiServer: String, resId: Int) {
        val message = context.getString(resId).replaceAppletName(finAppConfig.appletText)
        val finAppInfo = FinAppInfo().apply {
            // A blank appId is shown as "undefined", while recordAppletStartFailEvent below still
            // receives the original, possibly blank, id.
            this.appId = if (appId.isBlank()) "undefined" else appId
            this.appType = appType
            this.sequence = sequence
            // Without a known store, a config with empty key fields is built from apiServer so the
            // launched process still has a FinStoreConfig.
            this.finStoreConfig = finStoreConfig
                    ?: FinStoreConfig("", "", apiServer, apiServer, "", "", "", false)
        }
        FinAppAIDLRouter.launchAppletProcess(context, finAppInfo, com.syvonix.lib.applet.model.Error("", message))
        // Only release failures are recorded; the check is inside recordAppletStartFailEvent.
        recordAppletStartFailEvent(appId, NumberUtils.orDefault(sequence, -1), appType, apiServer, message)
    }

    /**
     * Title and message both have the applet name replaced; the activity is started with the
     * "trial" type first and then given the error.
     */
    private fun doOnTrailAppletStartFail(context: Context, titleRes: Int, messageRes: Int) {
        val title = context.getString(titleRes).replaceAppletName(finAppConfig.appletText)
        val message = context.getString(messageRes).replaceAppletName(finAppConfig.appletText)
        FinAppletTypeInfoActivity.startWithAppType(context, "trial")
        FinAppletTypeInfoActivity.startWithError(context, com.syvonix.lib.applet.model.Error(title, message))
    }

    /**
     * When no store matches apiServer the call does nothing and the callback is never invoked.
     */
    fun preloadFramework(context: Context, apiServer: String, offlineLibraryPath: String, callback: FinCallback<String>) {
        finStores.findStoreByApiServer(apiServer)
                ?.requestAppInfo(context, offlineLibraryPath, callback)
    }

    /**
     * Same lookup rule as preloadFramework: an unknown apiServer means no fetch and no callback.
     */
    fun preloadApplet(
            context: Context,
            apiServer: String,
            appId: String,
            frameworkVersion: String,
            offlineAppletPath: String,
            callback: FinCallback<String>
    ) {
        finStores.findStoreByApiServer(apiServer)
                ?.fetchPackage(context, appId, frameworkVersion, offlineAppletPath, callback)
    }

    /**
     * Builds a FinAppInfo from the stored applet record, or returns null when appId has no record.
     */
    fun getAppInfo(appId: String): FinAppInfo? {
        return appletStore.load(appId)?.let { applet ->
            FinAppInfo().also {
                it.appId = applet.id
                it.codeId = applet.codeId
                it.appType = applet.appletType
                it.userId = applet.developer
                it.developerStatus = applet.developerStatus
                it.appPath = applet.path
                it.appAvatar = applet.icon
                it.appDescription = applet.description
                it.appTitle = applet.name
                it.appThumbnail = applet.thumbnail
                it.appVersion = applet.version
                it.appVersionDescription = applet.versionDescription
                it.sequence = applet.sequence
                it.isGrayVersion = applet.inGrayRelease
                it.groupId = applet.groupId
                it.groupName = applet.groupName
                it.info = applet.info
                // The store config is the first configured store whose apiServer equals the
                // record's apiUrl; it stays null when the server is no longer configured.
                it.finStoreConfig = finAppConfig.finStoreConfigs.firstOrNull { fsc ->
                    fsc.apiServer == applet.apiUrl
                }
                it.frameworkVersion = applet.frameworkVersion
                it.md5 = applet.fileMd5
                it.packages = applet.packages
            }
        }
    }

    /**
     * Returns the applet's source directory with a trailing separator. The store name and
     * framework version come from the stored record first and from a running process in the pool
     * second; returns null only when neither exists, and a missing value becomes "".
     */
    fun getAppletSourcePath(context: Context, appId: String): String? {
        val applet = appletStore.load(appId)
        val process = FinAppProcessPool.getFinAppProcess(appId)
        if (applet == null && process == null) return null

        val finStoreName = applet?.finStoreName ?: process?.finStoreName
        val frameworkVersion = applet?.frameworkVersion ?: process?.frameworkVersion
        return StringBuilder().apply {
            append(StorageUtil.getMiniAppSourceDir(context, finStoreName
                    ?: "", frameworkVersion ?: "", appId).absolutePath)
            append(File.separator)
        }.toString()
    }

    fun getAppletTempPath(context: Context, appId: String): String? {
        val applet = appletStore.load(appId)
        val process = FinAppProcessPool.getFinAppProcess(appId)
        if (applet == null && process == null) return null

        val finStoreName = applet?.finStoreName ?: process?.finStoreName
        val frameworkVersion = applet?.frameworkVersion ?: process?.frameworkVersion
        return StringBuilder().apply {
            append(StorageUtil.getMiniAppTempDir(context, finStoreName
                    ?: "", frameworkVersion ?: "", appId).absolutePath)
            append(File.separator)
        }.toString()
    }

    /**
     * Same lookup as the source and temp paths, but the returned user-data path has no trailing
     * separator.
     */
    fun getAppletUserDataPath(context: Context, appId: String): String? {
        val applet = appletStore.load(appId)
        val process = FinAppProcessPool.getFinAppProcess(appId)
        if (applet == null && process == null) return null

        val finStoreName = applet?.finStoreName ?: process?.finStoreName
        val frameworkVersion = applet?.frameworkVersion ?: process?.frameworkVersion
        return StorageUtil.getMiniAppUserDataDir(context, finStoreName
                ?: "", frameworkVersion ?: "", appId).absolutePath
    }

    fun getFinFileAbsolutePath(context: Context, appId: String, finFilePath: String): String? {
        val applet = appletStore.load(appId)
        val process = FinAppProcessPool.getFinAppProcess(appId)

        if (applet == null && process == null) return null

        val finStoreName = applet?.finStoreName ?: process?.finStoreName
        val frameworkVersion = applet?.frameworkVersion ?: process?.frameworkVersion
        if (!finFilePath.startsWith("finfile://")) return finFilePath
        val resName = finFilePath.substring(10)
        Log.d("FinAppManager", "getFinFileAbsolutePath resName=$resName")
        if (TextUtils.isEmpty(resName)) return null

        // The prefix picks the directory: "tmp_a.png" resolves to tempDir/tmp_a.png and "store_b"
        // to storeDir/store_b; any other prefix gives null.
        val workPath = when {
            resName.startsWith("tmp_") -> {
                Log.d("FinAppManager", "getFinFileAbsolutePath PREFIX_TMP")
                StringBuilder().apply {
                    append(StorageUtil.getMiniAppTempDir(context, finStoreName
                            ?: "", frameworkVersion ?: "", appId).absolutePath)
                    append(File.separator)
                }.toString()
            }
            resName.startsWith("store_") -> {
                Log.d("FinAppManager", "getFinFileAbsolutePath PREFIX_STORE")
                StringBuilder().apply {
                    append(StorageUtil.getMiniAppStoreDir(context, finStoreName
                            ?: "", frameworkVersion ?: "", appId).absolutePath)
                    append(File.separator)
                }.toString()
            }
            else -> null
        }

        if (TextUtils.isEmpty(workPath)) {
            Log.d("FinAppManager", "getFinFileAbsolutePath return null")
            return null
        } else {
            val absolutePath = "$workPath$resName"
            // Rejects names that resolve outside the chosen directory; "tmp_../../x" becomes
            // tempDir/tmp_../../x, whose canonical form leaves tempDir, so null is returned.
            if (!isPathInsideDir(workPath ?: "", absolutePath)) {
                Log.d("FinAppManager", "getFinFileAbsolutePath return null")
                return null
            }
            return absolutePath
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first; an I/O error
     * while resolving counts as outside.
     */
    private fun isPathInsideDir(dirPath: String, filePath: String): Boolean {
        return try {
            val dir = File(dirPath).canonicalPath
            val target = File(filePath).canonicalPath
            // Appending the separator stops "/d/tmp" from matching "/d/tmp2/f" as if it were
            // inside.
            target == dir || target.startsWith(dir + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * An applet counts as used when its record has numberUsed above zero; a missing record counts
     * as zero.
     */
    fun getUsedApplet(appId: String): FinApplet? {
        val applet = appletStore.load(appId)
        if ((applet?.numberUsed ?: 0) > 0) return applet
        return null
    }

    /**
     * Takes ids with numberUsed above zero from usedAppletStore, loads the full record from
     * appletStore, drops ids with no record, and sorts with FinAppletComparator; a null result
     * from loadAll gives an empty list.
     */
    fun getUsedApplets(): List<FinApplet> {
        return usedAppletStore.loadAll()?.filter { it.numberUsed > 0 }
                ?.mapNotNull { usedApplet -> appletStore.load(usedApplet.id) }
                ?.sortedWith(finAppletComparator)
                ?: emptyList()
    }

    private fun intervalCheckForUpdates() {
        finStores.getStores().forEach { it.reset() }
    }

    fun isUsedApplet(appId: String): Boolean {
        val applet = appletStore.load(appId)
        return (applet?.numberUsed ?: 0) > 0
    }


    /**
     * Launches an applet bundled in assets as "temporary", using fixed placeholder version, md5
     * and store values; there is no store lookup or debounce.
     */
    fun startAppletInAssets(context: Context, appInfo: FinAppInfo) {
        if (!checkBeforeStartApp(context, appInfo.appId, appInfo.sequence, "temporary", null)) {
            return
        }
        appInfo.appType = "temporary"
        appInfo.appPath = ""
        appInfo.appVersion = "0.0.0"
        appInfo.frameworkVersion = "0.0.0"
        appInfo.md5 = "localAssetsApplets"
        // "localAssetsApplets" serves as both the store name and the API server, so no registered
        // store is needed.
        appInfo.finStoreConfig = FinStoreConfig(finAppConfig.sdkKey, finAppConfig.sdkSecret, "localAssetsApplets", "localAssetsApplets", finAppConfig.apiPrefix, finAppConfig.sdkFingerprint, "MD5")
        FinAppAIDLRouter.launchAppletProcess(context, appInfo)
    }

    /**
     * Starts an applet from local files. Order: offline license, start gate, fill appInfo, make
     * sure the framework is unpacked, validate and decrypt the applet package, then launch or
     * preload the process. Each failing step reports through doOnAppletStartFail with an empty
     * apiServer.
     */
    fun startLocalApplet(
            context: Context,
            appInfo: FinAppInfo,
            appRuntimeDomain: AppRuntimeDomain?,
            packages: List<Package>?,
            frameworkPath: String,
            frameworkUseCache: Boolean,
            appletPath: String,
            appletPassword: String,
            appletUseCache: Boolean
    ) {
        val appId = appInfo.appId
        val sequence = appInfo.sequence
        // A runtime domain marks the applet as "release"; without one it is "temporary".
        val appType = if (appRuntimeDomain == null) "temporary" else "release"
        val doOnFail = { msgId: Int ->
            doOnAppletStartFail(context, null, appId, sequence, appType, "", msgId)
        }
        if (!FinAppClient.checkOfflineLicense()) {
            doOnFail.invoke(R.string.fin_applet_app_key_is_invalid)
            return
        }
        if (!checkBeforeStartApp(context, appId, sequence, appType, null)) {
            return
        }
        appInfo.appType = appType
        appInfo.appPath = ""
        appInfo.appVersion = "0.0.0"
        appInfo.frameworkVersion = "0.0.0"
        appInfo.md5 = "localApplets"
        appInfo.packages = packages
        // The domain is stored as a JSON string under info["finStoreApp"]["appRuntimeDomain"].
        appRuntimeDomain?.let {
            appInfo.info = mapOf(
                    "finStoreApp" to mapOf(
                            "appRuntimeDomain" to gSon.toJson(it)
                    )
            )
        }
        appInfo.finStoreConfig = FinStoreConfig(finAppConfig.sdkKey, finAppConfig.sdkSecret, "localApplets", "localApplets", finAppConfig.apiPrefix, finAppConfig.sdkFingerprint, "MD5")
        Log.d(TAG, "startLocalApplet:$appId")
        val startApplet = {
            FinAppAIDLRouter.launchAppletProcess(context, appInfo)
        }
        val firstLaunchApplet = {
            val validateCallback = object : ValidateCallback {
                // Nothing runs unless the callback arrives on the main thread.
                override fun onSuccess(error: String?, isTrialUser: Boolean) {
                    if (AppExecutors.isMainThread()) {
                        val normalApplet = {
                            if (appInfo.isAsyncPreLoad) {
                                FinAppProcessPool.buildPreLoadProcess(context, appInfo)
                            } else {
                                startApplet.invoke()
                            }
                        }
                        // A non-null error string goes straight to the launch; a null one first
                        // shows AppletExpiredFragment, which is given the launch as its
                        // continuation and an empty second action.
                        if (error != null) {
                            normalApplet.invoke()
                        } else {
                            AppletExpiredFragment.show(context, isTrialUser, normalApplet, {})
                        }
                    }
                }

                override fun onError(error: String) {
                    doOnFail.invoke(R.string.fin_applet_there_is_no_applet_file)
                }
            }
            AppletFileManger.validateAndDecrypt(appletPath, appInfo, context, appletPassword, appletUseCache, validateCallback)
        }
        // The cached framework is reused only when one exists and frameworkUseCache is true;
        // otherwise the archive at frameworkPath is unzipped first and a failed unzip ends the
        // start.
        val startWithFramework = {
            if (FrameworkManager.hasFramework(context) && frameworkUseCache) {
                firstLaunchApplet.invoke()
            } else {
                Log.d(TAG, "unzip framework")
                FrameworkManager.unzipFramework(context, frameworkPath, object : FrameworkManager.CallBack {
                    override fun onSuccess() {
                        firstLaunchApplet.invoke()
                    }

                    override fun onError() {
                        doOnFail.invoke(R.string.fin_applet_there_is_no_applet_framework)
                    }
                })
            }
        }
        startWithFramework.invoke()
    }

    /**
     * Only "release" starts are recorded; the event carries the current time and empty page,
     * referrer and second id fields.
     */
    private fun recordAppletStartFailEvent(appId: String, sequence: Int, appType: String?, apiServer: String, errMsg: String) {
        if (appType != "release") return

        eventRecorder
                .recordStartFailEvent(appId, "", sequence,
                        isProtect = false,
                        pagePath = "",
                        referrerAppId = "",
                        apiServer = apiServer,
                        errMsg = errMsg,
                        time = System.currentTimeMillis())
    }

    /**
     * Wipes every applet on disk, both applet record stores and all stored cookies.
     */
    fun clearApplets() {
        FileUtil.deleteFile(StorageUtil.getMiniAppRootPath(application))
        appletStore.clear()
        usedAppletStore.deleteFile()
        SharedPrefsCookiePersistor(application).clear()
    }

    /**
     * Does nothing unless the applet counts as used. Deletes the archive file, the applet
     * directory for its framework version, both records, its cookies and a shared-preferences file
     * named after appId.
     */
    fun removeUsedApplet(appId: String) {
        getUsedApplet(appId)?.also { usedApplet ->
            val finStoreName = usedApplet.finStoreName ?: ""
            StorageUtil.getMiniAppArchiveFile(application, finStoreName, appId).delete()
            val frameworkVersion = usedApplet.frameworkVersion ?: ""
            FileUtil.deleteFile(StorageUtil.getMiniAppDir(application, finStoreName, frameworkVersion, appId).absolutePath)
            appletStore.remove(appId)
            usedAppletStore.removeById(appId)
            SharedPrefsCookiePersistor(application).clearApplet(appId)

            // The shared_prefs directory sits next to filesDir under the app data directory; if
            // there is no parent, or the directory is missing, the method stops after the other
            // deletions.
            val parent = application.filesDir.parentFile ?: return
            val sharedPrefsDir = File(parent, "shared_prefs")
            if (!sharedPrefsDir.exists()) {
                return
            }
            val appletSharedPrefFile = File(sharedPrefsDir, "$appId.xml")
            if (appletSharedPrefFile.isFile && appletSharedPrefFile.exists()) {
                Log.e(TAG, "deleted appletSharedPerfs:" + appletSharedPrefFile.delete())
            }
        }
    }

    /**
     * Error codes: -1 when no store matches apiServer, -2 for a transport failure, otherwise the
     * HTTP status; a 404 is reported as the server not supporting the API.
     */
    fun parseAppletInfoFromWXQrCode(qrCode: String, apiServer: String, callback: FinSimpleCallback<ParsedAppletInfo>) {
        val finAppletStore = finStores.findStoreByApiServer(apiServer)
        if (finAppletStore == null) {
            val errMsg = application.getString(R.string.fin_applet_applet_api_server_mismatched_message)
                    .replaceAppletName(finAppConfig.appletText)
            callback.onError(-1, errMsg)
            return
        }
        // The store config is sent as JSON with each request, so the API client can address the
        // matching server.
        ApiClientProvider.getApiClient().parseQrCode(gSon.toJson(finAppletStore.finStoreConfig), qrCode)
                .enqueue(object : retrofit2.Callback<ApiResponse<ParsedAppletInfo>> {
                    override fun onFailure(call: retrofit2.Call<ApiResponse<ParsedAppletInfo>>, t: Throwable) {
                        callback.onError(-2, t.localizedMessage)
                    }

                    override fun onResponse(call: retrofit2.Call<ApiResponse<ParsedAppletInfo>>, response: retrofit2.Response<ApiResponse<ParsedAppletInfo>>) {
                        // A successful status with an empty body passes null data to onSuccess.
                        if (response.isSuccessful) {
                            callback.onSuccess(response.body()?.data)
                        } else {
                            val statusCode = response.code()
                            val errorBody = response.errorBody()?.string()

                            if (statusCode == 404) {
                                callback.onError(statusCode, application.getString(R.string.fin_applet_the_server_does_not_support_the_API))
                            } else {
                                // The message comes from the parsed error body; an unparsable body
                                // gives "".
                                callback.onError(statusCode, getResponseError(errorBody)?.error ?: "")
                            }
                        }
                    }
                })
    }

    /**
     * Same store lookup and error-code rules as parseAppletInfoFromWXQrCode, applied to a text
     * search.
     */
    fun searchApplets(searchAppletRequest: SearchAppletRequest, callback: FinCallback<SearchAppletResponse>) {
        val finAppletStore = finStores.findStoreByApiServer(searchAppletRequest.apiServer)
        if (finAppletStore == null) {
            val errMsg = application.getString(R.string.fin_applet_applet_api_server_mismatched_message)
                    .replaceAppletName(finAppConfig.appletText)
            callback.onError(-1, errMsg)
            return
        }
        ApiClientProvider.getApiClient().searchApplets(gSon.toJson(finAppletStore.finStoreConfig), searchAppletRequest.text)
                .enqueue(object : retrofit2.Callback<ApiResponse<SearchAppletResponse>> {
                    override fun onFailure(call: retrofit2.Call<ApiResponse<SearchAppletResponse>>, t: Throwable) {
                        callback.onError(-2, t.localizedMessage)
                    }

                    override fun onResponse(call: retrofit2.Call<ApiResponse<SearchAppletResponse>>, response: retrofit2.Response<ApiResponse<SearchAppletResponse>>) {
                        if (response.isSuccessful) {
                            callback.onSuccess(response.body()!!.data)
                        } else {
                            val statusCode = response.code()
                            val errorBody = response.errorBody()?.string()
                            if (statusCode == 404) {
                                callback.onError(statusCode, application.getString(R.string.fin_applet_the_server_does_not_support_the_API))
                            } else {
                                val errorData = getResponseError(errorBody)
                                callback.onError(statusCode, errorData?.error ?: "")
                            }
                        }
                    }
                })
    }

    /**
     * Accepts only a non-empty http or https URL. With an info query parameter it starts directly;
     * without one it first asks the server for the real applet URL through getUri and reads info
     * from that.
     */
    fun startAppletByQrcode(context: Context, qrCode: String, callback: FinCallback<String>?) {
        if (qrCode.isEmpty()) {
            callback?.onError(-1, "二维码内容无效")
            return
        }
        if (!URLUtil.isNetworkUrl(qrCode)) {
            callback?.onError(-1, "二维码内容无效")
            return
        }
        // "#" and "+" are escaped so the whole remainder stays in the query and getQueryParameter
        // returns "+" rather than a space.
        var uri = Uri.parse(qrCode.replaceFirst("#", "%23")
                .replace("+", "%2B"))
        var info = uri.getQueryParameter("info")

        // onSuccess reports that the start was handed off, not that the applet opened.
        val startApplet = {
            this.startApplet(context, StartAppletDecryptRequest(info!!))
            callback?.onSuccess("success")
        }

        if (info.isNullOrBlank()) {
            // getUri does a blocking HttpURLConnection request, which Android does not allow on
            // the main thread, so it runs inside WebViewSetup.doAsync; getUri reports its own
            // errors, so a null result just ends the task.
            WebViewSetup.doAsync(this) {
                uri = getUri(uri, callback) ?: return@doAsync
                info = uri.getQueryParameter("info")
                if (info.isNullOrBlank()) {
                    callback?.onError(-1, "二维码内容无效,$info")
                    return@doAsync
                }
                startApplet.invoke()
            }
        } else {
            startApplet.invoke()
        }
    }

    /**
     * Resolves a short QR URL into the applet URL. It takes the scheme and host and the last path
     * segment, finds the configured store with that apiServer, signs the request with the store
     * secret and reads data.url from the JSON response. Every failure calls callback.onError and
     * returns null.
     */
    private fun getUri(uri: Uri, callback: FinCallback<String>?): Uri? {
        val uriString = uri.toString()
        val wwwUrl = uriString.substring(0, uriString.indexOf("/", 8))
        if (wwwUrl.isBlank()) {
            callback?.onError(-1, "未获取服务器信息")
            return null
        }
        // The last path segment is the info id; a trailing slash leaves it blank and is reported
        // as a missing id.
        val infoId = uri.path?.split("/")?.last()
        if (infoId.isNullOrBlank()) {
            callback?.onError(-1, "未获取二维码id")
            return null
        }
        val finstores = FinAppClient.finAppConfig?.finStoreConfigs
        if (finstores == null || finstores.isEmpty()) {
            callback?.onError(-1, "未配置服务器")
            return null
        }
        val storeConfig = finstores.firstOrNull { it.apiServer == wwwUrl }
        if (storeConfig == null) {
            callback?.onError(-1, "未找到对应服务器配置")
            return null
        }
        val secret = storeConfig.sdkSecret
        val uuid = UUID.randomUUID().toString()
        val timestamp = System.currentTimeMillis()
        // The secret takes part only in the signed string; the request sends uuid, timestamp and
        // the upper-cased digest, so the server can recompute the digest with its own copy of the
        // secret.
        val infooo = "infoid=$infoId&timestamp=$timestamp&uuid=$uuid&secret=$secret"
        val sign = infooo.let {
            com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient.getInstance().finoLicenseService().messageDigest(it)
                            ?.uppercase(Locale.getDefault())
        }
        if (sign.isNullOrBlank()) {
            callback?.onError(-1, "签名失败")
            return null
        }
        var urlConnection: java.net.HttpURLConnection? = null
        var bufferedInputStream: java.io.InputStream? = null
        try {
            val urlConnect = URL("${storeConfig.apiServer}/api/v1/mop/runtime/applet/$infoId?uuid=$uuid&timestamp=$timestamp&sign=$sign").openConnection()
            urlConnection = urlConnect as java.net.HttpURLConnection
            urlConnection.requestMethod = "GET"
            urlConnection.connectTimeout = 5000
            // Headers sent with the request: the encryption type, the content type and the store's
            // sdk key.
            urlConnection.setRequestProperty("mop-encryption-type", "SM")
            urlConnection.setRequestProperty("Content-type", "application/json; charset=utf-8")
            urlConnection.setRequestProperty("mop-sdk-key", storeConfig.sdkKey)
            urlConnection.connect()
            //得到输入流
            bufferedInputStream = urlConnection.inputStream

            val reader = BufferedReader(InputStreamReader(bufferedInputStream))
            val resultBuffer = StringBuffer()
            var line = reader.readLine()
            while (line != null) {
                resultBuffer.append(line).appendLine()
                line = reader.readLine()
            }
            val result = resultBuffer.toString()
            val json = JSONObject(result)
            val data = json.optJSONObject("data")
            // A missing data object or url gives "" and is reported together with the raw
            // response; "#" and "+" are escaped as in startAppletByQrcode.
            var openUri = data?.optString("url")?.replaceFirst("#", "%23")?.replace("+", "%2B") ?: ""
            if (openUri.isEmpty()) {
                callback?.onError(-1, "获取二维码信息失败：$result")
                return null
            }
            var openAppUri = Uri.parse(openUri)
            val fragment = openAppUri.fragment
            // When the parsed URL still has a non-blank fragment, the fragment is parsed and used
            // as the applet URI.
            fragment?.takeIf { it.isNotBlank() }?.also { openAppUri = Uri.parse(it) }
            if (openAppUri == null) {
                callback?.onError(-1, "openUri err:$openUri $fragment")
            }
            return openAppUri
        } catch (e: Exception) {
            e.printStackTrace()
            callback?.onError(-1, "异常," + e.message)
        } finally {
            bufferedInputStream?.close()
            urlConnection?.disconnect()
        }
        return null
    }
}
