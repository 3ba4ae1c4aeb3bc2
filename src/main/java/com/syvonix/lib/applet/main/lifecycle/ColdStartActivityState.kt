/*
 * Brings up an applet in an activity that starts from scratch. start hands off to coldStart, which
 * parses the config and info JSON from the intent, then reports launch, inflates the layout, and
 * sets up the window, toolbar and loading page before it runs the base start. If either parse
 * fails, the activity is finished and setup stops. If there is no start error, it then checks the
 * session, registers receivers and announces the app info; otherwise it hands the error to the
 * starter. In both cases it then registers the process with the server. The config must be set on
 * the container before anything reads finAppConfig.
 */
package com.syvonix.lib.applet.main.lifecycle

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Process
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.ipc.FinAppProcessPool
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.sdk.event.helper.AppletEventHelper
import com.syvonix.lib.applet.util.extension.ActivityHelper
import com.syvonix.lib.applet.util.extension.AppletCookieStore
import com.syvonix.lib.applet.utils.ConnectivityListener
import com.syvonix.lib.applet.utils.ThemeUtils
import com.syvonix.uniplugins_mopsdk.R

class ColdStartActivityState(activity: FinAppHomeActivity) : BaseActivityState(activity) {

    companion object {
        private const val TAG = "ColdStartState"
    }

    /**
     * The second capsule flag is the inverse of isTransitionCloseButtonHidden, and close clicks
     * are handed back to the container.
     */
    private fun setupToolbar() {
        navigationBar.updateNavigationIcon(true)
        navigationBar.setCapsuleButtonsVisible(
            false,
            !finAppletContainer.isTransitionCloseButtonHidden
        )
        navigationBar.visibility = View.VISIBLE
        navigationBar.onCloseClickListener = View.OnClickListener {
            finAppletContainer.onNavigationBarCloseButtonClicked()
        }
        // 只针对暗、白配色进行处理
        if (ThemeUtils.getThemeName(activity) == "dark") {
            // 如果是开启了自动适配暗黑模式，则顶部按钮的图片颜色改为白色
            val uiConfig = finAppConfig.uiConfig

            if (
                uiConfig != null
                && uiConfig.isAutoAdaptDarkMode()
                // 自带loadingview的 不处理 直接使用里面设置的图片颜色
                && uiConfig.loadingLayoutCls == null
            ) {
                navigationBar.setButtonStyle("light")
            }
        }
    }

    /**
     * Must run after setContentView in coldStart, since it adds the loading view into
     * appletLayout; the loading page is shown before orientation and ui mode are recorded on the
     * container.
     */
    private fun setupWindow() {
        (activity as BaseActivity).configFloatWindow(appletLayout)

        ActivityHelper.applyWindowDefaults(activity)

        val delegate = activity.delegate
        ThemeUtils.applyNightMode(delegate, finAppConfig.uiConfig)

        setupToolbar()
        showLoadingPage()
        finAppletContainer.updateTaskDescription()

        // Outside float mode the activity is locked to portrait and the container records
        // portrait; in float mode the container takes the orientation from the current
        // configuration.
        if (!finAppConfig.isFloatModel()) {
            activity.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            finAppletContainer.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            val resources = activity.resources
            finAppletContainer.orientation = resources.configuration.orientation
        }

        val resources = activity.resources
        // The whole uiMode value, type bits included, is passed on, with UI_MODE_NIGHT_NO as the
        // fallback when resources or configuration is null.
        val uiMode = resources?.configuration?.uiMode
            ?: Configuration.UI_MODE_NIGHT_NO
        finAppletContainer.setUiMode(uiMode)
    }

