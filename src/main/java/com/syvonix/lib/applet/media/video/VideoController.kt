package com.syvonix.lib.applet.media.video

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import com.syvonix.uniplugins_mopsdk.R

internal class VideoController {
    /**
     * Makes the view visible at animation start so the whole animation is seen.
     */
    class ShowViewOnStartListener(private val view: View) : SelfRemovingAnimatorListener() {

        override fun onAnimationStart(animation: Animator?) {
            super.onAnimationStart(animation)

            view.visibility = View.VISIBLE
        }
    }

    /**
     * Removes the view from layout once the animation ends, then detaches.
     */
    class HideViewOnEndListener(private val view: View) : SelfRemovingAnimatorListener() {
        override fun onAnimationEnd(animation: Animator?) {
            super.onAnimationEnd(animation)
            view.visibility = View.GONE
        }
    }

    class HideOnEndListener(private val view: View) : SelfRemovingAnimatorListener() {
        override fun onAnimationEnd(animation: Animator?) {
            super.onAnimationEnd(animation)

            view.visibility = View.GONE
        }
    }

    /**
     * Shows the view when the animation starts, then detaches on end or cancel.
     */
    class ShowOnStartListener(private val view: View) : SelfRemovingAnimatorListener() {
        override fun onAnimationStart(animation: Animator?) {
            super.onAnimationStart(animation)

            view.visibility = View.VISIBLE
        }
    }

    class DelayedRunnableListener(
        arg: Animator.AnimatorListener?,
        private val view: View,
        private val runnable: Runnable?,
        showChainable: Animator.AnimatorListener?
    ) : ChainedAnimatorListener(arg) {

        /**
         * After the animation ends, the runnable is posted 4000 ms later. It is stored in the view
         * tag under this id so it can be looked up from the view.
         */
        override fun onAnimationEnd(animation: Animator?) {
            super.onAnimationEnd(animation)

            runnable?.let {
                view.postDelayed(it, 4000)
                view.setTag(R.id.fin_applet_animation_delay_runnable, it)
            }
        }
    }

    /**
     * Not self-removing, so the callback runs on every end while it stays attached.
     */
    class ShowOnEndListener(private val callback: () -> Unit) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            super.onAnimationEnd(animation)
            callback()
        }
    }
}
