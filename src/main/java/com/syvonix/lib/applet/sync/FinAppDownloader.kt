/*
 * Each download works out the applet's archive folder from the store name, applet id, type,
 * version and file md5. It then passes the url, target file and expected md5 to the private
 * download. That method either reuses a matching file at once or fetches the file on a worker
 * through the plain API and checks it afterwards. Applet downloads are tracked in a process-wide
 * set of ids; subpackage downloads are not. A file that fails to arrive or fails the md5 check is
 * deleted before the error is reported.
 */
package com.syvonix.lib.applet.sync

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.api.AppletApiProvider
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.util.extension.runAsync
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Downloads applet archives and subpackage archives from the store server into the applet's
 * archive folder, checking each file against the md5 the server gave. Callbacks come on a worker
 * thread.
 */
class FinAppDownloader(
        private val application: Application,
        private val finAppConfig: FinAppConfig,
        private val finStoreConfig: FinStoreConfig
) {

    /**
     * The set lives in the companion, so every downloader in the process shares it. Being
     * concurrent, it lets worker threads remove ids while callers query it.
     */
    companion object {
        /** Ids of the applets whose archive is being downloaded in this process. */
        private val downloading: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    fun isDownloading(finAppInfo: FinAppInfo): Boolean = downloading.contains(finAppInfo.appId ?: "")

    fun getAppletArchiveName(appId: String): String = "$appId.zip"

    fun getArchivePath(archivesPath: String, archiveName: String): String = File(archivesPath, archiveName).absolutePath

    /**
     * An archive already on disk with the expected md5 is not fetched again.
     */
    fun downloadApplet(finApplet: FinApplet, callback: FinCallback<File>) {
        val archivesPath = StorageUtil.appletArchivesPath(application, finStoreConfig.storeName, finApplet.id,
                finApplet.appletType, finApplet.version, finApplet.fileMd5)
        val file = File(getArchivePath(archivesPath, getAppletArchiveName(finApplet.id)))
        // The id is added before the download starts and removed in both onSuccess and onError.
        // This includes the cases where download answers synchronously, for a blank url or an
        // already matching file.
        downloading.add(finApplet.id)
        download(finApplet.url, file, finApplet.fileMd5, object : FinCallback<File> {
            override fun onSuccess(result: File) {
                downloading.remove(finApplet.id)
                callback.onSuccess(result)
            }

            override fun onError(code: Int, error: String?) {
                downloading.remove(finApplet.id)
                callback.onError(code, error)
            }

            override fun onProgress(status: Int, info: String?) {
                callback.onProgress(status, info)
            }
        })
    }

    fun downloadSubpackage(finApplet: FinApplet, pack: Package, callback: FinCallback<File>) {
        val archivesPath = StorageUtil.appletArchivesPath(application, finStoreConfig.storeName, finApplet.id,
                finApplet.appletType, finApplet.version, finApplet.fileMd5)
        // A subpackage lands in the same folder as its applet. Without a filename it is named
        // after the package, so a name of "sub1" gives "sub1.zip".
        download(pack.fileUrl, File(archivesPath, pack.filename ?: "${pack.name}.zip"), pack.fileMd5, callback)
    }

    private fun download(url: String?, file: File, md5: String?, callback: FinCallback<File>) {
        if (url.isNullOrBlank()) {
            callback.onError(-1, "url is empty")
            return
        }
        // This check runs on the caller's thread, so a reused file reports success before download
        // returns.
        if (file.exists() && md5Matches(file, md5)) {
            callback.onSuccess(file)
            return
        }
        runAsync {
            try {
                val response = AppletApiProvider.plainApi().download(gSon.toJson(finStoreConfig), url).execute()
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    // A reply without a 2xx status passes its HTTP status as the code, together
                    // with the error body text. Thrown exceptions and md5 failures use -1.
                    callback.onError(response.code(), response.errorBody()?.string())
                    return@runAsync
                }
                file.parentFile?.mkdirs()
                // use closes both streams even if copying throws, and the catch below then deletes
                // the partial file.
                body.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            } catch (e: Exception) {
                file.delete()
                callback.onError(-1, e.localizedMessage)
                return@runAsync
            }
            // The file is verified only after both streams are closed, so the hash covers
            // everything that was written.
            if (md5Matches(file, md5)) {
                callback.onSuccess(file)
            } else {
                file.delete()
                callback.onError(-1, "md5 mismatch")
            }
        }
    }

    /** A blank expected md5 accepts any file. */
    private fun md5Matches(file: File, md5: String?): Boolean =
            md5.isNullOrBlank() || md5.equals(FileUtil.getMd5(file), ignoreCase = true)
}
