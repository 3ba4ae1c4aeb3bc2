/*
 * Pairs slide_in_right with slide_out_left; reverse() gives SlideFromLeftToRightAnim, and that
 * object reverses back to here.
 */
package com.syvonix.lib.applet.anim

import com.syvonix.uniplugins_mopsdk.R

object SlideFromRightToLeftAnim : Anim() {
    override fun reverse(): Anim = SlideFromLeftToRightAnim

    override val enterAnim: Int
        get() = R.anim.slide_in_right

    override val exitAnim: Int
        get() = R.anim.slide_out_left
}
