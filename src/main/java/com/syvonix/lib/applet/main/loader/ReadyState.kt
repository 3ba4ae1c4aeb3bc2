/*
 * Startup state whose constructor immediately runs the inherited onEnter step.
 */
package com.syvonix.lib.applet.main.loader

import com.syvonix.lib.applet.main.FinAppHomeActivity

class ReadyState(activity: FinAppHomeActivity) : StartupState(activity) {
    init {
        onEnter()
    }
}
