/*
 * Pairs slide_in_top with slide_out_bottom; reverse() gives SlideFromBottomToTopAnim, which closes
 * the vertical pair.
 */
package com.syvonix.lib.applet.anim

import com.syvonix.uniplugins_mopsdk.R

object SlideFromTopToBottomAnim : Anim() {
    override fun reverse(): Anim = SlideFromBottomToTopAnim

    override val enterAnim: Int
        get() = R.anim.slide_in_top

    override val exitAnim: Int
        get() = R.anim.slide_out_bottom
}
