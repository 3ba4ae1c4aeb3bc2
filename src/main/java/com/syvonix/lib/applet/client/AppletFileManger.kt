package com.syvonix.lib.applet.client

import android.content.Context
import com.syvonix.lib.applet.util.extension.runAsync
import com.syvonix.lib.applet.util.extension.runOnUiThread
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.TaskCallback
import com.syvonix.lib.applet.utils.UnZipManager
import java.io.File

/**
 * Prepares a local applet package (a zip, encrypted with the caller's password) for
 * FinAppManager.startLocalApplet: it is decrypted into the applet's source directory, the one the
 * applet process loads a local applet from.
 */
object AppletFileManger {

    /**
     * With [appletUseCache], a source directory that already holds files is used as it is.
     * Otherwise the directory is emptied and the package unzipped into it on a background thread;
     * an empty [appletPassword] means the zip is not encrypted. Local packages carry no expiry, so
     * a valid package always reports its directory. The callback runs on the main thread.
     */
    fun validateAndDecrypt(appletPath: String, appInfo: FinAppInfo, context: Context, appletPassword: String,
                           appletUseCache: Boolean, callback: ValidateCallback) {
        val sourceDir = StorageUtil.getMiniAppSourceDir(context, appInfo.finStoreConfig.storeName,
                appInfo.frameworkVersion ?: "", appInfo.appId ?: "")
        val sourceDirPath = sourceDir.absolutePath
        val isTrialUser = appInfo.appType == "trial"
        // list() is null when the directory is missing or unreadable; that, like an empty one,
        // falls through to unzipping.
        if (appletUseCache && !sourceDir.list().isNullOrEmpty()) {
            context.runOnUiThread {
                callback.onSuccess(sourceDirPath, isTrialUser)
            }
            return
        }
        // Checked before anything is deleted, so a missing package leaves the old source directory
        // as it was.
        if (!File(appletPath).isFile) {
            context.runOnUiThread {
                callback.onError("no applet package at $appletPath")
            }
            return
        }
        runAsync {
            // Emptied first so files of an earlier package cannot linger among the new ones.
            FileUtil.deleteRecursively(sourceDirPath)
            // An empty password becomes null, which unzips without decryption.
            UnZipManager.unzip(appletPath, sourceDirPath, pswd = appletPassword.ifEmpty { null }, taskCallback = object : TaskCallback {
                override fun onStarted() {
                }

                override fun onSuccess() {
                    context.runOnUiThread {
                        // The first argument carries the directory here, never null.
                        callback.onSuccess(sourceDirPath, isTrialUser)
                    }
                }

                override fun onFailure(message: String?) {
                    context.runOnUiThread {
                        callback.onError(message ?: "the applet package could not be decrypted")
                    }
                }
            })
        }
    }
}
