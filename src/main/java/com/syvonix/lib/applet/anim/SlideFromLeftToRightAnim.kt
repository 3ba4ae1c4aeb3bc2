/*
 * Pairs slide_in_left with slide_out_right; reverse() gives SlideFromRightToLeftAnim, so reversing
 * twice returns this object.
 */
package com.syvonix.lib.applet.anim

import com.syvonix.uniplugins_mopsdk.R

object SlideFromLeftToRightAnim : Anim() {
    override fun reverse(): Anim = SlideFromRightToLeftAnim

    override val enterAnim: Int
        get() = R.anim.slide_in_left

    override val exitAnim: Int
        get() = R.anim.slide_out_right
}
