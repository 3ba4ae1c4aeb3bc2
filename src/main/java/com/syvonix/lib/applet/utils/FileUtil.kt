package com.syvonix.lib.applet.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import com.syvonix.lib.applet.codec.HexUtils
import com.syvonix.lib.applet.modules.provider.FinAppletFileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

/**
 * File helpers of the SDK: copying, deleting, reading, hashing, naming, and the camera and shared
 * media locations.
 */
object FileUtil {

    @JvmStatic
    fun copyFile(sourcePath: String, targetPath: String): Boolean {
        val source = File(sourcePath)
        // A folder or a missing source gives false before anything is created.
        if (!source.isFile) {
            return false
        }
        // copyStream closes this stream in every case.
        return copyStream(FileInputStream(source), targetPath)
    }

    /**
     * Copies the stream into the file (creating its folders) and closes the stream.
     */
    @JvmStatic
    fun copyStream(input: InputStream?, targetPath: String): Boolean {
        if (input == null) {
            return false
        }
        return try {
            writeStreamToFile(input, targetPath)
            true
        } catch (e: IOException) {
            // Only IOException ends in false; any other exception goes to the caller.
            e.printStackTrace()
            false
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun writeStreamToFile(input: InputStream, targetPath: String) {
        val target = File(targetPath)
        // The result of mkdirs is not checked; a folder that could not be made shows up as
        // FileOutputStream throwing.
        target.parentFile?.mkdirs()
        // Both streams are closed even when the copy fails; an existing target is emptied first.
        input.use { stream -> FileOutputStream(target).use { stream.copyTo(it) } }
    }

    /**
     * Throws when the file cannot be read.
     */
    @JvmStatic
    fun readFileToString(file: File): String = file.readText()

    /**
     * Deletes a file, or a folder with everything in it.
     */
    @JvmStatic
    fun deleteFile(path: String): Boolean = File(path).deleteRecursively()

    /**
     * Another name for deleteFile.
     */
    @JvmStatic
    fun deleteRecursively(path: String): Boolean = deleteFile(path)

    /**
     * 0 for a missing file; for a folder the value is unspecified.
     */
    @JvmStatic
    fun getFileSize(path: String): Long = File(path).length()

    /**
     * MD5 of the file's bytes as lowercase hex; null when it cannot be read.
     */
    @JvmStatic
    fun getMd5(file: File): String? {
        // Folders and missing files give null without opening anything.
        if (!file.isFile) {
            return null
        }
        return try {
            val digest = MessageDigest.getInstance("MD5")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(8192)
                var read = input.read(buffer)
                while (read != -1) {
                    digest.update(buffer, 0, read)
                    read = input.read(buffer)
                }
            }
            HexUtils.toHexString(digest.digest())
        } catch (e: IOException) {
            null
        }
    }

    /**
     * The extension with its dot ("a/b.mp4" gives ".mp4"); "" when there is none.
     */
    @JvmStatic
    fun getSuffix(path: String?): String {
        // Only the last segment is searched: "a.b/c" gives "", "x.tar.gz" gives ".gz", and
        // ".hidden" gives ".hidden".
        val name = path?.substringAfterLast('/') ?: return ""
        val dot = name.lastIndexOf('.')
        return if (dot >= 0) name.substring(dot) else ""
    }

    /**
     * The name a download gets from its url, Content-Disposition header and mime type.
     */
    @JvmStatic
    fun getFileNameFromUrl(url: String?, contentDisposition: String?, mimeType: String?): String? {
        // A null or empty url gives null rather than a guessed name.
        if (url.isNullOrEmpty()) {
            return null
        }
        return URLUtil.guessFileName(url, contentDisposition, mimeType)
    }

    @JvmStatic
    fun getMimeType(context: Context, uri: Uri): String? {
        // Content uris have no usable extension, so their provider is asked instead.
        if (uri.scheme == "content") {
            return context.contentResolver.getType(uri)
        }
        val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
        // Lowercased because the map's keys are lowercase: "JPG" becomes "jpg", which gives
        // "image/jpeg".
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension?.lowercase())
    }

