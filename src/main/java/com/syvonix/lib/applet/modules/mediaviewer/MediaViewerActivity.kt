/*
 * Opens a full-screen pager of MediaViewerData items, started through the companion's start
 * method, which packs the list, starting index and cache directory into the intent. onCreate reads
 * those same extras back under the shared key constants, builds a MediaViewerAdapter over the list
 * and jumps to the index. Status-bar and back-press handling is passed to ActivityHelper around
 * the framework calls.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.view.ViewPager
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.util.extension.ActivityHelper
import com.syvonix.lib.applet.util.extension.DensityUtil
import com.syvonix.uniplugins_mopsdk.R

class MediaViewerActivity : BaseActivity() {

    companion object {

        const val EXTRA_MEDIA_DATA = "mediaData"
        const val EXTRA_INDEX = "index"
        const val EXTRA_MEDIA_FILE_CACHE_DIR = "mediaFileCacheDir"

        /**
         * With a shared element, the launch runs a scene transition whose name comes from a string
         * resource; the target layout must use the same name for the animation to pair up. With
         * null, it is a plain startActivity.
         */
        fun start(
            activity: Activity,
            data: ArrayList<MediaViewerData>?,
            index: Int,
            shareElement: View?,
            mediaFileCacheDir: String
        ) {
            val intent = Intent(activity, MediaViewerActivity::class.java)
                .putParcelableArrayListExtra(EXTRA_MEDIA_DATA, data)
                .putExtra(EXTRA_INDEX, index)
                .putExtra(EXTRA_MEDIA_FILE_CACHE_DIR, mediaFileCacheDir)
            if (shareElement == null) {
                activity.startActivity(intent)
            } else {
                val shareElementName = activity.getString(R.string.fin_applet_share_element)
                val options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                        activity,
                        shareElement,
                        shareElementName
                    ).toBundle()
                ActivityCompat.startActivity(activity, intent, options)
            }
        }
    }

    override fun onBackPressed() {
        // The helper runs before super.onBackPressed, while the activity is still showing and not
        // yet finishing.
        ActivityHelper.beforeBackPressed(this)
        super.onBackPressed()
    }

    private fun configStatusBar(context: Context, window: Window) {
        ActivityHelper.prepareStatusBar(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configStatusBar(this, window)
        setContentView(R.layout.fin_applet_activity_media_viewer)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        val intent = intent
        val mediaData = intent.getParcelableArrayListExtra<MediaViewerData>(EXTRA_MEDIA_DATA)
        val index = intent.getIntExtra(EXTRA_INDEX, 0)
        // The cache directory extra is required: launching without it throws here, whereas a
        // missing index falls back to 0.
        val mediaFileCacheDir = intent.getStringExtra(EXTRA_MEDIA_FILE_CACHE_DIR)!!
        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        // A missing media list becomes an empty adapter rather than a crash, so the pager simply
        // shows no pages.
        viewPager.adapter = MediaViewerAdapter(this, mediaData ?: emptyList(), mediaFileCacheDir)
        viewPager.currentItem = index
        viewPager.pageMargin = DensityUtil.dp2px(viewPager, 16f)
        // ActivityHelper.afterViewerShown runs 2000 ms after creation, posted on the pager so it
        // runs on the main thread.
        viewPager.postDelayed({ ActivityHelper.afterViewerShown(this) }, 2000)
    }

}
