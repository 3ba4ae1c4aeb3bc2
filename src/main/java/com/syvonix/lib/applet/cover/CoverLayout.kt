package com.syvonix.lib.applet.cover

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A page's layer of covers, laid over its web view. Touches that hit no cover go through to the
 * page below.
 */
class CoverLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Covers that reach past this layer's bounds are still drawn instead of being cut off.
     */
    init {
        clipChildren = false
    }
}
