package com.syvonix.lib.applet.model

import android.view.View

/**
 * A null receiver, or a block returning false, yields false.
 */
fun PlayerOptions?.isAttributeEnable(block: (PlayerOptions) -> Boolean): Boolean {
    return this?.run(block) == true
}

fun PlayerOptions?.visibility(block: (PlayerOptions) -> Boolean): Int {
    return if (isAttributeEnable(block)) View.VISIBLE else View.GONE
}

fun PlayerOptions?.isPlayGestureEnable(): Boolean {
    return isAttributeEnable {
        it.enablePlayGesture == true
    }
}

/**
 * When the option is unset this defaults to true, but a null receiver still yields false.
 */
fun PlayerOptions?.autoPauseIfOpenNative(): Boolean {
    return isAttributeEnable {
        it.autoPauseIfOpenNative ?: true
    }
}
