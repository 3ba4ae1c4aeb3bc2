package com.syvonix.lib.applet.cover

import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/**
 * The view work a cover hands to its adapter: attaching the cover to its parent and applying its
 * params (position, size, style) to the view.
 */
interface CoverView {

    fun addCover(parent: FrameLayout, coverParams: CoverParams)

    /**
     * Expected to run more than once for the same cover. CoverImageView relies on this and reloads
     * only when the url changes.
     */
    fun applyCoverParams(coverParams: CoverParams)
}
