/*
 * Keeps an in-memory registry, keyed by applet id, of the separate processes that host applets,
 * and drives their lifecycle from the host side. Registering a process makes its applet current,
 * drops any entry that shares its process id and then notifies the AIDL router. Lookups prune
 * entries whose pid is no longer running. A rotating counter hands out one of a fixed set of
 * home-activity class names, and syncFinAppProcesses seeds that counter from the applet processes
 * already alive. The kill paths finish the matching tasks through ActivityManager before killing
 * the processes and dropping their entries.
 */
package com.syvonix.lib.applet.ipc

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.isPidRunning

object FinAppProcessPool {

    /**
     * Rotation counter read by nextIndex and reduced modulo maxProcessCount on each read, so it
     * never needs resetting. syncFinAppProcesses overwrites it with the number of running applet
     * processes.
     */
    @Volatile
    private var index = 0
    /**
     * addFinAppProcess keeps at most one entry per process id. updateFinAppProcess and
     * renameFinAppProcess write by key without that check.
     */
    private val finAppProcessMap = hashMapOf<String, FinAppProcess>()

    private var currentAppId: String? = null

    fun getCurrentAppId(): String? {
        return currentAppId
    }

    fun addFinAppProcess(finAppProcess: FinAppProcess) {
        FinAppTrace.d("FinAppProcessPool", "addFinAppProcess : $finAppProcess")
        currentAppId = finAppProcess.appId
        // A process that is reused for another applet loses its old entry. For example, {A -> pid
        // 100} becomes {B -> pid 100} when B is added with pid 100.
        finAppProcessMap.entries.removeAll {
            it.value.processId == finAppProcess.processId
        }
        finAppProcessMap[finAppProcess.appId] = finAppProcess
        // The router is called only after the map already holds the new entry.
        FinAppAIDLRouter.onFinAppProcessAvailable(finAppProcess)
    }

    /**
     * Only logs; the map and currentAppId are left unchanged.
     */
    fun onFinAppProcessRemoved(finAppProcess: FinAppProcess) {
        FinAppTrace.d("FinAppProcessPool", "removeFinAppProcess : $finAppProcess")
    }

    fun getFinAppProcesses(): List<FinAppProcess> {
        // Returns a new list, so later changes to the map do not show up in it.
        return ArrayList<FinAppProcess>(finAppProcessMap.size).apply {
            finAppProcessMap.forEach {
                add(it.value)
            }
        }
    }

    fun setCurrentAppId(appId: String) {
        currentAppId = appId
        FinAppTrace.d("FinAppProcessPool", "setCurrentAppId : $appId")
    }

    fun removeFinAppProcess(finAppProcess: FinAppProcess) {
        finAppProcessMap.remove(finAppProcess.appId)
    }

    fun updateFinAppProcess(finAppProcess: FinAppProcess) {
        FinAppTrace.d("FinAppProcessPool", "updateFinAppProcess : $finAppProcess")
        finAppProcessMap[finAppProcess.appId] = finAppProcess
    }

