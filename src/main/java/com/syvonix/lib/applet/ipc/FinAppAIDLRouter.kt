/*
 * Routes applet launches and calls between the host process and applet processes. It binds to an
 * AIDL service in the same package and sends calls through invokeAidlServiceMethod. A call runs at
 * once only while the service is bound and no earlier call is waiting; otherwise it is queued, and
 * runPendingActions drains the queue in order when onServiceConnected fires. Actions that need a
 * specific applet's process are queued per appId and run when onFinAppProcessAvailable reports
 * that process. Launching builds a FinAppInfo, then launchAppletProcess either reuses the applet's
 * live process or starts its activity in a cleared task. initialize must run first, because
 * nothing else starts the binding.
 */
package com.syvonix.lib.applet.ipc

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.syvonix.lib.applet.anim.activityTransitionAnim
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.ipc.ApiCallback.ApiCallbackStub
import com.syvonix.lib.applet.ipc.BitmapCallback2.BitmapCallbackStub
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.util.extension.addFlagIf
import com.syvonix.lib.applet.util.extension.launch
import com.syvonix.lib.applet.util.extension.orDefault
import com.syvonix.lib.applet.util.extension.overridePendingTransition
import com.syvonix.lib.applet.util.extension.prepare
import com.syvonix.lib.applet.core.grayversion.GrayConfigRegistry
import com.syvonix.lib.applet.utils.ScheduleUtil
import com.syvonix.lib.applet.utils.getProcessNameByPid
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap

/**
 * Being an object, the queues and binding state are shared by every caller in the host process.
 */
internal object FinAppAIDLRouter {

    private const val TAG = "FinAppAIDLRouter"

