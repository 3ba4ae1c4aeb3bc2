package com.syvonix.lib.applet.modules.framework

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.main.event.EventListener
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.api.AppletApiProvider
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.util.extension.runAsync
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.TaskCallback
import com.syvonix.lib.applet.utils.UnZipManager
import java.io.File

/**
 * The JS framework (service.html, view.html, ...) of a store: asks the server which archive a
 * framework version is, downloads it into the store's framework archives folder and unpacks it
 * into [getFrameworkDir] (one folder per version), remembering the md5 of what is installed.
 * Local applets use the fixed local framework of [hasFramework] / [unzipFramework].
 */
class FrameworkManager @JvmOverloads constructor(
        private val application: Application,
        private val finAppConfig: FinAppConfig,
        private val finStoreConfig: FinStoreConfig,
        private val eventListener: EventListener? = null
) {

    interface FrameworkStoreCallback {
        fun onSuccess()

        fun onFailure()
    }

    interface CallBack {
        fun onSuccess()

        fun onError()
    }

    /**
     * Holds the md5 of each installed framework archive, keyed by md5Key.
     */
    private val preferences by lazy { application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE) }

    private val frameworkArchivesPath get() = StorageUtil.frameworkArchivesPath(application, finStoreConfig.storeName)

    /**
     * For example, version "1.2.3" with sequence 4 gives "framework-1.2.3-4.zip".
     */
    fun buildPath(version: String, sequence: Int): String = "framework-$version-$sequence.zip"

    fun getArchivePath(archivesPath: String, archiveName: String): String = File(archivesPath, archiveName).absolutePath

    /**
     * Needed when that version is not installed, or was installed from an archive of another md5.
     */
    fun checkUpdate(version: String, md5: String, callback: (Boolean) -> Unit) {
        // service.html serves as the marker of an unpacked framework.
        val installed = File(getFrameworkDir(application, finStoreConfig.storeName, version), SERVICE_HTML).exists()
        // A missing stored md5 reads as null and so differs from md5, which requests an update.
        callback(!installed || preferences.getString(md5Key(version), null) != md5)
    }

    /**
     * Unpacks the archive that sits at getArchivePath(frameworkArchivesPath, buildPath(...)).
     */
    fun install(frameworkInfo: FrameworkInfo, callback: FrameworkStoreCallback) {
        val archive = getArchivePath(frameworkArchivesPath, buildPath(frameworkInfo.version, frameworkInfo.sequence))
        val dir = getFrameworkDir(application, finStoreConfig.storeName, frameworkInfo.version)
        // The old folder is wiped first so files from another archive do not mix in.
        FileUtil.deleteRecursively(dir.absolutePath)
        UnZipManager.unzip(archive, dir.absolutePath, taskCallback = object : TaskCallback {
            override fun onStarted() {}

            override fun onSuccess() {
                // The md5 is stored only after a successful unzip, so a failed one is retried by
                // the next checkUpdate.
                preferences.edit().putString(md5Key(frameworkInfo.version), frameworkInfo.downMd5).apply()
                callback.onSuccess()
            }

            override fun onFailure(message: String?) {
                callback.onFailure()
            }
        })
    }

    /**
     * Gets the framework info of [version] for the applet, and downloads and installs that framework
     * when it is not installed yet; [dispatch] is passed on with the launch events. Works and calls
     * back on a worker thread.
     */
    fun fetch(appId: String, appType: String, organId: String, version: String, dispatch: Boolean,
              onSuccess: (FrameworkInfo) -> Unit, onError: (String) -> Unit) {
        runAsync {
            val info = try {
                val response = AppletApiProvider.plainApi()
                        .getFrameworkInfo(gSon.toJson(finStoreConfig), appId, appType, organId, version).execute()
                val data = response.body()?.data
                if (!response.isSuccessful || data == null) {
                    val errorBody = response.errorBody()?.string()
                    // The server's error text is used when not blank, then the raw error body,
                    // then an empty string.
                    onError(getResponseError(errorBody)?.error?.takeIf { it.isNotBlank() } ?: errorBody ?: "")
                    return@runAsync
                }
                data
            } catch (e: Exception) {
                onError(e.localizedMessage ?: "")
                return@runAsync
            }
            // checkUpdate answers at once, so download and the callbacks run on this same worker
            // thread.
            checkUpdate(info.version, info.downMd5) { needUpdate ->
                if (needUpdate) {
                    download(appId, info, dispatch, onSuccess, onError)
                } else {
                    onSuccess(info)
                }
            }
        }
    }

    private fun download(appId: String, info: FrameworkInfo, dispatch: Boolean,
                         onSuccess: (FrameworkInfo) -> Unit, onError: (String) -> Unit) {
        eventListener?.dispatchWithName(appId, "download_framework_start", dispatch)
        // A relative downUrl is prefixed with apiServer. The "http" prefix also covers https.
        val url = if (info.downUrl.startsWith("http")) info.downUrl else finStoreConfig.apiServer + info.downUrl
        // The same version and sequence always write over the same archive file.
        val file = File(getArchivePath(frameworkArchivesPath, buildPath(info.version, info.sequence)))
        try {
            val response = AppletApiProvider.plainApi().download(gSon.toJson(finStoreConfig), url).execute()
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                onError(response.errorBody()?.string() ?: "framework download failed")
                return
            }
            file.parentFile?.mkdirs()
            body.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        } catch (e: Exception) {
            // A partly written archive is deleted so it cannot be unpacked later.
            file.delete()
            onError(e.localizedMessage ?: "")
            return
        }
        // A blank downMd5 skips the check. The comparison ignores case.
        if (info.downMd5.isNotBlank() && !info.downMd5.equals(FileUtil.getMd5(file), ignoreCase = true)) {
            file.delete()
            onError("framework md5 mismatch")
            return
        }
        // "download_framework_done" is sent only after a successful unzip; a failed unzip sends no
        // event.
        install(info, object : FrameworkStoreCallback {
            override fun onSuccess() {
                eventListener?.dispatchWithName(appId, "download_framework_done", dispatch)
                onSuccess(info)
            }

            override fun onFailure() {
                onError("framework unzip failed")
            }
        })
    }

    /**
     * For example, store "s1" and version "1.2.3" give "s1_1.2.3", so stores do not share records.
     */
    private fun md5Key(version: String) = "${finStoreConfig.storeName}_$version"

    companion object {
        private const val PREFERENCES_NAME = "fin_applet_frameworks"
        private const val SERVICE_HTML = "service.html"

        /** Framework version that local applets run with (FinAppManager.startLocalApplet). */
        private const val LOCAL_FRAMEWORK_VERSION = "0.0.0"

        /** Where the framework [version] of the store [storeName] is unpacked. */
        @JvmStatic
        fun getFrameworkDir(context: Context, storeName: String, version: String): File =
                File(StorageUtil.frameworkArchivesPath(context, storeName), version)

        /**
         * The local framework always uses the fixed local store name and version "0.0.0".
         */
        private fun localFrameworkDir(context: Context) =
                getFrameworkDir(context, FinStoreConfig.LOCAL_FIN_STORE_NAME_MD5, LOCAL_FRAMEWORK_VERSION)

        /** Whether the local applets' framework is unpacked. */
        @JvmStatic
        fun hasFramework(context: Context): Boolean = File(localFrameworkDir(context), SERVICE_HTML).exists()

        /** Unpacks the framework archive at [frameworkPath] as the local applets' framework. */
        @JvmStatic
        fun unzipFramework(context: Context, frameworkPath: String, callBack: CallBack) {
            val dir = localFrameworkDir(context).absolutePath
            // Wiped first so no files from an earlier local framework remain.
            FileUtil.deleteRecursively(dir)
            UnZipManager.unzip(frameworkPath, dir, taskCallback = object : TaskCallback {
                override fun onStarted() {}

                // No md5 is recorded for the local framework; hasFramework checks only for
                // service.html.
                override fun onSuccess() {
                    callBack.onSuccess()
                }

                override fun onFailure(message: String?) {
                    callBack.onError()
                }
            })
        }
    }
}