    fun killAllFinAppProcesses() {
        // Does nothing at all, and does not even clear the map, when no application is set.
        FinAppClient.application?.apply {
            val taskIds = arrayListOf<Int>().apply {
                finAppProcessMap.forEach {
                    add(it.value.taskId)
                }
            }
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // The AppTask API exists only from Lollipop on; below that only the processes are
            // killed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    val appTasks = am.appTasks
                    val list = arrayListOf<ActivityManager.AppTask>()
                    appTasks.forEach {
                        // Each taskInfo read has its own try, so one failing task is skipped
                        // without aborting the loop. Matches are collected first and finished
                        // afterwards.
                        val has = try {
                            taskIds.contains(it.taskInfo.id)
                        } catch (e: Exception) {
                            Log.e("FinAppProcessPool", "killAllFinAppProcesses", e)
                            false
                        }

                        if (has) {
                            list.add(it)
                        }
                    }
                    list.forEach {
                        it.finishAndRemoveTask()
                    }
                } catch (e: Exception) {
                    Log.e("FinAppProcessPool", "killAllFinAppProcesses", e)
                }
            }
            // Kills every running process whose name passes isFinAppProcessName, including
            // processes that have no entry in the map.
            val processes = am.runningAppProcesses
            processes?.also { infos ->
                val list = arrayListOf<ActivityManager.RunningAppProcessInfo>()
                infos.forEach {
                    if (FinAppProcess.isFinAppProcessName(it.processName)) {
                        list.add(it)
                    }
                }
                list.forEach {
                    Process.killProcess(it.pid)
                }
            }
            finAppProcessMap.clear()
        }
    }

    fun getFinAppProcess(appId: String): FinAppProcess? {
        FinAppTrace.d("FinAppProcessPool", "getFinAppProcess appId :$appId, $finAppProcessMap")
        val process = finAppProcessMap[appId]
        // A registered pid that is no longer running is removed here and null is returned. If the
        // application is null, null is returned and the entry is kept.
        process?.also {
            FinAppClient.application?.also {
                if (isPidRunning(it, process.processId)) {
                    return process
                } else {
                    FinAppTrace.d("FinAppProcessPool", "getFinAppProcess :$process is not exist")
                    finAppProcessMap.remove(appId)
                }
            }
        }
        return null
    }

    fun getAppTaskByActivityName(
        context: Context,
        activityName: String
    ): ActivityManager.AppTask? {
        FinAppTrace.d("FinAppProcessPool", "getAppTaskByActivityName activityName :$activityName, $finAppProcessMap")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null
        } else {
            // Matches by substring and takes the first hit in the map's iteration order. It
            // returns null when no entry matches.
            val finAppProcess =
                finAppProcessMap.entries.find { it.value.activityName.contains(activityName) }?.value
                ?: return null
            try {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Returns the live task whose id equals the recorded taskId. Any exception from
                // the task query ends in null.
                am.appTasks.find { it.taskInfo.id == finAppProcess.taskId }?.also {
                    return it
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }

    fun getHomeActivityName(maxProcessCount: Int): String {
        // maxProcessCount must be positive, because zero makes the modulo in nextIndex throw
        // ArithmeticException. For example, with max 3 and counter 4 this returns the name ending
        // in "$AppHome1" and leaves the counter at 5.
        return resolveActivityName(nextIndex(maxProcessCount), maxProcessCount)
    }

    fun resolveActivityName(index: Int, maxProcessCount: Int): String {
        // Builds a nested-class name on FinAppHomeActivity. An index at or beyond the limit falls
        // back to the next rotated index instead.
        return if (index < maxProcessCount) {
            "${FinAppHomeActivity::class.java.name}\$AppHome$index"
        } else {
            getHomeActivityName(maxProcessCount)
        }
    }

    fun syncFinAppProcesses(application: Application) {
        val am = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // First finishes any task whose id is -1, with the same per-task try as in
        // killAllFinAppProcesses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val appTasks = am.appTasks
                val list = arrayListOf<ActivityManager.AppTask>()
                appTasks.forEach {
                    val has = try {
                        it.taskInfo.id == -1
                    } catch (e: Exception) {
                        Log.e("FinAppProcessPool", "syncFinAppProcesses", e)
                        false
                    }

                    if (has) {
                        list.add(it)
                    }
                }
                list.forEach {
                    it.finishAndRemoveTask()
                }
            } catch (e: Exception) {
                Log.e("FinAppProcessPool", "syncFinAppProcesses", e)
            }
        }
        val runningAppProcesses = am.runningAppProcesses
        runningAppProcesses?.also { infos ->
            val infoList = arrayListOf<ActivityManager.RunningAppProcessInfo>()
            infos.forEach {
                if (FinAppProcess.isFinAppProcessName(it.processName)) {
                    infoList.add(it)
                }
            }
            // Rotation resumes after the processes already alive; with 2 running, the next name
            // uses index 2, wrapped by maxProcessCount.
            index = infoList.size
        }
    }

    private fun nextIndex(maxProcessCount: Int): Int {
        // Returns the value from before the increment.
        val idx = index % maxProcessCount
        index++
        return idx
    }

    fun killFinAppProcess(appId: String) {
        // Going through getFinAppProcess means a dead pid is only pruned, and no task is finished
        // or process killed for it.
        val finAppProcess: FinAppProcess? = getFinAppProcess(appId)
        finAppProcess?.also {
            FinAppClient.application?.apply {
                val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        val appTasks = am.appTasks
                        // Finishes only the task whose id matches the recorded taskId, then kills
                        // the pid and removes the entry, even if the task search failed.
                        appTasks.find {
                            try {
                                finAppProcess.taskId == it.taskInfo.id
                            } catch (e: Exception) {
                                Log.e("FinAppProcessPool", "killFinAppProcess", e)
                                false
                            }
                        }?.finishAndRemoveTask()
                    } catch (e: Exception) {
                        Log.e("FinAppProcessPool", "killFinAppProcess", e)
                    }
                }
                Process.killProcess(finAppProcess.processId)
                finAppProcessMap.remove(finAppProcess.appId)
            }
        }
    }

    /**
     * Starts the applet's process ahead of use; the applet side reads isAsyncPreLoad from the info
     * it is given. An applet whose process is already running is left alone.
     */
    fun buildPreLoadProcess(context: Context, finAppInfo: FinAppInfo) {
        if (getFinAppProcess(finAppInfo.appId) != null) {
            return
        }
        FinAppAIDLRouter.launchAppletProcess(context, finAppInfo)
    }

    fun finishActivityAndExit(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.finishAndRemoveTask()
        }
        // The task is finished first, and the call that kills this process is posted to the main
        // looper 100 ms later.
        Handler(Looper.getMainLooper()).postDelayed(ProcessKiller, 100L)
    }

    fun renameFinAppProcess(appId: String, newAppId: String) {
        // Blank ids and an unchanged id are ignored, and an appId with no entry is a no-op.
        if (appId.isBlank()) {
            return
        }

        if (newAppId.isBlank()) {
            return
        }

        if (newAppId == appId) {
            return
        }

        val process = finAppProcessMap[appId]
        // Builds a new FinAppProcess that keeps every field except the id. currentAppId is not
        // updated.
        process?.also { p ->
            val copy = FinAppProcess(
                p.processId,
                p.taskId,
                p.activityName,
                newAppId,
                p.appType,
                p.appVersion,
                p.appMd5,
                p.finStoreName,
                p.frameworkVersion,
            )
            // Inserts before removing, and replaces any entry that already exists under newAppId.
            finAppProcessMap[newAppId] = copy
            finAppProcessMap.remove(appId)
        }
    }

    /**
     * A single shared Runnable that kills the process it runs in.
     */
    private object ProcessKiller : Runnable {
        override fun run() {
            Process.killProcess(Process.myPid())
        }
    }
}
