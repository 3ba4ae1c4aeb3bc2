/*
 * The secondary constructor sets the callback, adds a full-size image view and hands the cover to
 * its adapter. The adapter's addCover calls back into applyCoverParams, which applies layout and
 * style and starts a load only when the url changes. The loaded bitmap is shown through post, and
 * touches reach the callback only when the tap tracker reports a tap.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/**
 * cover-image: shows the image at params.url (a network url, a finfile:// path or a path in the
 * applet's package) and reports its size once loaded.
 */
class CoverImageView(context: Context) : FrameLayout(context), Cover<CoverAdapter> {

    interface CoverImageListener : Cover.CoverCallback {
        fun onCoverImageViewLoad(coverImage: CoverImageView, width: Int, height: Int)
    }

    override lateinit var callback: CoverImageListener

    override val coverAdapter: CoverAdapter = CoverAdapter(context, this, this)

    override var parentCover: Cover<out CoverView>? = null

    override val contentView: FrameLayout
        get() = this

    override lateinit var coverParams: CoverParams

    private val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_XY
    }

    private val tapTracker = CoverTapTracker()

    /**
     * This is the last url handed to the loader, so applying the same params again does not start
     * a second load.
     */
    private var loadedUrl: String? = null

    constructor(
        context: Context,
        parent: FrameLayout,
        coverParams: CoverParams,
        callback: CoverImageListener
    ) : this(context) {
        // This must be set before addCover, because the load callback and touch handling both read
        // it.
        this.callback = callback
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        coverAdapter.addCover(parent, coverParams)
    }

    override fun addCover(cover: Cover<out CoverView>) {
        if (cover is View) {
            // -2 is WRAP_CONTENT for both sides; a cover that is not a View is ignored.
            addView(cover, -2, -2)
        }
    }

    override fun applyCoverParams(coverParams: CoverParams) {
        coverAdapter.applyCoverParams(coverParams)
        val url = coverParams.url
        if (!url.isNullOrEmpty() && url != loadedUrl) {
            loadedUrl = url
            loadImage(url)
        }
    }

    private fun loadImage(url: String) {
        val path = when {
            // Any url starting with http, https included, goes to the loader unchanged. A package
            // path such as /img/a.png loses its leading slash and is appended to the source path.
            url.startsWith("http") -> url
            url.startsWith("finfile://") -> FinAppDataSource.appConfig.getLocalFileAbsolutePath(context, url)
            else -> FinAppDataSource.appConfig.getMiniAppSourcePath(context) + url.removePrefix("/")
        }
        ImageLoader.get(context).load(path, object : BitmapCallback {
            override fun onLoadSuccess(bitmap: Bitmap) {
                // post runs the update on the view's UI thread, whatever thread the loader calls
                // back on.
                post {
                    imageView.setImageBitmap(bitmap)
                    callback.onCoverImageViewLoad(this@CoverImageView, bitmap.width, bitmap.height)
                }
            }

            override fun onLoadFailure() {
            }
        })
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (tapTracker.onTouchEvent(event)) {
            callback.onTouch(this, event)
        }
        // Only an explicit clickable of true consumes the event here; otherwise FrameLayout
        // decides.
        return coverParams.clickable == true || super.onTouchEvent(event)
    }
}