    private val gSon by lazy { Gson() }
    /**
     * Keyed by appId; each list holds actions waiting for that applet's process and is removed
     * whole once the process becomes available.
     */
    private val pendingFinAppActions by lazy { ConcurrentHashMap<String, MutableList<(FinAppProcess) -> Unit>>() }
    /**
     * Calls waiting for the bound service, kept in insertion order so they run in the order they
     * were requested.
     */
    private val pendingFinAppAidlServiceMethods by lazy { ArrayList<() -> Unit>() }
    private var aidlService: FinAppAIDLService? = null
    /**
     * Cleared on disconnect while aidlService keeps its last reference, so new calls are queued
     * rather than sent after a disconnect.
     */
    private var serviceBound = false
    private val serviceConnection: ServiceConnection =
        object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                serviceBound = true
                FinAppTrace.d(TAG, "onServiceConnected")
                // The safe cast leaves aidlService null if the binder is another type; queued
                // lambdas then still run, but their aidlService?. calls do nothing.
                aidlService = (service as? AppletIpcStub)?.service
                // Drained after aidlService is set, so each queued lambda sees the new service.
                runPendingActions()
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                serviceBound = false
                FinAppTrace.d(TAG, "onServiceDisconnected")
            }
        }

    private fun initProcesses(application: Application) {
        FinAppProcessPool.syncFinAppProcesses(application)
        // Sent through the queue, so if the service is not connected yet the wake call waits and
        // runs once it connects.
        invokeAidlServiceMethod("syncFinAppProcesses") { aidlService?.wakeAll() }
    }

    /**
     * Its Boolean result is treated by launchAppletProcess as whether the process is still
     * loading; with no service or no binding it reports false, so a launch goes ahead.
     */
    private fun isProcessLoading(process: FinAppProcess): Boolean {
        val aidlService = aidlService ?: return false
        if (!serviceBound) return false
        return aidlService.runRemoteCallbacks(process)
    }

    private fun bindAidlService(application: Application) {
        val packageName = application.packageName
        // The action is the package name plus a fixed suffix, e.g. package com.example.host gives
        // com.example.host.action.APP_AIDL_SERVER; setPackage keeps resolution inside this app.
        val intent =
            Intent()
                .setPackage(packageName)
                .setAction(packageName + ".action.APP_AIDL_SERVER")
        // BIND_AUTO_CREATE starts the service if it is not already running.
        application.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    fun initialize(application: Application) {
        // Binding starts before initProcesses, so the wake call queued there is flushed once the
        // connection comes up.
        bindAidlService(application)
        initProcesses(application)
    }

    fun launchApplet(context: Context,
                     appId: String,
                     appType: String,
                     sequence: Int?,
                     startParams: FinAppInfo.StartParams?,
                     fromAppId: String?,
                     cryptInfo: String?,
                     fromManager: Boolean,
                     finStoreConfig: FinStoreConfig,
                     startTime: Long) {
        val finAppInfo = FinAppInfo().apply {
            this.appId = appId
            // A null sequence becomes -1.
            this.sequence = sequence.orDefault(-1)
            this.appType = appType
            this.startParams = startParams
            this.cryptInfo = cryptInfo
            this.fromAppId = fromAppId
            this.finStoreConfig = finStoreConfig
            // Only this launch path looks up gray version configs by appId; the decrypted launch
            // paths leave them unset.
            grayAppletVersionConfigs = GrayConfigRegistry.GrayConfigs.getGrayAppletVersionConfigs(appId)
            this.startTime = startTime
            this.isFromManager = fromManager
        }
        launchAppletProcess(context, finAppInfo)
    }

    fun launchAppletInfo(context: Context, finAppInfo: FinAppInfo) =
        launchAppletProcess(context, finAppInfo)

    /**
     * Copies the applet identity, start parameters and sign from the decrypted info, adds the
     * caller's values, then launches like any other entry point.
     */
    fun launchDecryptedApplet(
        context: Context,
        startAppletDecryptInfo: StartAppletDecryptInfo,
        fromAppId: String?,
        finStoreConfig: FinStoreConfig,
        startTime: Long,
    ) {
        val finAppInfo = FinAppInfo().apply {
            appId = startAppletDecryptInfo.appId
            codeId = startAppletDecryptInfo.codeId
            sequence = startAppletDecryptInfo.sequence.orDefault(-1)
            appType = startAppletDecryptInfo.type
            startParams = startAppletDecryptInfo.getStartParams()
            // The decrypted info's mopQrCodeSign is carried as the FinAppInfo's cryptInfo.
            cryptInfo = startAppletDecryptInfo.mopQrCodeSign
            isFromManager = startAppletDecryptInfo.isFromManager
            this@apply.fromAppId = fromAppId
            this@apply.finStoreConfig = finStoreConfig
            this@apply.startTime = startTime
        }
        launchAppletProcess(context, finAppInfo)
    }

    /**
     * Builds the same FinAppInfo as launchDecryptedApplet and launches it the same way.
     */
    fun startDecryptedApplet(
        context: Context,
        startAppletDecryptInfo: StartAppletDecryptInfo,
        fromAppId: String?,
        finStoreConfig: FinStoreConfig,
        startTime: Long,
    ) {
        val finAppInfo = FinAppInfo().apply {
            appId = startAppletDecryptInfo.appId
            codeId = startAppletDecryptInfo.codeId
            sequence = startAppletDecryptInfo.sequence.orDefault(-1)
            appType = startAppletDecryptInfo.type
            startParams = startAppletDecryptInfo.getStartParams()
            cryptInfo = startAppletDecryptInfo.mopQrCodeSign
            isFromManager = startAppletDecryptInfo.isFromManager
            this@apply.fromAppId = fromAppId
            this@apply.finStoreConfig = finStoreConfig
            this@apply.startTime = startTime
        }
        launchAppletProcess(context, finAppInfo)
    }

    /**
     * Builds the same FinAppInfo as launchDecryptedApplet and launches it the same way.
     */
    fun openDecryptedApplet(
        context: Context,
        startAppletDecryptInfo: StartAppletDecryptInfo,
        fromAppId: String?,
        finStoreConfig: FinStoreConfig,
        startTime: Long,
    ) {
        val finAppInfo = FinAppInfo().apply {
            appId = startAppletDecryptInfo.appId
            codeId = startAppletDecryptInfo.codeId
            sequence = startAppletDecryptInfo.sequence.orDefault(-1)
            appType = startAppletDecryptInfo.type
            startParams = startAppletDecryptInfo.getStartParams()
            cryptInfo = startAppletDecryptInfo.mopQrCodeSign
            isFromManager = startAppletDecryptInfo.isFromManager
            this@apply.fromAppId = fromAppId
            this@apply.finStoreConfig = finStoreConfig
            this@apply.startTime = startTime
        }
        launchAppletProcess(context, finAppInfo)
    }

    /**
     * The pool calls this when an applet process reports in, releasing the actions queued for its
     * appId.
     */
    fun onFinAppProcessAvailable(finAppProcess: FinAppProcess) {
        FinAppTrace.d(TAG, "onFinAppProcessAvailable $finAppProcess")
        runPendingFinAppActions(finAppProcess)
    }

    /**
     * Synchronized on the object so two reports for the same appId cannot both run its queued
     * actions.
     */
    @Synchronized
    private fun runPendingFinAppActions(finAppProcess: FinAppProcess) {
        val appId = finAppProcess.appId
        val functions = pendingFinAppActions[appId]
        if (functions == null || functions.isEmpty()) {
            return
        }
        // The list is copied and its entry removed before running, so an action that queues more
        // work for this appId finds no list and runs at once.
        val actions = functions.toList()
        pendingFinAppActions.remove(appId)
        actions.forEach {
            it(finAppProcess)
        }
    }

    /**
     * If the applet's process is not up yet, the navigate-back request waits in
     * pendingFinAppActions until it is.
     */
    fun navigateBackApp(appId: String, activityName: String?) {
        process(appId) { process ->
            dispatchNavigateBack(process, activityName)
        }
    }

    fun closeApplet(finAppProcess: FinAppProcess) {
        // The service is told the process is gone; like every call here, this waits in the queue
        // when the service is not bound.
        invokeAidlServiceMethod("closeApplet") { aidlService?.notifyProcessGone(finAppProcess) }
    }

    /**
     * Each of these service calls passes its callback stub straight through; the stub only hears
     * back once the queued lambda has actually run.
     */
    fun callInAppletProcess(finAppProcess: FinAppProcess, name: String, data: String?, callback: ApiCallbackStub?) {
        invokeAidlServiceMethod("callInAppletProcess") {
            aidlService?.sendApi(finAppProcess, name, data, callback)
        }
    }

    fun getCurrentWebViewUrl(finAppProcess: FinAppProcess, apiCallback: ApiCallbackStub) {
        invokeAidlServiceMethod("getCurrentWebViewURL") {
            aidlService?.requestApi(finAppProcess, apiCallback)
        }
    }

    fun subscribeServiceCallback(finAppProcess: FinAppProcess, event: String?, data: String?, seq: Int, apiCallback: ApiCallbackStub) {
        invokeAidlServiceMethod("serviceSubscribeCallbackHandler") {
            aidlService?.invokeApi(finAppProcess, event, data, seq, apiCallback)
        }
    }

    fun capturePicture(finAppProcess: FinAppProcess, bitmapCallback: BitmapCallbackStub) {
        invokeAidlServiceMethod("capturePicture") {
            aidlService?.requestBitmap(finAppProcess, bitmapCallback)
        }
    }

    fun subscribeWebCallback(finAppProcess: FinAppProcess, event: String?, data: String?, seq: Int, apiCallback: ApiCallbackStub) {
        invokeAidlServiceMethod("webSubscribeCallbackHandler") {
            aidlService?.subscribeWebCallback(finAppProcess, event, data, seq, apiCallback)
        }
    }

    /**
     * Process teardown is handed to FinAppProcessPool; no queued actions for the appId are dropped
     * here.
     */
    fun releaseProcess(appId: String) {
        FinAppProcessPool.killFinAppProcess(appId)
    }

    fun releaseAllProcesses() {
        FinAppProcessPool.killAllFinAppProcesses()
    }

    /**
     * Decides between starting a fresh applet task and reusing the applet's running process.
     */
    fun launchAppletProcess(context: Context, appInfo: FinAppInfo, error: Error? = null) {
        val appId = appInfo.appId
        // The !! throws if FinAppClient.finAppConfig is unset; despite the name, this holds the
        // configured maximum of running applets, which the pool uses to choose activity names.
        val currentProcessCount = FinAppClient.finAppConfig!!.maxRunningApplet

        var targetActivityName: String
        val process = FinAppProcessPool.getFinAppProcess(appId)
        // A missing or empty name for the recorded pid means the process record is stale.
        val appProcessName = process?.let { getProcessNameByPid(context, it.processId) }
        if (process == null || appProcessName.isNullOrEmpty()) {
            // With no live process the home activity is used, its old task is finished, and the
            // activity starts with CLEAR_TASK.
            targetActivityName = FinAppProcessPool.getHomeActivityName(currentProcessCount)
            finishAppTask(context, targetActivityName)
            startAppletActivity(context, targetActivityName, appInfo, false, error)
        } else {
            val isLoading = isProcessLoading(process)
            // The time since the process's timestamp is only logged and does not affect the
            // decision.
            val lastLaunchTime = SystemClock.elapsedRealtime() - process.timestamp
            FinAppTrace.e(TAG, "last launch time:$lastLaunchTime,isLoading:$isLoading")
            // While the existing process is loading, the launch is dropped and nothing is started.
            if (isLoading) {
                return
            }
            // The last character of the process name is the process index.
            val index = appProcessName[appProcessName.length - 1].toString().toInt()
            targetActivityName = FinAppProcessPool.resolveActivityName(index, currentProcessCount)

            // Release applets and local applet info reuse the running process without clearing its
            // task; any other type finishes the task and relaunches fresh.
            if (appInfo.appType == "release" || FinAppDataSource.isLocalAppletInfo(appInfo)) {
                startAppletActivity(context, targetActivityName, appInfo, true, error)
            } else {
                finishAppTask(context, targetActivityName)
                // Posting 50 ms later on the main looper makes the pool removal and restart run
                // after the current main-thread work and the task finish.
                Handler(Looper.getMainLooper()).postDelayed({
                    FinAppProcessPool.removeFinAppProcess(process)
                    startAppletActivity(context, targetActivityName, appInfo, false, error)
                }, 50)
            }
        }
    }

    private fun startAppletActivity(context: Context, activityName: String, finAppInfo: FinAppInfo, inProcess: Boolean, error: Error?) {
        // Set before serialization so the launch time is included in the JSON extra.
        finAppInfo.launchTime = System.currentTimeMillis()
        // The config and app info travel as Gson JSON strings; the applet activity receives them
        // as text, not objects.
        val intent = Intent().setClassName(context, activityName)
            .putExtra("finAppConfig", gSon.toJson(FinAppClient.finAppConfig))
            .putExtra("finAppInfo", gSon.toJson(finAppInfo))
            .putExtra("sessionId", FinAppClient.sessionId)
            .putExtra("error", error)
        // CLEAR_TASK is added only when not reusing a process, so a fresh launch replaces whatever
        // that activity's task held.
        intent.prepare().addFlagIf(Intent.FLAG_ACTIVITY_CLEAR_TASK) { !inProcess }.launch(context)
        context.overridePendingTransition(activityTransitionAnim.enterAnim, activityTransitionAnim.exitAnim)
    }

    private fun finishAppTask(context: Context, activityName: String) {
        // AppTask.finishAndRemoveTask needs API 21; on older devices no task is finished.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        FinAppProcessPool.getAppTaskByActivityName(context, activityName)?.let {
            it.finishAndRemoveTask()
            FinAppTrace.e(TAG, "finishAndRemoveTask:$it")
        }
    }

    private fun process(appId: String, function: (FinAppProcess) -> Unit) {
        checkFinAppProcessAndRunAction(appId, function)
    }

    /**
     * Runs the action now if the process exists; otherwise polls the pool through ScheduleUtil,
     * posting to the main thread.
     */
    fun checkProcessAndRunForSdkApi(appId: String, action: (FinAppProcess) -> Unit, noFinAppProcess: () -> Unit) {
        // A var so the polling lambda can record the process once found.
        var process: FinAppProcess? = FinAppProcessPool.getFinAppProcess(appId)
        FinAppTrace.d(TAG, "checkFinAppProcessAndRunActionForSdkApi process is $process")
        if (process == null) {
            // Poll for the process; give up with noFinAppProcess if it never shows up.
            ScheduleUtil.scheduleRepeating(
                { _, executor ->
                    process = FinAppProcessPool.getFinAppProcess(appId)
                    FinAppTrace.d(TAG, "checkFinAppProcessAndRunActionForSdkApi the process is $process")
                    if (process != null) {
                        // The executor is shut down before the action runs, so the action is
                        // invoked only once.
                        executor.shutdown()
                        action(process!!)
                    }
                },
                { if (process == null) noFinAppProcess() },
                100L,
                0L,
                100L,
                postToMain = true,
            )
        } else
            action(process!!)
    }

    /**
     * Sent through the AIDL queue once the applet's process is known.
     */
    private fun dispatchNavigateBack(finAppProcess: FinAppProcess, activityName: String?) {
        invokeAidlServiceMethod("onNavigateBackApp") {
            aidlService?.notifyProcessName(finAppProcess, activityName)
        }
    }

    /**
     * Snapshot and clear before running, so calls made while draining see an empty queue and run
     * directly, keeping order.
     */
    @Synchronized
    private fun runPendingActions() {
        val actions = pendingFinAppAidlServiceMethods.toList()
        pendingFinAppAidlServiceMethods.clear()
        actions.forEach {
            it()
        }
    }

    // Calls are queued until the service is bound and earlier queued calls have run.
    private fun invokeAidlServiceMethod(methodName: String, function: () -> Unit) {
        // Even when bound, a call waits behind a nonempty queue; that queue is drained only by
        // runPendingActions, which onServiceConnected calls.
        FinAppTrace.d(TAG, "invokeFinAppAidlServiceMethod $methodName, $serviceBound")
        if (serviceBound)
            if (pendingFinAppAidlServiceMethods.isEmpty())
                function()
            else
                pendingFinAppAidlServiceMethods.add(function)
        else
            pendingFinAppAidlServiceMethods.add(function)
    }

    /**
     * If the process is missing, the action starts or extends that appId's list; if present, it
     * runs now only when nothing is already waiting, otherwise it queues behind earlier actions to
     * keep their order.
     */
    private fun checkFinAppProcessAndRunAction(appId: String, function: (FinAppProcess) -> Unit) {
        val process = FinAppProcessPool.getFinAppProcess(appId)
        FinAppTrace.d(TAG, "checkFinAppProcessAndRunAction process is $process")
        val functions = pendingFinAppActions[appId]
        if (process == null) {
            if (functions == null) {
                pendingFinAppActions[appId] = mutableListOf(function)
            } else {
                functions.add(function)
            }
        } else {
            if (functions == null || functions.isEmpty()) {
                function(process)
            } else {
                functions.add(function)
            }
        }
    }
}
