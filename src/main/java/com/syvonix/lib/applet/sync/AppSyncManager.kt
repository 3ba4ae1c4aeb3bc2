/*
 * Prepares an applet's files on disk in the background and reports the outcome to a
 * FinSimpleCallback on the UI thread. sync reads identity fields from FinAppInfo and uses
 * needsUpdate to compare them with the unzipped-info record that CacheDirUtils keeps per store,
 * framework version and appId. The rest of the work is skipped when that record still matches. In
 * package mode it either loads packages or clears the unzip directory and rewrites the record.
 * Otherwise it copies a bundled asset zip if needed, unzips the archive into the cache directory,
 * and saves the new record through storeAppInfo only after a successful unzip.
 */
package com.syvonix.lib.applet.sync

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.util.extension.runAsync
import com.syvonix.lib.applet.util.extension.runOnUiThread
import com.syvonix.lib.applet.utils.CacheDirUtils
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.TaskCallback
import com.syvonix.lib.applet.utils.UnZipManager
import java.io.IOException

class AppSyncManager {

    fun sync(context: Context, appInfo: FinAppInfo, callback: FinSimpleCallback<Any>) {
        // Each branch below reports through this handler, which moves the outcome to the UI
        // thread: true becomes onSuccess(null) and false becomes onError(-1, null).
        val resultHandler: (result: Boolean) -> Unit = { result ->
            context.runOnUiThread {
                if (result) {
                    callback.onSuccess(null)
                } else {
                    callback.onError(-1, null)
                }
            }
        }
        runAsync {
            // Null fields become empty strings, so a null field stored earlier compares equal to a
            // null field now.
            val appId = appInfo.appId ?: ""
            val appType = appInfo.appType ?: ""
            val appVersion = appInfo.appVersion ?: ""
            val appMd5 = appInfo.md5 ?: ""
            // This is a var because a bundled applet replaces it with the path of the copied zip,
            // or with null if the copy fails.
            var appFilePath = appInfo.appPath
            val storeName = appInfo.finStoreConfig.storeName
            val isLocalAssetsApplet = FinAppDataSource.AppletConfigStore.isLocalAssetsAppletByPath(appInfo)
            val frameworkVersion = appInfo.frameworkVersion
            val packages = appInfo.packages
            val packageManager = FinAppDataSource.AppletConfigStore.packageManager
            val unzippedAppDir = CacheDirUtils.getMiniAppFile(context, storeName, frameworkVersion, appId)
            val unzippedAppDirPath = unzippedAppDir.absolutePath

            // Package mode never unzips, and it returns early whichever branch it takes.
            if (packageManager.isPackageMode()) {
                // A null or empty package list is reported as failure.
                if (packages != null && packages.isNotEmpty()) {
                    if (isLocalAssetsApplet) {
                        // Here resultHandler is handed to loadPackages, so the outcome comes from
                        // there rather than from this method.
                        packageManager.loadPackages(packages, resultHandler)
                    } else {
                        // On a changed version, type or md5, the old unzipped directory is deleted
                        // and the new record is stored; both branches then report success.
                        if (needsUpdate(
                                context,
                                appId,
                                appType,
                                appVersion,
                                appMd5,
                                storeName,
                                frameworkVersion
                            )
                        ) {
                            FileUtil.deleteRecursively(unzippedAppDirPath)
                            storeAppInfo(context, appId, appType, appVersion, appMd5, storeName, frameworkVersion)
                            resultHandler(true)
                        } else {
                            resultHandler(true)
                        }
                    }
                } else {
                    resultHandler(false)
                }
                return@runAsync
            }

            // For example, a stored record of version 1.0 with md5 A against incoming 1.0 and A
            // skips everything, while an incoming md5 B forces a fresh unzip.
            if (!needsUpdate(context, appId, appType, appVersion, appMd5, storeName, frameworkVersion)) {
                FinAppTrace.d(TAG, "The applet archive file does not need to be unzipped once again")
                resultHandler(true)
                return@runAsync
            }

            // Copies appId.zip from assets into the app's directory; an IOException clears
            // appFilePath so that the blank check below reports failure.
            if (isLocalAssetsApplet) {
                try {
                    // 以下逻辑用于小程序加载assets中的压缩包
                    val fileZipName = "$appId.zip"
                    val `is` = context.assets.open(fileZipName)
                    val path = CacheDirUtils.getAppDirPath(context, appInfo)
                    appFilePath = path + fileZipName
                    FileUtil.writeStreamToFile(`is`, appFilePath)
                } catch (e: IOException) {
                    e.printStackTrace()
                    appFilePath = null
                }

            }

            if (appFilePath.isNullOrBlank()) {
                resultHandler(false)
            } else {
                // The target directory is cleared first so that files from the previous version
                // cannot remain beside the new ones.
                FileUtil.deleteRecursively(unzippedAppDirPath)
                // progress: unzipping started
                callback.onProgress(103, null)

                UnZipManager.unzip(
                    appFilePath,
                    unzippedAppDirPath,
                    MD5Utils.encode("miniprogram" + appId),
                    null,
                    object : TaskCallback {
                        override fun onStarted() {
                            FinAppTrace.d(TAG, "onStarted")
                        }

                        override fun onSuccess() {
                            FinAppTrace.d(TAG, "onSuccess")
                            // progress: unzipping finished
                            callback.onProgress(104, null)
                            resultHandler(true)
                            // The record is written only here. onFailure stores nothing, so the
                            // next sync still sees a mismatch and tries the unzip again.
                            storeAppInfo(context, appId, appType, appVersion, appMd5, storeName, frameworkVersion)
                        }

                        override fun onFailure(message: String?) {
                            FinAppTrace.d(TAG, "onFailure : $message")
                            resultHandler(false)
                        }

                    })
            }
        }
    }

    /**
     * Returns true when no record exists or when version, type or md5 differs. appId, store name
     * and framework version select which record is read, so they are not compared.
     */
    private fun needsUpdate(
        context: Context,
        appId: String,
        appType: String,
        appVersion: String,
        appMd5: String,
        storeName: String,
        frameworkVersion: String
    ): Boolean {
        val existingInfo = CacheDirUtils.getUnzippedInfo(context, storeName, frameworkVersion, appId)
        return existingInfo == null
                || existingInfo.appVersion != appVersion
                || existingInfo.appType != appType
                || existingInfo.appMd5 != appMd5
    }

    /**
     * Overwrites the record that needsUpdate reads for the same store name, framework version and
     * appId.
     */
    private fun storeAppInfo(
        context: Context,
        appId: String,
        appType: String,
        appVersion: String,
        appMd5: String,
        storeName: String,
        frameworkVersion: String
    ) {
        CacheDirUtils.storeUnzippedInfo(
            context, storeName, frameworkVersion, appId,
            FinAppUnzippedInfo(appId, appType, appVersion, appMd5)
        )
    }

    companion object {
        private const val TAG = "FinAppSyncManager"
    }
}
