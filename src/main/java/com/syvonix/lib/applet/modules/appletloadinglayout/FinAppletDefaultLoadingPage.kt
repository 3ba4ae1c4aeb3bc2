/*
 * Default loading page that fills in the two layouts its base class inflates. onUpdate sets the
 * title right away and, when the avatar URL has text, asks ImageLoader for a drawable. A
 * successful load is posted to the main handler before any view is touched, and a failed load
 * leaves the layout as it is. The failure overloads only set text, and nothing in this class
 * changes which layout is visible.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.modules.imageloader.DrawableCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.utils.MainHandlerHolder
import com.syvonix.lib.applet.util.extension.isNotEmptyText
import com.syvonix.uniplugins_mopsdk.R

class FinAppletDefaultLoadingPage(context: Context) : IFinAppletLoadingPage(context) {

    /**
     * These getters have no backing field, so they already return the right id while the base
     * constructor inflates the layouts, before this subclass has finished initializing.
     */
    override val loadingLayoutRes: Int
        get() = R.layout.fin_applet_fin_applet_default_loading_layout

    override val failureLayoutRes: Int
        get() = R.layout.fin_applet_fin_applet_default_failure_layout

    override fun onUpdate(appTitle: String, appAvatarUrl: String) {

        loadingLayout.findViewById<TextView>(R.id.tvTitle).text = appTitle
        // When the URL fails isNotEmptyText, no load starts and ivAvatar keeps whatever the layout
        // defines.
        if (appAvatarUrl.isNotEmptyText()) {
            ImageLoader.get(context).load(appAvatarUrl, object : DrawableCallback {
                override fun onLoadFailure() {

                }

                override fun onLoadSuccess(drawable: Drawable) {
                    // Posting to the main handler keeps the view changes on the UI thread,
                    // whatever thread the callback runs on.
                    MainHandlerHolder.getMainHandler().post {
                        loadingLayout.findViewById<RoundedImageView>(R.id.ivAvatar).setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))
                        loadingLayout.findViewById<RoundedImageView>(R.id.ivAvatar).setImageDrawable(drawable)
                    }
                }
            })
        }
    }

    override fun onLoadingFailure(msg: String) {
        failureLayout.findViewById<TextView>(R.id.tvLoadingFailed).text = msg
    }

    /**
     * Unlike the one-argument overload, this also replaces the failure title, so the title the
     * layout defines is overwritten.
     */
    override fun onLoadingFailure(title: String, msg: String) {
        failureLayout.findViewById<TextView>(R.id.tvLoadingFailedTitle).text = title
        failureLayout.findViewById<TextView>(R.id.tvLoadingFailed).text = msg
    }

}