    private fun coldStart() {
        val intent = activity.intent
        // Each parse step already finishes the activity on failure, so returning here only stops
        // further setup.
        if (!parseAppConfig(intent)) {
            return
        }
        if (!parseAppInfo(intent)) {
            return
        }

        val appId = finAppInfo.appId
        val message = String.format("Applet [%s] open", appId)
        FinAppTrace.d(TAG, message)
        // Launch events are sent before the layout is inflated, while the base "start" event is
        // posted only after the window is set up.
        reportLaunch()
        FinAppDataSource.AppletConfigStore.init(activity)
        activity.setContentView(R.layout.fin_applet_activity_app_home)

        setupWindow()

        // Reached only when both parses succeed; this is BaseActivityState.start, not the override
        // below, so it does not loop back into coldStart.
        super.start()

        // A parcelable "error" extra means the launch already failed; session check, cookies,
        // receivers and app-info are then skipped, but notifyAppCreate still runs.
        val e = getStartError(intent)
        if (e == null) {
            checkSession(intent)
            AppletCookieStore.getInstance().setAppId(appId)
            registerReceivers()
            AppletEventHelper.setActivity(activity)
            containerController.onAppInfoReady(finAppInfo)
        } else {
            containerController.getAppletStarter().handleError(e, false)
        }

        notifyAppCreate()
    }

    /**
     * Registers this process with the server: pid, task id, activity class name and app fields,
     * with null string fields sent as empty strings.
     */
    private fun notifyAppCreate() {
        val appId = finAppInfo.appId
        val pagePath = finAppletContainer.pagePath
        FinAppTrace.d(TAG, "onAppCreate : $appId, $pagePath")
        activity.invokeAidlServerApi("onAppCreate") { server ->
            val myPid = Process.myPid()
            val taskId = activity.taskId
            val appType = finAppInfo.appType ?: ""
            val appVersion = finAppInfo.appVersion ?: ""
            val md5 = finAppInfo.md5 ?: ""
            val storeName = finAppInfo.finStoreConfig.storeName ?: ""
            val frameworkVersion = finAppInfo.frameworkVersion ?: ""
            server.registerAppletProcess(
                FinAppProcess(
                    myPid,
                    taskId,
                    activity.javaClass.name,
                    appId,
                    appType,
                    appVersion,
                    md5,
                    storeName,
                    frameworkVersion
                )
            )
        }
    }

    /**
     * Compares the intent's session id, empty when absent, with the server's; matching ids do
     * nothing. On a mismatch with the applet bound to the main process, it marks first launch,
     * tells the server the session is invalid and shows a dialog that exits; otherwise it asks the
     * server to restart the applet with the info serialized to JSON.
     */
    private fun checkSession(intent: Intent) {
        val extraSessionId = intent.getStringExtra("sessionId") ?: ""
        activity.invokeAidlServerApi("getSessionId") {
            val sessionId = it.sessionId
            FinAppTrace.d(
                TAG,
                "sessionId:${sessionId},extraSessionId:${extraSessionId}, ${extraSessionId == sessionId}"
            )
            if (sessionId != extraSessionId) {
                if (finAppConfig.isBindAppletWithMainProcess()) {
                    finAppletContainer.isFirstLaunch = true

                    FinAppTrace.d(
                        TAG, "onAppCreate,different sessionId ,kill process"
                    )
                    val appId = finAppInfo.appId
                    it.notifyAppletSessionInvalid(appId)
                    val messageContent: String = finAppConfig.killAppletProcessNotice
                        ?: "APP已被关闭，小程序无法单独使用，请您重新打开APP再使用小程序。"
                    AlertDialog.Builder(activity)
                        .setMessage(messageContent)
                        .setPositiveButton("确定") { _, _ ->
                            it.notifyAppletPause(appId)
                            FinAppProcessPool.finishActivityAndExit(activity)
                        }
                        .setCancelable(false)
                        .show()
                } else {
                    activity.invokeAidlServerApi("restartApplet") {
                        it.restartApplet(gson.toJson(finAppInfo))
                    }
                }
            }
        }
    }

    private fun getStartError(intent: Intent): Error? {
        // Yields null when the extra is absent, which counts as no error.
        return intent.getParcelableExtra("error")
    }

