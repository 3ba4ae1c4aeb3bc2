/*
 * Finds the name of the running process and checks pids against the app's running process list. On
 * API 28 and later both name lookups return Application.getProcessName(). Below that,
 * getCurrentProcessName scans ActivityManager.runningAppProcesses for its own pid, while
 * getProcessNameSafe reads the name by reflection through the application's LoadedApk and
 * ActivityThread. isMainProcess compares the result with the package name, which is the name of
 * the default process.
 */
package com.syvonix.lib.applet.utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * 获取当前的进程名
 *
 * @param context Context
 * @return 进程名
 */
fun getCurrentProcessName(context: Context): String? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Application.getProcessName()
    } else getProcessNameByPid(context, android.os.Process.myPid())
}

/**
 * Any exception in the reflective chain is caught and printed, and the function then returns the
 * empty string it started with.
 */
private fun getProcessNameByReflection(context: Context): String {
    var processName = ""
    // 通过反射读取 LoadedApk 中 ActivityThread 的进程名，失败时返回空字符串
    try {
        // The Application's mLoadedApk field is the starting point.
        val application = context.applicationContext as Application
        val loadedApkField: Field  = application.javaClass.getField("mLoadedApk")
        loadedApkField.isAccessible = true
        val loadedApk: Any = loadedApkField.get(application)
        val activityThreadField: Field = loadedApk.javaClass.getDeclaredField("mActivityThread")
        activityThreadField.isAccessible = true
        val activityThread: Any = activityThreadField.get(loadedApk)
        val getProcessName: Method  = activityThread.javaClass.getDeclaredMethod("getProcessName")
        getProcessName.isAccessible = true
        processName = getProcessName.invoke(activityThread) as String
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return processName
}

fun getProcessNameSafe(context: Context): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Application.getProcessName()
    } else getProcessNameByReflection(context)

/**
 * Below API 28 a null name (own pid not found) never equals the package name, so this then returns
 * false.
 */
fun isMainProcess(context: Context): Boolean {
    return getCurrentProcessName(context) == context.packageName
}

/**
 * 获取指定id的进程名
 *
 * @param context Context
 * @param id      进程号
 * @return 进程名
 */
fun getProcessNameByPid(context: Context, id: Int): String? {
    // Returns the first entry whose pid matches, or null if the service cast fails, the list is
    // null, or no entry matches.
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    val processInfoList = am?.runningAppProcesses
    processInfoList?.forEach {
        if (it.pid == id) {
            return it.processName
        }
    }
    return null
}

fun isPidRunning(context: Context, pid: Int): Boolean {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    // A missing service or a null process list counts as not running.
    return am?.runningAppProcesses?.any { it.pid == pid } ?: false
}
