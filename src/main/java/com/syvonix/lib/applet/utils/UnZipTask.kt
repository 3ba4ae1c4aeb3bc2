/*
 * Extracts a zip4j archive into a folder and reports the outcome to every queued request with the
 * same settings. execute checks the paths, calls notifyStarted for this task's own callback only,
 * then extracts the renamed entries and the whole archive. notifySuccess and notifyFailure look up
 * the shared list by the toString key, call each queued task's callback and remove the key, so a
 * later equal request starts fresh.
 */
package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.client.FinAppTrace
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import com.syvonix.lib.applet.util.extension.copyForEachSafety
import java.io.File

class UnZipTask(
    private val zipFilePath: String?,
    private val destinationPath: String?,
    private val password: String?,
    private val renameFiles: Map<String, String>?,
    private val callback: TaskCallback?
) {

    private fun notifyStarted() {
        FinAppTrace.d("ZipUtil", "onStarted $this ${unZipTasks.size}")
        try {
            callback?.onStarted()
        } catch (e: Exception) {
            e.printStackTrace()
            // A throwing onStarted is reported as a failure to all queued callbacks, and the key
            // is removed.
            notifyFailure(e.localizedMessage)
        }
    }

    private fun notifySuccess() {
        FinAppTrace.d("ZipUtil", "onSuccess $this ${unZipTasks.size}")
        val key = toString()
        val list = unZipTasks[key]
        // The onError lambda only logs what it receives.
        list?.copyForEachSafety(
            action = {
                it.callback?.onSuccess()
            },
            onError = {
                FinAppTrace.e("ZipUtil", "onSuccess copyForEachSafety onError $it")
            }
        )
        unZipTasks.remove(key)
    }

    private fun notifyFailure(msg: String?) {
        FinAppTrace.d("ZipUtil", "onFailure $this ${unZipTasks.size}")
        val key = toString()
        val list = unZipTasks[key]
        list?.copyForEachSafety(
            action = {
                it.callback?.onFailure(msg)
            },
            onError = {
                FinAppTrace.e("ZipUtil", "onFailure copyForEachSafety onError $it")
            }
        )
        unZipTasks.remove(key)
    }

    fun execute() {
        // Validation failures are reported before onStarted, so queued callbacks can get onFailure
        // without a prior onStarted.
        if (zipFilePath.isNullOrBlank()) {
            notifyFailure("Zip file path is $zipFilePath")
            return
        }
        if (destinationPath.isNullOrBlank()) {
            notifyFailure("Destination path is $destinationPath")
            return
        }
        val file = File(zipFilePath)
        if (!file.exists()) {
            notifyFailure("Zip file does not exist")
            return
        }
        notifyStarted()
        try {
            val zipFile = ZipFile(zipFilePath)
            // The password is applied only to encrypted archives and only when one was given.
            if (zipFile.isEncrypted && password != null) {
                FinAppTrace.d("ZipUtil", "unzipFile isEncrypted")
                //如果设置了密码
                zipFile.setPassword(password.toCharArray())
            }

            // Each map entry extracts the named archive entry under the new name; extractAll below
            // then extracts every entry under its own name as well.
            renameFiles?.forEach { entry ->
                // 如果需要重命名，默认是单独的文件的重命名
                zipFile.extractFile(entry.key, destinationPath, entry.value)
            }
            //解压缩所有文件
            zipFile.extractAll(destinationPath)
            notifySuccess()
        } catch (e: ZipException) {
            e.printStackTrace()
            notifyFailure(e.localizedMessage)
        }
    }

    /**
     * Compares the four extraction settings but not the callback, so requests that differ only in
     * their callback count as duplicates in UnZipManager.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null) {
            return false
        }
        if (other !is UnZipTask) {
            return false
        }

        if (
            zipFilePath == other.zipFilePath &&
            destinationPath == other.destinationPath &&
            password == other.password &&
            renameFiles == other.renameFiles
        ) {
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = zipFilePath?.hashCode() ?: 0
        result = 31 * result + (destinationPath?.hashCode() ?: 0)
        result = 31 * result + (password?.hashCode() ?: 0)
        result = 31 * result + (renameFiles?.hashCode() ?: 0)
        result = 31 * result + (callback?.hashCode() ?: 0)
        return result
    }

    /**
     * Serves as the unZipTasks key; like equals, it covers the settings but not the callback.
     */
    override fun toString(): String {
        return "UnZipTask(zipFilePath=$zipFilePath, destinationPath=$destinationPath," +
                " password=$password, renameFiles=$renameFiles)"
    }
}
