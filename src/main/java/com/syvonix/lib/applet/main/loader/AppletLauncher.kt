/*
 * Opens, reopens and launches applets inside the host activity's container, and loads their code
 * packages and per-organization domain certificates. Its managers and stores are built lazily from
 * the activity's application and the inherited configs, so nothing is created until first use.
 * Every open path updates the container's app info first, then resets the layout and switches page
 * on the UI thread, then runs a loader action. Certificate work runs fetch or clear against a
 * per-organization store, then syncDomainCrts pushes host-only, decoded entries to the container.
 */
package com.syvonix.lib.applet.main.loader

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.store.StoreManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.rest.api.AppletApiProvider as RestUtil
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.EventListener
import com.syvonix.lib.applet.main.state.ActivityState
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.stripHtmlSuffix
import com.syvonix.lib.applet.modules.framework.FrameworkManager
import com.syvonix.lib.applet.modules.framework.FrameworkManagerSync
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.DomainCrtListResp
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.ValidateDomainCrtValue
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.sync.FinAppInfoManager
import com.syvonix.lib.applet.utils.MD5Utils
import java.io.File

abstract class AppletLauncher(activity: FinAppHomeActivity, appInfo: FinAppInfo, finAppletEventCallback: EventListener) : ActivityState(activity) {

    override val appInfo = appInfo

    val finAppletEventCallback = finAppletEventCallback

    /**
     * Each lazy holder defers construction; finAppInfoManager and both framework managers also
     * read finAppConfig and finStoreConfig, so those must be usable when first touched.
     */
    private val applicationLazy = lazy { activity.application }

    private val finAppInfoManagerLazy = lazy { FinAppInfoManager(application, finAppConfig, finStoreConfig) }

    private val frameworkManagerLazy = lazy { FrameworkManager(application, finAppConfig, finStoreConfig, finAppletEventCallback) }

    private val frameworkManagerSyncLazy = lazy { FrameworkManagerSync(application, finAppConfig, finStoreConfig, finAppletEventCallback) }

    private val storeManagerLazy = lazy { StoreManager(activity.application) }

    internal val storeManager by storeManagerLazy

    /**
     * Touching appletStore first forces storeManagerLazy, so both are created together on first
     * access.
     */
    private val appletStoreLazy = lazy { storeManager.appletStore }

    internal val appletStore by appletStoreLazy

    private val application by applicationLazy

    /**
     * A getter, not a cached value: every access walks the activity's current container and
     * loader.
     */
    override val containerController get() = activity.finAppletContainer.finAppletLoader.containerController

    internal val finAppInfoManager by finAppInfoManagerLazy

    internal val frameworkManager by frameworkManagerLazy

    internal val frameworkManagerSync by frameworkManagerSyncLazy

    /**
     * Open so subclasses can change how an applet is opened; the info is updated before the load
     * so the loader sees the new applet.
     */
    open fun openApplet(finAppInfo: FinAppInfo) {
        finAppletContainer.updateAppInfo(finAppInfo)
        loader.load(false)
    }

    fun preloadApplet(applet: FinApplet) {
        containerController.preload(applet)
    }

    // The main package is loaded before a non-independent subpackage that holds the start page.
    fun downloadAppletPackage(finApplet: FinApplet, params: FinAppInfo.StartParams?, callback: FinCallback<File>) {
        // The package named "__APP__" is the main package; it may be absent.
        val finAppPackage = finApplet.packages?.find { it?.name == "__APP__" }
        // Only the leading slash is removed before stripHtmlSuffix, so "/pages/a" and "pages/a"
        // compare equal; a null params or pageURL gives null, which takes the main-package branch.
        val packageName = params?.pageURL?.removePrefix("/")?.stripHtmlSuffix()
        val matchedPackage = if (packageName.isNullOrBlank()) {
            null
        } else {
            // Both sides go through stripHtmlSuffix so they compare in the same form; if several
            // packages list the page, the first in list order wins.
            finApplet.packages?.find { it?.pages?.find { page -> page.stripHtmlSuffix() == packageName } != null }
        }
        when {
            // No start page or no matching package: fall back to the main package, or report error
            // -1 when there is none.
            matchedPackage == null -> {
                if (finAppPackage != null) {
                    containerController.loadPackage(finApplet, finAppPackage, callback)
                } else {
                    callback.onError(-1, "No subpackage found")
                }
            }
            // An independent subpackage is loaded on its own and the main package is skipped.
            matchedPackage.independent == true -> {
                containerController.loadPackage(finApplet, matchedPackage, callback)
            }
            finAppPackage != null -> {
                // The subpackage load starts whether the main load succeeds or fails; the caller's
                // callback only ever sees the subpackage result.
                containerController.loadPackage(finApplet, finAppPackage, object : FinSimpleCallback<File>() {
                    override fun onSuccess(result: File) {
                        containerController.loadPackage(finApplet, matchedPackage, callback)
                    }

                    override fun onError(code: Int, message: String?) {
                        containerController.loadPackage(finApplet, matchedPackage, callback)
                    }
                })
            }
            else -> {
                // Reached when the subpackage is not independent but no main package exists.
                containerController.loadPackage(finApplet, matchedPackage, callback)
            }
        }
    }

