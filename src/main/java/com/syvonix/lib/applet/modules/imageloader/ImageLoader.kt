/*
 * Loads images from network URLs, base64 data URLs or local file paths and passes them to a
 * callback as a File, Bitmap or Drawable. Drawable requests become Bitmap requests. Bitmap
 * requests check an in-memory LRU cache first, then a disk file named by the MD5 of the source.
 * Only when both miss do they download the image or decode the base64 payload into the disk
 * directory, and then decode the bitmap from that file. File requests skip the memory cache. One
 * process-wide instance, obtained from get, shares the caches, the directory and the HTTP client.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.LruCache
import android.webkit.URLUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.CacheDirUtils
import com.syvonix.lib.applet.utils.Base64Util
import com.syvonix.lib.applet.utils.BitmapLoader
import com.syvonix.lib.applet.utils.IoUtils
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.util.extension.addHttpLoggingInterceptor
import com.syvonix.lib.applet.util.extension.enableTlsCompat
import com.syvonix.lib.applet.util.extension.setCookieJar
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.TimeUnit

internal class ImageLoader private constructor(context: Context) {

    /**
     * Keeps the context from the first get call for the life of the singleton, and contexts passed
     * on later calls are ignored.
     */
    private val context: Context by lazy {
        context
    }

    /**
     * Resolved on first use. Cache file names are appended to this path with no separator added.
     */
    private val diskCacheDirPath: String by lazy {
        CacheDirUtils.getImageCacheDirPath(this.context)
    }

    /**
     * Sized in bytes of max heap, and sizeOf counts each bitmap by its byte count.
     * With a 256 MB heap the cap is 33554432.
     */
    private val memoryCache by lazy {
        object : LruCache<String, Bitmap>(getMemoryCacheMaxSize()) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }
    }

    /**
     * Taken from the container when the applet process activity is a FinAppHomeActivity, otherwise
     * from the global client config, where a null value throws. It is resolved once, on the first
     * network download.
     */
    private val finAppConfig by lazy {
        val activity = FinAppProcessClient.appletProcessActivity
        val config = if (activity is FinAppHomeActivity) {
            activity.finAppletContainer.getFinAppConfig()
        } else {
            FinAppClient.finAppConfig!!
        }
        config
    }

    /**
     * Built lazily on the first download. Each timeout is 100 seconds, and HTTP logging follows
     * the config's debug mode.
     */
    private val client by lazy {
        val builder = OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .addHttpLoggingInterceptor(finAppConfig.isDebugMode())
            .enableTlsCompat()
            .setCookieJar()
        val httpClient = builder.build()
        httpClient
    }

    /**
     * Null or blank URLs fail at once. FileCallback is checked first, so a callback that
     * implements more than one callback type is served as a file.
     */
    fun <R> load(url: String?, callback: ImageLoaderCallback<R>) {
        if (url.isNullOrBlank()) {
            callback.onLoadFailure()
            return
        }

        when (callback) {
            is FileCallback -> {
                load(url, callback)
            }
            is DrawableCallback -> {
                load(url, callback)
            }
            is BitmapCallback -> {
                load(url, callback)
            }
        }
    }

    private fun load(url: String, callback: BitmapCallback) {
        if (url.isBlank()) {
            callback.onLoadFailure()
            return
        }

        // A recycled bitmap cannot be drawn, so it is evicted and the request falls through to the
        // disk cache.
        val bitmap = memoryCache.get(url)
        if (bitmap != null) {
            if (!bitmap.isRecycled) {
                callback.onLoadSuccess(bitmap)
                return
            } else {
                memoryCache.remove(url)
            }
        }

        // Used for all three sources and also by DiskCacheFileCallback. It decodes an existing
        // file and stores the bitmap in memory under the URL, not the file path. If the file does
        // not exist, it runs the fallback instead.
        val loadFromDiskCacheOrThen = { diskCacheFilePath: String, onDiskCacheFileNotExist: () -> Unit ->
            val diskCachedFile = File(diskCacheFilePath)
            if (diskCachedFile.exists()) {
                try {
                    val bitmap = BitmapFactory.decodeFile(diskCacheFilePath)
                    if (bitmap == null) {
                        callback.onLoadFailure()
                    } else {
                        memoryCache.put(url, bitmap)
                        callback.onLoadSuccess(bitmap)
                    }
                } catch (t: Exception) {
                    t.printStackTrace()
                    callback.onLoadFailure()
                }
            } else {
                onDiskCacheFileNotExist()
            }
            Unit
        }

        when {
            URLUtil.isNetworkUrl(url) -> {
                // When an http URL has no cache file, it is downloaded. DiskCacheFileCallback then
                // runs this closure again on the new file, and because that file now exists the
                // download is not repeated.
                loadFromDiskCacheOrThen(diskCacheDirPath + getDiskCacheFileName(url)) {
                    download(
                        url,
                        DiskCacheFileCallback(callback, loadFromDiskCacheOrThen)
                    )
                }
            }
            Base64Util.isBase64DataUrl(url) -> {
                loadFromDiskCacheOrThen(diskCacheDirPath + getDiskCacheFileName(url)) {
                    base64ToFile(
                        Base64Util.extractBase64Payload(url),
                        DiskCacheFileCallback(callback, loadFromDiskCacheOrThen)
                    )
                }
            }
            else /* -> local path */ -> {
                // Any other string is read directly as a file path and is never copied into the
                // cache directory.
                loadFromDiskCacheOrThen(url) {
                    callback.onLoadFailure()
                }
            }
        }
    }

    /**
     * Goes through the bitmap path, so drawables share the memory cache. A failed conversion is
     * reported as a failure.
     */
    private fun load(url: String, callback: DrawableCallback) {
        load(url, object : BitmapCallback {
            override fun onLoadFailure() {
                callback.onLoadFailure()
            }

            override fun onLoadSuccess(r: Bitmap) {
                val drawable = BitmapLoader.bitmapToDrawable(context, r)
                if (drawable == null) {
                    callback.onLoadFailure()
                } else {
                    callback.onLoadSuccess(drawable)
                }
            }
        })
    }

    private fun load(url: String, callback: FileCallback) {
        if (url.isBlank()) {
            callback.onLoadFailure()
            return
        }

        // Unlike the bitmap variant, an existing file is returned as it is, without being decoded
        // or checked.
        val loadFromDiskCacheOrThen = { diskCacheFilePath: String, onDiskCacheFileNotExist: () -> Unit ->
            val diskCachedFile = File(diskCacheFilePath)
            if (diskCachedFile.exists()) {
                callback.onLoadSuccess(diskCachedFile)
            } else {
                onDiskCacheFileNotExist()
            }
            Unit
        }

        when {
            URLUtil.isNetworkUrl(url) -> {
                loadFromDiskCacheOrThen(diskCacheDirPath + getDiskCacheFileName(url)) {
                    download(url, callback)
                }
            }
            Base64Util.isBase64DataUrl(url) -> {
                loadFromDiskCacheOrThen(diskCacheDirPath + getDiskCacheFileName(url)) {
                    base64ToFile(Base64Util.extractBase64Payload(url), callback)
                }
            }
            else /* -> local path */ -> {
                loadFromDiskCacheOrThen(url) {
                    callback.onLoadFailure()
                }
            }
        }
    }

    /**
     * Runs on AsyncTask's shared thread pool, so several payloads can be written at the same time.
     * onPostExecute delivers the result on the main thread. The url parameter here is the
     * extracted payload, and the file is named by its MD5.
     */
    @SuppressLint("StaticFieldLeak")
    @Suppress("DEPRECATION")
    private fun base64ToFile(url: String, callback: FileCallback) {
        object : AsyncTask<Any, Any, File>() {
            override fun doInBackground(vararg params: Any): File? {
                checkDiskCacheDir()
                return Base64Util.writeBase64ToFile(
                    url,
                    diskCacheDirPath + getDiskCacheFileName(url)
                )
            }

            override fun onPostExecute(result: File?) {
                if (result == null) {
                    callback.onLoadFailure()
                } else {
                    callback.onLoadSuccess(result)
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Called before every write and returns early when the path exists. If mkdirs fails, nothing
     * is reported here, and the later write fails instead.
     */
    private fun checkDiskCacheDir() {
        val dir = File(diskCacheDirPath)
        if (dir.exists()) {
            return
        }
        try {
            dir.mkdirs()
        } catch (t: Exception) {
            t.printStackTrace()
        }
    }

    /**
     * OkHttp runs enqueue callbacks on a worker thread, so network results reach the caller off
     * the main thread, while base64 results arrive on it.
     */
    private fun download(url: String, callback: FileCallback) {
        val request = Request.Builder()
            .url(url)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onLoadFailure()
            }

            // The body is written to a temporary file before the status is checked. A non-200
            // response deletes it, so error pages are never cached.
            override fun onResponse(call: Call, response: Response) {
                checkDiskCacheDir()
                val diskCachedFileName = getDiskCacheFileName(url)
                val file = File(diskCacheDirPath + diskCachedFileName)
                // A random suffix keeps concurrent downloads of the same URL from writing into one
                // file, and only a finished copy is renamed to the final name.
                val tempFile = File(diskCacheDirPath + diskCachedFileName + "." + UUID.randomUUID() + ".tmp")
                var inputS: InputStream? = null
                var outputS: FileOutputStream? = null

                try {
                    val responseBody = response.body()
                    inputS = responseBody!!.byteStream()
                    outputS = FileOutputStream(tempFile)
                    // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                    val buf = ByteArray(4096)
                    var len = inputS.read(buf)
                    while (len >= 0) {
                        outputS.write(buf, 0, len)
                        len = inputS.read(buf)
                    }
                    outputS.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                    // After a failed copy the temp file no longer exists, so even a 200 response
                    // then reports failure.
                    tempFile.delete()
                } finally {
                    IoUtils.close(inputS, outputS)
                }

                val statusCode = response.code()

                FinAppTrace.d(TAG, "statusCode : $statusCode")

                if (statusCode == 200) {
                    // If renameTo returns false, the temp file is removed and the load fails.
                    if (tempFile.exists() && tempFile.renameTo(file)) {
                        callback.onLoadSuccess(file)
                    } else {
                        tempFile.delete()
                        callback.onLoadFailure()
                    }
                } else {
                    tempFile.delete()
                    callback.onLoadFailure()
                }
            }
        })
    }

    /**
     * Builds the same path that load uses for network sources: the cache directory followed by the
     * MD5 of the string.
     */
    private fun getDiskCacheFile(url: String): File {
        return File(diskCacheDirPath + MD5Utils.getMD5String(url))
    }

    private fun getDiskCacheFileName(url: String): String {
        return MD5Utils.getMD5String(url)
    }

    private fun isDiskCached(url: String): Boolean {
        return getDiskCacheFile(url).exists()
    }

    private fun getMemoryCacheMaxSize(): Int {
        val maxMemory = Runtime.getRuntime().maxMemory()
        // With a 512 MB heap, 536870912 / 8 gives a memory cache of 67108864 bytes.
        return maxMemory.toInt() / 8
    }

    companion object {
        private const val TAG = "ImageLoader"
        @Volatile
        private var INSTANCE: ImageLoader? = null
        private val lock = Object()

        /**
         * Double-checked locking: the volatile field lets the unlocked check see a fully built
         * instance, and the lock ensures only one thread constructs it.
         */
        fun get(context: Context): ImageLoader {
            if (INSTANCE == null) {
                synchronized(lock) {
                    if (INSTANCE == null) {
                        INSTANCE = ImageLoader(context)
                    }
                }
            }
            return INSTANCE!!
        }
    }
}
