/*
 * Fade transition that is its own reverse, so reversing it changes nothing.
 */
package com.syvonix.lib.applet.anim

import com.syvonix.uniplugins_mopsdk.R

object FadeInAnim : Anim() {
    override fun reverse(): Anim = this

    override val enterAnim: Int
        get() = R.anim.fadein

    override val exitAnim: Int
        get() = R.anim.fadeout
}
