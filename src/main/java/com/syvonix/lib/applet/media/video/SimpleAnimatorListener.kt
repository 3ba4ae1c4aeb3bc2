package com.syvonix.lib.applet.media.video

import android.animation.AnimatorListenerAdapter

/**
 * An animator listener whose callbacks all do nothing, for subclasses that override only the ones
 * they need. The reverse-aware overloads fall back to the plain callbacks.
 */
open class SimpleAnimatorListener : AnimatorListenerAdapter()
