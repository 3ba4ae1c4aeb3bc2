/*
 * Plays MediaViewerData videos, keeping a local copy of each network video in videoFileCacheDir
 * under a name derived from the URL. getVideoFilePath maps an item to that cache path, or to the
 * URL itself for non-network sources. getVideoFile and loadVideo reuse the file when it already
 * exists; otherwise downloadVideo fetches it with OkHttp on a background thread and reports
 * through a DownloadCallback. One Call and the isDownloadingVideoFile flag are shared between
 * download and release, so a player being released cancels its transfer and drops a partly written
 * file.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.webkit.URLUtil
import android.widget.Toast
import com.syvonix.lib.applet.client.FinAppTrace
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.media.AbsVideoPlayer
import com.syvonix.lib.applet.util.extension.ActivityTransitions
import com.syvonix.lib.applet.util.extension.addHttpLoggingInterceptor
import com.syvonix.lib.applet.util.extension.enableTlsCompat
import com.syvonix.lib.applet.util.extension.setCookieJar
import com.syvonix.lib.applet.utils.IoUtils
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.uniplugins_mopsdk.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

class VideoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbsVideoPlayer<MediaViewerData>(context, attrs, defStyleAttr) {

    companion object {
        private const val LOG_TAG = "VideoPlayer"
    }

    /**
     * Must be set before any download; it is joined to the file name with no separator added, so
     * it needs a trailing separator.
     */
    var videoFileCacheDir: String? = null

    /**
     * True from enqueue until the transfer ends either way; release reads it to decide whether
     * videoFile is incomplete.
     */
    private var isDownloadingVideoFile = false

    /**
     * Built lazily on first download, with 100-second connect, read and write timeouts to allow
     * large video bodies.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(100L, TimeUnit.SECONDS)
            .readTimeout(100L, TimeUnit.SECONDS)
            .writeTimeout(100L, TimeUnit.SECONDS)
            .addHttpLoggingInterceptor(FinAppDataSource.isDebugMode2())
            .enableTlsCompat()
            .setCookieJar()
            .build()
    }

    /**
     * Holds only the latest download; each new download cancels the previous one.
     */
    private var call: Call? = null

    private fun getRemoteFileName(remoteUrl: String): String {
        return MD5Utils.getMD5String(remoteUrl)
    }

    internal fun getVideoFilePath(viewerData: MediaViewerData?): String? {
        if (viewerData == null) {
            return null
        }
        val url = viewerData.url ?: return null
        if (TextUtils.isEmpty(url)) {
            return null
        }
        return if (URLUtil.isNetworkUrl(url)) {
            val remoteFileName = getRemoteFileName(url)
            return videoFileCacheDir + remoteFileName
        } else {
            url
        }
    }

    /**
     * Fails fast, without a request, when the cache directory is unset or blank, or the URL is
     * blank or not http(s).
     */
    override fun downloadVideo(callback: AbsVideoPlayer.DownloadCallback) {
        val mediaViewerData = source!!.source
        val url = mediaViewerData.url
        if (videoFileCacheDir.isNullOrBlank()) {
            FinAppTrace.d(LOG_TAG, "videoFileCacheDir : $videoFileCacheDir")
            callback.onFailure()
            return
        }
        if (url.isBlank()) {
            FinAppTrace.d(LOG_TAG, "remoteUrl is blank")
            callback.onFailure()
            return
        }
        if (!URLUtil.isNetworkUrl(url)) {
            FinAppTrace.d(LOG_TAG, "remoteUrl is not a network url")
            callback.onFailure()
            return
        }
        isDownloadingVideoFile = true
        call?.cancel()
        call = client.newCall(
            Request.Builder().url(url).build()
        )
        call!!.enqueue(object : Callback {
            // This failure path calls back on OkHttp's worker thread, unlike the response path,
            // which posts to the view.
            override fun onFailure(call: Call, e: IOException) {
                FinAppTrace.d(LOG_TAG, "onFailure : ${e.localizedMessage}")
                isDownloadingVideoFile = false
                callback.onFailure()
            }

            override fun onResponse(call: Call, response: Response) {
                // Creates the cache directory on first use; a failure here surfaces as an
                // IOException when the output stream opens.
                val file = File(videoFileCacheDir!!)
                if (!file.exists()) {
                    try {
                        file.mkdirs()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                var inputStream: InputStream? = null
                var out: FileOutputStream? = null
                try {
                    inputStream = response.body()!!.byteStream()
                    // videoFile is assigned before the status check so the catch block can delete
                    // and clear it for a non-2xx response too.
                    videoFile = File(getVideoFilePath(mediaViewerData) ?: "")
                    if (!response.isSuccessful) {
                        throw IOException("statusCode : ${response.code()}")
                    }
                    out = FileOutputStream(videoFile!!)
                    val buf = ByteArray(4096)
                    // read returns -1 at end of stream; a 10,000-byte body is written in chunks of
                    // 4096, 4096 and 1808 bytes.
                    var len: Int = inputStream!!.read(buf)
                    while (len >= 0) {
                        out.write(buf, 0, len)
                        len = inputStream.read(buf)
                    }
                    out.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                    // videoFile is nulled so the posted block below reports failure.
                    videoFile?.delete()
                    videoFile = null
                } finally {
                    IoUtils.closeQuietly(inputStream, out)
                }
                // Only a successful response body is saved; the code is logged.
                FinAppTrace.d(LOG_TAG, "statusCode : ${response.code()}")
                // The result is delivered on the UI thread, deciding success only by whether
                // videoFile survived.
                post {
                    if (videoFile == null) {
                        callback.onFailure()
                    } else {
                        callback.onSuccess(videoFile!!)
                    }
                }

                // Cleared after the result is posted, so a release in between no longer deletes
                // the finished file.
                isDownloadingVideoFile = false
            }
        })
    }

    /**
     * Returns the cached copy immediately if it is already on disk; otherwise starts a download.
     */
    override fun getVideoFile(callback: AbsVideoPlayer.DownloadCallback) {
        val mediaViewerData = source?.source
        if (mediaViewerData == null) {
            callback.onFailure()
            return
        }
        videoFile = File(getVideoFilePath(mediaViewerData) ?: "")
        if (videoFile != null && videoFile!!.exists()) {
            callback.onSuccess(videoFile!!)
        } else {
            downloadVideo(callback)
        }
    }

    /**
     * The poster replaces the thumbnail image when it loads; if it cannot load, the thumbnail view
     * is hidden.
     */
    override fun loadThumbnail() {
        super.loadThumbnail()
        val data = source?.source ?: return
        ImageLoader.get(context)
            .load(data.poster, object : BitmapCallback {
                override fun onLoadSuccess(bitmap: Bitmap) {
                    ivThumbnail.setImageBitmap(bitmap)
                }

                override fun onLoadFailure() {
                    ivThumbnail.visibility = View.GONE
                }
            })
    }

    /**
     * For a missing cached copy, playback and caching run side by side: the download's success
     * only logs, and playback starts from the URL without waiting.
     */
    override fun loadVideo() {
        val mediaViewerData = source?.source
        if (mediaViewerData == null) {
            Toast.makeText(context, R.string.fin_applet_get_video_failed, Toast.LENGTH_SHORT).show()
            return
        }
        videoFile = File(getVideoFilePath(mediaViewerData) ?: "")
        FinAppTrace.d(LOG_TAG, "loadVideo ${videoFile?.exists()}")
        if (videoFile != null && videoFile!!.exists()) {
            startOnVideoFileExist()
        } else {
            showLoading()
            downloadVideo(object : AbsVideoPlayer.DownloadCallback {
                override fun onFailure() {
                    ActivityTransitions.showToast(context, R.string.fin_applet_get_video_failed)
                }

                override fun onSuccess(file: File) {
                    FinAppTrace.d(LOG_TAG, "loadVideo downloadVideo success")
                }
            })
            // A null URL is passed as an empty string.
            start(mediaViewerData.url ?: "")
        }
    }

    /**
     * Closing the player acts like pressing back when it sits inside an Activity; in any other
     * context nothing further happens.
     */
    override fun onClose() {
        super.onClose()
        (context as? Activity)?.onBackPressed()
    }

    override fun release() {
        super.release()
        FinAppTrace.d(LOG_TAG, "release $isDownloadingVideoFile")
        // Cancelling makes OkHttp report failure, so the callback still fires after release.
        call?.cancel()
        // A file that was still being written is incomplete, so it is removed
        if (isDownloadingVideoFile) {
            videoFile?.delete()
        }
    }

}
