/*
 * Extracts a local applet archive into a temporary cache folder, after making sure this app's
 * archive directory exists. StartLocalAppletUnzipCallback receives this object and later reaches
 * the launch and failure steps through its fields.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import android.util.Log
import com.syvonix.lib.applet.utils.CacheDirUtils
import com.syvonix.lib.applet.utils.UnZipManager
import java.io.File

class StartLocalAppletUnzip(
    private val manager: FinAppManager,
    val appletPath: String,
    val appInfo: FinAppInfo,
    val context: Context,
    val appId: String,
    val appletPassword: String?,
    val appletUseCache: Boolean,
    val launchApplet: StartLocalAppletLaunch,
    val onFailure: StartLocalAppletFailure
) : Function0<Unit> {
    override fun invoke() {
        Log.d("FinAppManager", "unzipApplet")
        val appletFile = File(appletPath)
        val initRootDirectory = CacheDirUtils.getArchivePath(manager.application, appInfo)
        val initRoot = File(initRootDirectory)
        // Any exception while creating the directory is only printed, so unzipping still goes
        // ahead.
        if (!initRoot.exists()) {
            try {
                initRoot.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Extraction goes to cacheDir/temp/<appId>, apart from the archive directory; the callback
        // copies from here into it.
        val appDirectory = context.cacheDir.toString() + "/temp/" + appId
        UnZipManager.unzip(
            appletFile.path,
            appDirectory,
            appletPassword,
            taskCallback = StartLocalAppletUnzipCallback(this, initRootDirectory, appDirectory, appletFile)
        )

    }
}
