/*
 * Merges duplicate unzip requests: tasks are grouped in unZipTasks by their toString key, only the
 * first task of a group is executed, and later equal requests wait in the list so they receive the
 * same outcome.
 */
package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.client.FinAppTrace
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Shared by UnZipManager and UnZipTask; a key is dropped once its task reports success or failure.
 */
internal val unZipTasks by lazy { ConcurrentHashMap<String, CopyOnWriteArrayList<UnZipTask>>() }

object UnZipManager {

fun unzip(zipFilePath: String?, destinationPath: String?, pswd: String? = null, renameFiles: Map<String, String>? = null, taskCallback: TaskCallback? = null) {
    val unZipTask = UnZipTask(zipFilePath, destinationPath, pswd, renameFiles, taskCallback)
    unzipTask(unZipTask)
}

fun unzipTask(unZipTask: UnZipTask) {
    FinAppTrace.d("ZipUtil", "unzipFile ${unZipTasks.size}")
    val key = unZipTask.toString()
    var list: CopyOnWriteArrayList<UnZipTask>? = unZipTasks[key]
    if (list == null) {
        FinAppTrace.d("ZipUtil", "unzipFile list == null")
        list = CopyOnWriteArrayList()
        unZipTasks[key] = list
    }
    if (list.contains(unZipTask)) {
        FinAppTrace.d("ZipUtil", "unzipFile contains $unZipTask, ${unZipTasks.size}, ${list.size}")
        list.add(unZipTask)
    } else {
        FinAppTrace.d("ZipUtil", "unzipFile not contains $unZipTask, ${unZipTasks.size}, ${list.size}")

        list.add(unZipTask)
        // Runs on the calling thread, so this call returns only after extraction and the callbacks
        // have finished.
        unZipTask.execute()
    }

}
}