    private fun parseAppConfig(intent: Intent): Boolean {
        // A missing extra makes getStringExtra return null and Gson returns null for null input,
        // so absence and a parse exception both end in the finish path below.
        val config = try {
            gson.fromJson(
                intent.getStringExtra("finAppConfig"),
                FinAppConfig::class.java
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (config == null) {
            Log.e(TAG, "Invalid finAppConfig, start applet failed.")
            activity.finish()
            return false
        }
        // Stored on the container here, so every later finAppConfig read in this class sees this
        // config.
        finAppletContainer.setFinAppConfig(config)
        return true
    }

    private fun parseAppInfo(intent: Intent): Boolean {
        val info = try {
            gson.fromJson(
                intent.getStringExtra("finAppInfo"),
                FinAppInfo::class.java
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (info == null) {
            FinAppTrace.e("Invalid finAppInfo, start applet failed.")
            activity.finish()
            return false
        }

        val appId = info.appId
        // Info that parses but has a null or empty appId is rejected the same way as unparsable
        // info.
        if (appId.isNullOrEmpty()) {
            FinAppTrace.e(TAG, "Invalid appId, start applet failed.")
            activity.finish()
            return false
        }

        finAppletContainer.applyAppInfo(info, false)
        return true
    }

    /**
     * Both receivers require the permission from broadcastPermission, and the null scheduler
     * delivers them on the main thread.
     */
    private fun registerReceivers() {
        val networkConnectivityReceiver =
            finAppletContainer.getNetworkConnectivityReceiver()
        activity.registerReceiver(
            finAppletContainer.getNetworkConnectivityReceiver(),
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), activity.broadcastPermission(), null
        )
        // Every connectivity change is passed to finishWithMessage with the connected flag and
        // network type.
        networkConnectivityReceiver.addListener(object : ConnectivityListener {
            override fun onNetworkChanged(isConnected: Boolean, networkType: String) {
                containerController.finishWithMessage(isConnected, networkType)
            }
        })

        val appId = finAppInfo.appId
        val intentFilter = IntentFilter("ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER")
        // Cookie actions carry the appId as a suffix, so for appId abc the filter matches
        // "ACTION_SERVICE_SUBSCRIBE_COOKIE_SET.abc"; the callback action has no suffix.
        intentFilter.addAction("ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE.${appId}")
        intentFilter.addAction("ACTION_SERVICE_SUBSCRIBE_COOKIE_SET.${appId}")
        activity.registerReceiver(
            finAppletContainer.getSubscribeReceiver(), intentFilter, activity.broadcastPermission(), null
        )
    }

    /**
     * Builds the loading page by reflection from the configured class name or the default page
     * class. The class needs a public constructor taking one Context and must implement
     * IFinAppletLoadingPage, otherwise forName, getConstructor or the cast throws.
     */
    private fun addLoadingPage() {
        val uiConfig = finAppConfig.uiConfig
        val loadingLayoutCls =
            uiConfig?.loadingLayoutCls ?: FinAppletDefaultLoadingPage::class.java.name
        val iFinAppletLoadingPageCls = Class.forName(loadingLayoutCls)

        val constructor =
            iFinAppletLoadingPageCls
                .getConstructor(Context::class.java)
        val instance = constructor.newInstance(activity)
        finAppletContainer.setLoadingPage(instance as IFinAppletLoadingPage)
        val params = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Index 1 makes the full-size loading view the second child, drawn over the first child of
        // appletLayout.
        appletLayout.addView(appletLoadingView, 1, params)
    }

    private fun showLoadingPage() {
        addLoadingPage()
        finAppletContainer.showLoadingLayer()
        appletLoadingView.loadingLayout.visibility = View.VISIBLE
    }

    /**
     * Replaces the base start entirely; the base start is reached only from inside coldStart after
     * parsing has passed.
     */
    override fun start() {
        coldStart()
    }
}
