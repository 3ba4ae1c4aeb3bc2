package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.graphics.Bitmap
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.media.VideoSource
import java.io.File

/**
 * The viewer's pages: an image page shows the image fitted to the screen (a tap closes the
 * viewer); a video page is a VideoPlayer that caches a network video in mediaFileCacheDir.
 */
internal class MediaViewerAdapter(
    private val activity: Activity,
    private val data: List<MediaViewerData>,
    mediaFileCacheDir: String
) : PagerAdapter() {

    /**
     * The player joins the cache folder and a file name directly, so it gets a trailing separator.
     */
    private val videoFileCacheDir =
        if (mediaFileCacheDir.endsWith(File.separator)) mediaFileCacheDir else mediaFileCacheDir + File.separator

    override fun getCount(): Int = data.size

    /**
     * instantiateItem returns the page view itself as the key object.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = data[position]
        // Any type other than video is shown as an image.
        val page = if (item.type == MediaViewerData.MEDIA_TYPE_VIDEO) {
            VideoPlayer(activity).apply {
                videoFileCacheDir = this@MediaViewerAdapter.videoFileCacheDir
                // Neighbouring pages are built before they are shown, so videos wait for a play
                // instead of starting off-screen.
                setVideoSource(VideoSource("video", item), autoPlay = false)
            }
        } else {
            ImageView(activity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setOnClickListener { activity.onBackPressed() }
                ImageLoader.get(activity).load(item.url, object : BitmapCallback {
                    override fun onLoadSuccess(r: Bitmap) {
                        // The load callback may run on a worker thread, so the bitmap is set on
                        // the view's thread.
                        post { setImageBitmap(r) }
                    }

                    // A failed load leaves the page blank.
                    override fun onLoadFailure() {
                    }
                })
            }
        }
        container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (obj as? VideoPlayer)?.release()
        container.removeView(obj as View)
    }
}
