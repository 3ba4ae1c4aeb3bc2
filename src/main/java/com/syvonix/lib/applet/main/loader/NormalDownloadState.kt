/*
 * Loads an applet from the network in three chained AppletLoader2 tasks: fetch the applet info,
 * fetch the framework info, then download the package. Their type parameters show how data flows:
 * the info task turns Unit into a FinApplet, and both the framework task and the package task take
 * that FinApplet as input. The shared appInfo object is updated in stages along the way, with
 * metadata after the info call and the framework version and local path when loading finishes.
 * When the loader reports ready, the applet is cached, opened or restarted, and then preloaded.
 * Failures show a prompt or alert, and some also record an access exception.
 */
package com.syvonix.lib.applet.main.loader

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.EventListener
import com.syvonix.lib.applet.main.launch.AppletLoader2
import com.syvonix.lib.applet.main.launch.Result
import com.syvonix.lib.applet.modules.common.CommonInfoUtils
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.util.extension.NumberUtils
import com.syvonix.lib.applet.util.extension.replaceAppletName
import com.syvonix.lib.applet.util.extension.valueOrDefault
import com.syvonix.uniplugins_mopsdk.R
import java.io.File

class NormalDownloadState(activity: FinAppHomeActivity, appInfo: FinAppInfo,
    finAppletEventCallback: EventListener) : AppletLauncher(
    activity, appInfo, finAppletEventCallback) {

    companion object {
        private const val TAG = "NormalDownloadState"
    }

    /**
     * The base onEnter runs before the download starts.
     */
    override fun onEnter() {
        super.onEnter()
        getApplicationInstance()
    }

    /**
     * Checks connectivity first; when the device is offline, it shows a prompt and returns without
     * building the loader, so no task or event is dispatched.
     */
    private fun getApplicationInstance() {

        if (!CommonInfoUtils.isNetworkConnected(activity)) {
            val networkNotConnected = activity.getString(
                    R.string.fin_applet_network_is_not_connected)
            val checkNetwork = activity.getString(
                    R.string.fin_applet_check_network_then_start_applet)
            // The check-network text has the configured applet text substituted in through
            // replaceAppletName.
            val message = checkNetwork.replaceAppletName(finAppConfig.appletText)
            showPrompt(networkNotConnected, message)
            return
        }

        // Local copies taken before any task runs. Events and exception records keep the requested
        // id even after onSuccess replaces appInfo.appId. A null id or type becomes an empty
        // string.
        val _appId = appInfo.appId ?: ""
        val _appType = appInfo.appType ?: ""
        val _sequence = appInfo.sequence
        val _finStoreConfig = appInfo.finStoreConfig
        val _grayConfigs = appInfo.grayAppletVersionConfigs

        // The tasks are registered in order (info, framework, package), and nothing runs until
        // start is called with the LoadListener at the end of the chain.
        AppletLoader2().setPreGetAppletInfoTask(
                object : AppletLoader2.Task<Unit, FinApplet, ApiError>() {

                    override fun perform(params: Unit): Result<FinApplet, ApiError> {
                        // Events are dispatched by name; each task pairs a "_start" event with a
                        // "_done" event.
                        finAppletEventCallback.dispatchWithName(
                                _appId, "get_applet_info_start", true)
                        return finAppInfoManager.getAppletInfo(
                                _appId, _appType, _sequence, null, _grayConfigs)
                    }

                    override fun onSuccess(result: FinApplet) {
                        FinAppTrace.d(TAG, "setPreGetAppletInfoTask onSuccess ")
                        finAppletEventCallback.dispatchWithName(
                                _appId, "get_applet_info_done", true)

                        // valueOrDefault is given the requested id, so the stored appId can fall
                        // back to it when the result id is absent.
                        appInfo.appId = result.id.valueOrDefault(_appId)
                        appInfo.codeId = result.codeId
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
                        appInfo.createdBy = result.createdBy
                        appInfo.createdTime = result.createdTime
                        appInfo.md5 = result.fileMd5
                        appInfo.packages = result.packages

                        // reopenApplet runs as soon as metadata arrives, before the framework and
                        // package steps. Domain certificates for the group are then fetched or
                        // cleared according to isNeedCrt, and a null groupId is passed as an empty
                        // string.
                        reopenApplet(appInfo)
                        if (result.isNeedCrt) {
                            fetchDomainCrts(result.groupId ?: "")
                        } else {
                            clearDomainCrts(result.groupId ?: "")
                        }
                    }

                    override fun onFailure(error: ApiError) {
                        // Besides the prompt, the failure is recorded with an empty version and
                        // framework string, and a sequence of -1 when none was supplied. Example:
                        // a null _sequence is recorded as -1.
                        showPrompt(error.getErrorTitle(activity), error.getErrorMsg())
                        recordAccessException(_appId, "", NumberUtils.orDefault(_sequence, -1), _appType,
                                false, "", "", _finStoreConfig.apiServer, error.getErrorMsg())
                    }
                })
                .setFrameworkTask(
                        object : AppletLoader2.Task<FinApplet, FrameworkInfo, ApiError>() {

                            // Null applet fields are sent as empty strings when requesting
                            // framework info.
                            override fun perform(params: FinApplet): Result<FrameworkInfo, ApiError>
                            = frameworkManagerSync.getFrameworkInfo(params.id ?: "", params.appletType
                            ?: "", params.groupId
                            ?: "", params.frameworkVersion ?: "", true)

                            override fun onSuccess(result: FrameworkInfo) {
                                // onReady sets this same version again from the FrameworkInfo it
                                // receives.
                                appInfo.frameworkVersion = result.version
                            }

                            override fun onFailure(error: ApiError) {
                                showPrompt(error.getErrorTitle(activity), error.getErrorMsg())
                            }
                        })
                .setAppletTask(object : AppletLoader2.PackageLoadTask() {

                    // The start event is dispatched before containerController downloads the
                    // package for the FinApplet produced by the info task.
                    override fun loadPackage(params: FinApplet): Result<File, ApiError> {
                        finAppletEventCallback.dispatchWithName(
                                _appId, "download_applet_start", true)
                        return containerController.downloadApplet(params)
                    }

                    override fun onPackageReady(params: FinApplet, ready: Boolean, message: String) {
                        // A package that is not ready is recorded with the applet's own version,
                        // sequence (-1 if null), type, gray flag, framework and group. The message
                        // is shown as both the alert title and its body.
                        if (!ready) {
                            recordAccessException(_appId, params.version ?: "",
                                    NumberUtils.orDefault(params.sequence, -1),
                                    params.appletType ?: "", params.inGrayRelease,
                                    params.frameworkVersion ?: "", params.groupId
                                    ?: "", _finStoreConfig.apiServer, message)
                            showAlert(message, message)
                        }
                    }

                    override fun onSuccess(result: AppletLoader2.MiniAppStats) {
                        finAppletEventCallback.dispatchWithName(
                                _appId, "download_applet_done", true)
                    }

                    // Package failures are left empty here. Of the listener callbacks, only
                    // onFrameworkError shows a prompt.
                    override fun onFailure(error: ApiError) {
                    }
                }).start(object : AppletLoader2.LoadListener() {
                    // Copies the framework version onto both appInfo and the applet. It sets the
                    // local path only when stats carries a file, so an existing path survives
                    // otherwise. The applet is cached before it is opened.
                    override fun onReady(applet: FinApplet, frameworkInfo: FrameworkInfo, stats: AppletLoader2.MiniAppStats) {
                        appInfo.frameworkVersion = frameworkInfo.version
                        applet.frameworkVersion = frameworkInfo.version
                        stats.file?.let { appletFile ->
                            applet.path = appletFile.absolutePath
                            appInfo.appPath = applet.path
                        }

                        cacheReleasedApplet(applet)

                        // A subpackaged applet goes through restartApplet. Otherwise it is
                        // reopened and then opened. Both paths end with preloadApplet.
                        if (stats.isSubPackaged) {
                            restartApplet(appInfo)
                        } else {
                            reopenApplet(appInfo)
                            openApplet(appInfo)
                        }

                        preloadApplet(applet)
                    }

                    override fun onFrameworkError(apiError: ApiError) {
                        showPrompt(apiError.getErrorTitle(activity), apiError.getErrorMsg())
                    }

                    // Applet errors are not surfaced here; a package that is not ready is already
                    // reported through onPackageReady.
                    override fun onAppletError(apiError: ApiError) {
                        // do nothing
                    }
                })
    }
}
