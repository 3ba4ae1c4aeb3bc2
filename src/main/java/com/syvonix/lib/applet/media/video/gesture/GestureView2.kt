/*
 * A touch view that hands its touch events to a VideoGestureHandler while one is set and not
 * disabled; otherwise standard View handling applies. The handler sees every down, move, up and
 * cancel event. How those events are consumed is decided per action in onTouchEvent.
 */
package com.syvonix.lib.applet.media.video.gesture

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.syvonix.lib.applet.media.video.VideoGestureHandler
import com.syvonix.lib.applet.util.extension.BooleanUtils

class GestureView2 : View {

    var videoGestureHandler: VideoGestureHandler? = null
        set(value) {
            field = value
        }

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (videoGestureHandler == null || BooleanUtils.orFalse(videoGestureHandler?.isDisabled())) {
            return super.onTouchEvent(event)
        }
        // Returning true on ACTION_DOWN claims the gesture, so this view keeps receiving the later
        // MOVE, UP and CANCEL events. A MOVE is consumed only when the handler reports true;
        // otherwise it falls through to the base view.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                videoGestureHandler?.handleTouchEvent(event)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (videoGestureHandler?.handleTouchEvent(event) == true) {
                    return true
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // UP and CANCEL go to the handler first and then still reach the base View, so the
                // view's default end-of-gesture handling runs as well.
                videoGestureHandler?.handleTouchEvent(event)
                return super.onTouchEvent(event)
            }
            else -> {
                // do nothing
            }
        }
        return super.onTouchEvent(event)
    }
}
