/*
 * Handles the result of unzipping a local applet. On cancel or failure it deletes the temporary
 * extraction folder and reports the unzip-failed message. On success it copies the applet into the
 * archive directory, either as one <appId>.zip or as each listed package file, and then launches
 * it.
 */
package com.syvonix.lib.applet.client

import android.util.Log
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.TaskCallback
import com.syvonix.uniplugins_mopsdk.R
import java.io.File

class StartLocalAppletUnzipCallback(
    private val unzip: StartLocalAppletUnzip,
    private val archivePath: String,
    private val appDir: String,
    private val appletFile: File
) : TaskCallback{
    fun onCancelled() {
        FileUtil.deleteRecursively(appDir)
        unzip.onFailure.invoke(R.string.fin_applet_unzip_failed)
    }

    override fun onFailure(info: String?) {
        FileUtil.deleteRecursively(appDir)
        unzip.onFailure.invoke(R.string.fin_applet_unzip_failed)
    }

    fun onProgress(progress: Int) {

    }

    override fun onStarted() {

    }

    override fun onSuccess() {
        Log.d("FinAppManager", "unzip success")
        val packages = unzip.appInfo.packages
        if (packages == null || packages.isEmpty()) {
            // With no package list, the original archive itself is the app: it is copied to
            // app.zip in the temp folder, then into the archive directory as <appId>.zip.
            val appArchiveFileName = "${archivePath}/${unzip.appId}.zip"
            val targetAppletFile = File(appDir, "app.zip")
            FileUtil.copyFile(appletFile.absolutePath, targetAppletFile.absolutePath)
            // The copy is skipped only when the archived file already exists and appletUseCache is
            // true.
            if (!File(appArchiveFileName).exists() || !unzip.appletUseCache) {
                Log.d("FinAppManager", "copy ${targetAppletFile.absolutePath}")
                FileUtil.copyFile(targetAppletFile.absolutePath, appArchiveFileName)
            }
            FileUtil.deleteRecursively(appDir)
            // The launch uses this archived zip, which stays after the temp folder is deleted.
            unzip.appInfo.appPath = appArchiveFileName
            unzip.launchApplet.invoke()
        } else {
            // Each package is copied from the extracted folder by its filename, with the same
            // cache rule as the single-zip case.
            packages.forEach {
                val targetAppletFileName = archivePath + "/" + it.filename
                if (!File(targetAppletFileName).exists() || !unzip.appletUseCache) {
                    Log.d("FinAppManager", "copy $appDir/${it.filename}")
                    FileUtil.copyFile("$appDir/${it.filename}", targetAppletFileName)
                }
            }

            unzip.launchApplet.invoke()
        }
    }
}
