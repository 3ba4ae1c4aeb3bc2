/*
 * Base animator listener that detaches itself once its animation ends or is cancelled, so it fires
 * for one run only; subclasses keep this by calling super.
 */
package com.syvonix.lib.applet.media.video

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

open class SelfRemovingAnimatorListener : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator?) {
        super.onAnimationEnd(animation)

        animation?.removeListener(this)
    }

    override fun onAnimationCancel(animation: Animator?) {
        super.onAnimationCancel(animation)

        animation?.removeListener(this)
    }

    override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
        super.onAnimationEnd(animation, isReverse)

        animation?.removeListener(this)
    }
}