    /**
     * The file path behind a file or media-store uri; null when the provider gives none.
     */
    @JvmStatic
    fun getPath(context: Context, uri: Uri?): String? {
        if (uri == null) {
            return null
        }
        // A uri without a scheme is read as a plain path.
        if (uri.scheme == null || uri.scheme == "file") {
            return uri.path
        }
        // Providers may leave this column empty or refuse it; any exception gives null.
        @Suppress("DEPRECATION")
        val column = MediaStore.MediaColumns.DATA
        return try {
            // Only the first row is read; an empty cursor gives null.
            context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow(column)) else null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A content uri through the SDK's file provider, for handing files to other apps.
     */
    @JvmStatic
    fun getUriForFile(context: Context, file: File): Uri = FinAppletFileProvider.toContentUri(context, file)

    /**
     * The "file://" form of a file's location, as a WebView base url.
     */
    @JvmStatic
    fun getUriFromFile(file: File): String = Uri.fromFile(file).toString()

    /**
     * A new file in the camera folder (DCIM/Camera) of the shared storage.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun createCameraFile(name: String): File {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
        dir.mkdirs()
        // This only names the file; nothing is created on disk, and the mkdirs result is not
        // checked.
        return File(dir, name)
    }

    /**
     * Another name for createCameraFile.
     */
    @JvmStatic
    fun createFile(name: String): File = createCameraFile(name)

    @JvmStatic
    fun createImageUri(context: Context, name: String, mimeType: String): Uri? =
        createMediaStoreUri(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name, mimeType)

    @JvmStatic
    fun createVideoUri(context: Context, name: String, mimeType: String): Uri? =
        createMediaStoreUri(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, name, mimeType)

    /**
     * Anything but "video/…", audio included, goes to the image collection.
     */
    @JvmStatic
    fun createMediaUri(context: Context, name: String, mimeType: String): Uri? =
        if (mimeType.startsWith("video/")) createVideoUri(context, name, mimeType) else createImageUri(context, name, mimeType)

    private fun createMediaStoreUri(context: Context, collection: Uri, name: String, mimeType: String): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        }
        // Null when the provider refuses the row; the new item stays empty until something is
        // written to it.
        return context.contentResolver.insert(collection, values)
    }

    @JvmStatic
    fun saveBitmap(file: File, bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int): Boolean {
        return try {
            file.parentFile?.mkdirs()
            // compress's own result is returned, so an encoder failure gives false.
            FileOutputStream(file).use { bitmap.compress(format, quality, it) }
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Puts a copy of the file into a shared folder: through the media store from Android 10 on
     * (the folder's name as the relative path; a video goes to Movies, the folder its collection
     * takes), as a plain file copy before that.
     */
    @JvmStatic
    fun saveToPublicDirectory(context: Context, source: File, folder: File, fileName: String, mimeType: String): Boolean {
        // Android 10 (Q) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val video = mimeType.startsWith("video/")
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                // Only the folder's last name is used, so /storage/emulated/0/Pictures becomes
                // "Pictures".
                put(MediaStore.MediaColumns.RELATIVE_PATH, if (video) Environment.DIRECTORY_MOVIES else folder.name)
            }
            val collection = if (video) {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            } else if (folder.name != Environment.DIRECTORY_DOWNLOADS) {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            } else {
                MediaStore.Downloads.EXTERNAL_CONTENT_URI
            }
            // When the insert is refused, false is returned and nothing is written.
            val uri = context.contentResolver.insert(collection, values) ?: return false
            return try {
                // A null output stream gives false.
                context.contentResolver.openOutputStream(uri)?.use { output ->
                    FileInputStream(source).use { it.copyTo(output) }
                } != null
            } catch (e: IOException) {
                false
            }
        }
        // Before Android 10 the folder is used as a full path and the file is copied into it.
        return copyFile(source.absolutePath, File(folder, fileName).absolutePath)
    }
}
