/*
 * Defines a native overlay view that keeps its own layout params, an optional parent overlay, a
 * touch callback and an adapter of type T.
 */
package com.syvonix.lib.applet.cover

import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

interface Cover<T : CoverView> {
    interface CoverCallback {
        fun onTouch(cover: Cover<out CoverView>, ev: MotionEvent)
    }

    val contentView: FrameLayout

    var parentCover: Cover<out CoverView>?

    var coverParams: CoverParams

    val callback: CoverCallback

    val coverAdapter: T

    fun addCover(cover: Cover<out CoverView>)

    fun applyCoverParams(coverParams: CoverParams)

    /**
     * Updates the stored params in place from the argument, then applies the stored object rather
     * than the argument.
     */
    fun updateParams(coverParams: CoverParams) {
        this.coverParams.update(coverParams)
        applyCoverParams(this.coverParams)
    }
}
