/*
 * Pairs the slide_in_bottom enter with the slide_out_top exit; reverse() gives
 * SlideFromTopToBottomAnim, whose pair is the mirror image.
 */
package com.syvonix.lib.applet.anim

import com.syvonix.uniplugins_mopsdk.R

object SlideFromBottomToTopAnim : Anim() {
    override fun reverse(): Anim = SlideFromTopToBottomAnim

    override val enterAnim: Int
        get() = R.anim.slide_in_bottom

    override val exitAnim: Int
        get() = R.anim.slide_out_top
}
