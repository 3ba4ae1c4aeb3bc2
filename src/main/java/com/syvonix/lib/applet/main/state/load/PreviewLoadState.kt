/*
 * Activity state for loading a preview, whose constructor immediately runs the inherited onEnter
 * step.
 */
package com.syvonix.lib.applet.main.state.load

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.ActivityState

class PreviewLoadState(activity: FinAppHomeActivity) : ActivityState(activity) {
    init {
        onEnter()
    }
}
