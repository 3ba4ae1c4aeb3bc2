package com.syvonix.lib.applet.page

import android.content.Context
import android.webkit.URLUtil
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.util.extension.fileExtension
import com.syvonix.lib.applet.util.extension.toBase64
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

@Suppress("UNUSED")
class ServiceBridge(
        private val appConfig: AppConfig,
        internal val pageCore: PageView2,
        private val onEventListener: OnEventListener
) {

    /**
     * The context is taken from the page core on first use.
     */
    private val contextLazy: Context by lazy { pageCore.context }

    private val context: Context get() = contextLazy

    fun insertImage(callbackId: String?, dataString: String?) {
        val callback = ImageResultCallback(this, callbackId)

        // Null or blank input still sends a reply, with no src.
        if (dataString == null || dataString.isBlank()) {
            callback.sendImageResult()
            return
        }

        try {
            val url = JSONObject(dataString).optString("src")
            // optString returns an empty string when src is absent, so a missing src also replies
            // here without data.
            if (url.isNullOrBlank()) {
                callback.sendImageResult(url)
                return
            }

            val ext = fileExtension(url)

            // Network loads reply later through ImageFileCallback. The other branches reply before
            // returning.
            if (URLUtil.isNetworkUrl(url)) {
                ImageLoader.get(context).load(url, ImageFileCallback(callback, url, ext))
            } else {
                if (url.startsWith("finfile://")) {
                    val file = File(appConfig.getFinFileAbsolutePath(context, url))
                    callback(url, ext, file.toBase64())
                } else {
                    val sourcePath = appConfig.getMiniAppSourcePath(context)
                    // A leading slash is dropped, so /img/a.png is looked up relative to the
                    // source path.
                    val file = File("${sourcePath}${url.removePrefix("/")}")
                    // A path such as ../../x.png can resolve outside the source directory. Such a
                    // path gets a reply without data, and the file is not read.
                    if (!isWithin(File(sourcePath), file)) {
                        callback.sendImageResult(url, ext)
                        return
                    }
                    callback(url, ext, file.toBase64())
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            callback.sendImageResult()
        }
    }

    fun notifySubscribeHandler(data: String?, callbackId: String?, appServiceId: Int) {
        onEventListener.notifyServiceSubscribeHandler(data, callbackId, appServiceId)
    }

    fun notifyLoadPackageJs(packages: List<Package>) {
        onEventListener.notifyServiceLoadPackageJs(packages)
    }

    /**
     * Compares canonical paths, so dot segments and links are resolved first. The separator suffix
     * stops /src2/a.png from matching base /src. An IOException counts as outside.
     */
    private fun isWithin(base: File, file: File): Boolean {
        return try {
            val basePath = base.canonicalPath
            val filePath = file.canonicalPath
            filePath == basePath || filePath.startsWith(basePath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

}