    open fun showAlert(title: String, message: String) {
        loader.alert(false, title, message)
    }

    fun showPrompt(title: String, message: String) {
        loader.prompt(false, title, message)
    }

    fun cacheReleasedApplet(applet: FinApplet) {
        // Only applets typed "release" are cached; saving happens before the usage record.
        if (applet.appletType != "release") {
            return
        }
        appletStore.save(applet)
        storeManager.usedAppletStore.recordUsage(applet)
    }

    fun updateAppletId(codeId: String, appId: String) {
        // Runs through the activity's AIDL server call; any exception from the remote call is
        // printed and swallowed, so the caller never sees a failure.
        activity.invokeAidlServerApi("updateAppletId") {
            try {
                it.renameAppletProcess(codeId, appId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }

    fun launchApplet(finAppInfo: FinAppInfo) {
        openAppletWithAction(finAppInfo) {
            loader.launch()
        }
    }

    fun reopenApplet(finAppInfo: FinAppInfo) {
        openAppletWithAction(finAppInfo) {
            loader.load(false, false)
        }
    }

    fun recordAccessException(
        appletId: String,
        appletVersion: String,
        eventType: Int,
        appType: String,
        isSuccess: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String
    ) {
        // Events for non-release applets are dropped without any call.
        if (appType != "release") {
            return
        }
        activity.invokeAidlServerApi("recordAccessExceptionEvent") {
            try {
                // The timestamp is taken when the lambda runs, not when recordAccessException was
                // called.
                it.logSimpleEvent(
                    appletId,
                    appletVersion,
                    eventType,
                    isSuccess,
                    frameworkVersion,
                    organId,
                    apiUrl,
                    desc,
                    System.currentTimeMillis()
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }

    fun openAppletWithAction(finAppInfo: FinAppInfo, action: () -> Unit) {
        // Updated on the calling thread before the UI block is queued.
        finAppletContainer.updateAppInfo(finAppInfo)
        // runOnUiThread runs at once on the UI thread but posts otherwise, so from a background
        // thread action() below may run before the layout reset and page switch.
        activity.runOnUiThread {
            finAppletContainer.resetLayout()
            finAppletContainer.updateTaskDescription()
            // The second argument is true exactly when the container's transition close button is
            // not hidden.
            pageManager.switchPage(false, !finAppletContainer.isTransitionCloseButtonHidden)
        }
        action()
    }

    fun fetchDomainCrts(organId: String) {
        val domainCrtStore = storeManager.getDomainCrtStore(organId)
        // Builds domain to (MD5 of stored cert, expired) so the server can compare without
        // receiving the certificates; a null domain or null hash becomes "", and duplicate domains
        // keep the last entry.
        val domains = domainCrtStore.loadAll()?.associate {
            val domain = it.domain ?: ""
            domain to ValidateDomainCrtValue(MD5Utils.md5(it.crt) ?: "", it.expired)
        }
        FinAppTrace.d(DOWNLOAD_LOG_TAG, "getDomainCrts \r\n $domains")
        // The request carries the store config as JSON and a body signed with sdkSecret and
        // cryptType; the signature is made before sending.
        RestUtil.getInstance().request(
            gSon.toJson(finStoreConfig),
            DomainCrtReq(organId, domains).apply {
                generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
            }
        ).enqueue(object : Callback<ApiResponse<String>> {
            // Network failures are only logged; the store and container stay as they were.
            override fun onFailure(call: Call<ApiResponse<String>>, t: Throwable) {
                FinAppTrace.d("RestUtil", "request onFailure:" + t.localizedMessage)
                FinAppTrace.e(DOWNLOAD_LOG_TAG, "getDomainCrts " + t.localizedMessage)
            }

            override fun onResponse(call: Call<ApiResponse<String>>, response: Response<ApiResponse<String>>) {
                if (response.isSuccessful) {
                    // The body is cast straight to ApiResponse<String>.
                    val body = response.body() as ApiResponse<String>
                    FinAppTrace.d(DOWNLOAD_LOG_TAG, "getDomainCrts \r\n $body")
                    val data = body.data
                    if (!data.isNullOrBlank()) {
                        val length = data.length
                        val client = FinoChatSDKCoreClient.getInstance().finoLicenseService()
                        // The SMx decode is tried first and decodeKey only if it yields blank;
                        // syncDomainCrts tries them in the opposite order.
                        var decodedData = client.decodeKeyBySMx(data, length)
                        if (decodedData.isNullOrBlank()) {
                            decodedData = client.decodeKey(data, length)
                        }
                        if (!decodedData.isNullOrBlank()) {
                            // Unparseable JSON yields null, which leaves the store untouched and
                            // skips the sync.
                            val resp = try {
                                gSon.fromJson(decodedData, DomainCrtListResp::class.java)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                null
                            }
                            if (resp != null) {
                                resp.domains?.map {
                                    // Missing fields default to "" and false, so an entry with no
                                    // certificate becomes "" and goes to the removal branch below.
                                    DomainCrt(organId, it.domain ?: "", it.crt ?: "", it.expired ?: false)
                                }?.forEach {
                                    // An empty certificate means the domain was removed on the server
                                    if (it.crt.isNullOrBlank()) {
                                        domainCrtStore.removeById(it.domain)
                                    } else {
                                        domainCrtStore.upsert(it)
                                    }
                                }
                                // Runs once after every removal and upsert, so the container gets
                                // the full updated store in one call.
                                syncDomainCrts(organId)
                            }
                        }
                    }
                } else {
                    FinAppTrace.d("RestUtil", "response is not successful:$response")
                    var error = response.errorBody()?.string()
                    // A non-blank error field from the parsed error body replaces the raw body
                    // text in the log.
                    getResponseError(error)?.error?.let { if (it.isNotBlank()) error = it }
                    FinAppTrace.e(DOWNLOAD_LOG_TAG, "getDomainCrts " + Throwable(error).localizedMessage)
                }
            }
        })
    }

    fun clearDomainCrts(organId: String) {
        val domainCrtStore = storeManager.getDomainCrtStore(organId)
        val loadAll = domainCrtStore.loadAll()
        FinAppTrace.d(DOWNLOAD_LOG_TAG, "clearDomainCrts $loadAll")
        // A null or empty store returns early, so the container gets no sync call in that case.
        if (loadAll.isNullOrEmpty()) {
            return
        }
        domainCrtStore.clear()
        syncDomainCrts(organId)
    }

    private fun syncDomainCrts(organId: String) {
        val client = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        val domainCrtStore = storeManager.getDomainCrtStore(organId)
        val ret = domainCrtStore.loadAll()?.map {
            // deepCopy keeps the stored entities unchanged while the copy's domain and cert are
            // rewritten.
            val temp = it.deepCopy()
            val domain = temp.domain ?: ""
            // Keep only the host part of the stored domain
            temp.domain = domain
                .removePrefix("http://")
                .removePrefix("https://")
                .substringBefore("/")
                .substringBefore(":")
                .substringBefore("：")
            val crt = temp.crt ?: ""
            val length = crt.length
            // decodeKey first, SMx only if blank; if both fail the copy carries whatever blank or
            // null value came back.
            var decodedCrt = client.decodeKey(crt, length)
            if (decodedCrt.isNullOrBlank()) {
                decodedCrt = client.decodeKeyBySMx(crt, length)
            }
            temp.crt = decodedCrt
            temp
        } ?: emptyList()
        FinAppTrace.d(DOWNLOAD_LOG_TAG, "syncDomainCrts \r\n $ret")
        // After clearDomainCrts this passes an empty list, which is how the container learns all
        // certificates were removed.
        finAppletContainer.syncDomainCrts(organId, ret)
    }

    companion object {
        /**
         * Shared tag for package-download and domain-certificate logs.
         */
        private const val DOWNLOAD_LOG_TAG = "DownloadState"
    }

}
