/*
 * Answers getImageInfo by first turning src into a file: a network url is fetched by ImageLoader
 * and answered in its callback, and any other src is mapped by localPath to the temp, user data or
 * package folder. Both paths end in answer. It reads only the image bounds and mime type, adds the
 * EXIF orientation, and replies with the original src as path.
 */
package com.syvonix.lib.applet.api.ui

import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.webkit.URLUtil
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import org.json.JSONObject
import java.io.File

/**
 * getImageInfo: width, height, type and orientation of a local image ("finfile://" or a package
 * path) or of a network image once the image loader has it on disk.
 */
class ImageApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> = arrayOf("getImageInfo")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getImageInfo" -> {
                val src = param.optString("src")
                // Only http and https urls are downloaded; every other src is treated as a local
                // path.
                if (URLUtil.isNetworkUrl(src)) {
                    ImageLoader.get(activity).load(src, object : FileCallback {
                        override fun onLoadSuccess(file: File) = answer(event, src, file, callback)

                        override fun onLoadFailure() = callback.fail("$event:fail download image failed")
                    })
                } else {
                    answer(event, src, File(localPath(src)), callback)
                }
            }
        }
    }

    private fun localPath(src: String): String {
        val appConfig = activity.mAppConfig ?: return src
        return when {
            src.startsWith("finfile://usr/") -> appConfig.getUserDataFileAbsolutePath(activity, src)
            src.startsWith("finfile://") -> appConfig.getFinFileAbsolutePath(activity, src)
            else -> appConfig.getMiniAppSourcePath(activity) + src.removePrefix("/")
        }
    }

    private fun answer(event: String, src: String, file: File, callback: ICallback) {
        // With inJustDecodeBounds, decodeFile allocates no pixels and returns null; the size and
        // mime type land in options.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        // A missing file or one that is not a decodable image leaves the size at -1, hence the
        // failure.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            callback.fail("$event:fail image not found")
            return
        }
        // A file without an orientation tag, or with an unlisted value, reports "up".
        val orientation = when (ExifInterface(file.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> "up-mirrored"
            ExifInterface.ORIENTATION_ROTATE_180 -> "down"
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> "down-mirrored"
            ExifInterface.ORIENTATION_TRANSPOSE -> "left-mirrored"
            ExifInterface.ORIENTATION_ROTATE_90 -> "right"
            ExifInterface.ORIENTATION_TRANSVERSE -> "right-mirrored"
            ExifInterface.ORIENTATION_ROTATE_270 -> "left"
            else -> "up"
        }
        callback.onSuccess(
            JSONObject()
                .put("width", options.outWidth)
                .put("height", options.outHeight)
                .put("path", src)
                .put("orientation", orientation)
                .put("type", options.outMimeType?.substringAfter("image/") ?: "unknown")
        )
    }
}
