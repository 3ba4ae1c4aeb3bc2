package com.syvonix.lib.applet.cover

import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

interface Cover<T : CoverView> {
    interface CoverCallback {
        fun onTouch(cover: Cover<out CoverView>, ev: MotionEvent)
    }

    val contentView: FrameLayout

    /**
     * The parent cover is nullable, so a cover may have no enclosing cover.
     */
    fun setParentCover(cover: Cover<out CoverView>?)

    fun getParentCover(): Cover<out CoverView>?

    var coverParams: CoverParams

    fun updateParams(coverParams: CoverParams)
}
