package com.syvonix.lib.applet.api.media

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.provider.FinAppletFileProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * The image work of MediaApi: choosing from the album (a system picker) or the camera (the system
 * camera app), previewing in MediaViewerActivity, compressing and saving to the photo album.
 * Chosen and compressed images are copied into the applet's temp folder and answered as
 * "finfile://<name>".
 */
@Suppress("DEPRECATION")
class ImageModuleHandler(private val activity: Activity, private val apiHost: ApiHost) {

    /** The camera's output file while a capture is running. */
    private var cameraFile: File? = null
    private var compressChosen = false

    private val tempDir: File
        get() = File(apiHost.getAppConfig()!!.getMiniAppTempPath(activity)).apply { mkdirs() }

    fun chooseImage(event: String, param: JSONObject, callback: ICallback) {
        val sourceType = param.optJSONArray("sourceType")?.toString() ?: "album"
        val sizeType = param.optJSONArray("sizeType")?.toString() ?: "original"
        compressChosen = !sizeType.contains("original")
        if (sourceType.contains("album")) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, param.optInt("count", 9) > 1)
            callback.startActivityForResult(intent, REQUEST_CODE_ALBUM)
        } else {
            activity.checkPermissions(
                Manifest.permission.CAMERA,
                granted = {
                    val file = File(tempDir, "tmp_${UUID.randomUUID()}.jpg")
                    cameraFile = file
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, FinAppletFileProvider.toContentUri(activity, file))
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    callback.startActivityForResult(intent, REQUEST_CODE_CAMERA)
                },
                denied = { callback.unauthorized(event, it) },
                disableRequestPermissions = { callback.disableAuthorized(event) }
            )
        }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (requestCode != REQUEST_CODE_ALBUM && requestCode != REQUEST_CODE_CAMERA) {
            return
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel()
            return
        }
        val files = mutableListOf<File>()
        if (requestCode == REQUEST_CODE_CAMERA) {
            cameraFile?.takeIf { it.exists() }?.let { files.add(it) }
        } else if (data != null) {
            val uris = mutableListOf<Uri>()
            val clipData = data.clipData
            if (clipData != null) {
                for (i in 0 until clipData.itemCount) {
                    clipData.getItemAt(i)?.uri?.let { uris.add(it) }
                }
            } else {
                data.data?.let { uris.add(it) }
            }
            uris.forEach { uri -> copyToTemp(uri)?.let { files.add(it) } }
        }
        if (files.isEmpty()) {
            callback.onFail()
            return
        }
        val paths = JSONArray()
        val tempFiles = JSONArray()
        files.forEach {
            val file = if (compressChosen) compress(it, 80) ?: it else it
            val path = "finfile://${file.name}"
            paths.put(path)
            tempFiles.put(JSONObject().put("path", path).put("size", file.length()))
        }
        callback.onSuccess(JSONObject().put("tempFilePaths", paths).put("tempFiles", tempFiles))
    }

    fun previewImage(param: JSONObject, callback: ICallback) {
        val urls = param.optJSONArray("urls")
        if (urls == null || urls.length() == 0) {
            callback.onFail()
            return
        }
        val current = param.optString("current")
        val list = ArrayList<MediaViewerData>()
        var index = 0
        for (i in 0 until urls.length()) {
            val url = urls.optString(i)
            if (url == current) {
                index = i
            }
            list.add(MediaViewerData(MediaViewerData.MEDIA_TYPE_IMAGE, localPath(url)))
        }
        MediaViewerActivity.start(activity, list, index, null, apiHost.getAppConfig()!!.getMiniAppStorePath(activity))
        callback.onSuccess(null)
    }

    fun previewMedia(param: JSONObject, callback: ICallback) {
        val sources = param.optJSONArray("sources")
        if (sources == null || sources.length() == 0) {
            callback.onFail()
            return
        }
        val list = ArrayList<MediaViewerData>()
        for (i in 0 until sources.length()) {
            val source = sources.optJSONObject(i) ?: continue
            val type = if (source.optString("type") == "video") MediaViewerData.MEDIA_TYPE_VIDEO else MediaViewerData.MEDIA_TYPE_IMAGE
            list.add(MediaViewerData(type, localPath(source.optString("url")), source.optString("poster"), true))
        }
        MediaViewerActivity.start(activity, list, param.optInt("current"), null, apiHost.getAppConfig()!!.getMiniAppStorePath(activity))
        callback.onSuccess(null)
    }

    fun compressImage(param: JSONObject, callback: ICallback) {
        val file = File(localPath(param.optString("src")))
        val compressed = if (file.exists()) compress(file, param.optInt("quality", 80)) else null
        if (compressed == null) {
            callback.onFail()
            return
        }
        callback.onSuccess(JSONObject().put("tempFilePath", "finfile://${compressed.name}"))
    }

    /** Below Android 10 writing to the shared album needs the storage permission. */
    fun saveImageToPhotosAlbum(event: String, param: JSONObject, callback: ICallback) {
        val file = File(localPath(param.optString("filePath")))
        if (!file.exists()) {
            callback.fail("$event:fail file not exists")
            return
        }
        val permissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE) else emptyArray()
        activity.checkPermissions(
            *permissions,
            granted = { saveToAlbum(event, file, callback) },
            denied = { callback.unauthorized(event, it) },
            disableRequestPermissions = { callback.disableAuthorized(event) }
        )
    }

    private fun saveToAlbum(event: String, file: File, callback: ICallback) {
        try {
            MediaStore.Images.Media.insertImage(activity.contentResolver, file.absolutePath, file.name, null)
                ?: return callback.onFail()
            callback.onSuccess(null)
        } catch (e: Exception) {
            callback.fail("$event:fail ${e.message}")
        }
    }

    /** "finfile://usr/..." and "finfile://..." name files of the applet; other paths stay as given. */
    private fun localPath(url: String): String {
        val appConfig = apiHost.getAppConfig()!!
        return when {
            url.startsWith("finfile://usr/") -> appConfig.getUserDataFileAbsolutePath(activity, url)
            url.startsWith("finfile://") -> appConfig.getFinFileAbsolutePath(activity, url)
            else -> url
        }
    }

    private fun copyToTemp(uri: Uri): File? {
        return try {
            val input = activity.contentResolver.openInputStream(uri) ?: return null
            val file = File(tempDir, "tmp_${UUID.randomUUID()}.jpg")
            input.use { source -> FileOutputStream(file).use { source.copyTo(it) } }
            file
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun compress(file: File, quality: Int): File? {
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return null
        val compressed = File(tempDir, "tmp_${UUID.randomUUID()}.jpg")
        FileOutputStream(compressed).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        bitmap.recycle()
        return compressed
    }

    companion object {
        private const val REQUEST_CODE_ALBUM = 1017
        private const val REQUEST_CODE_CAMERA = 1018
    }
}
