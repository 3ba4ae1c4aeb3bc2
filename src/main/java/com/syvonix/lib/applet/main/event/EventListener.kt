package com.syvonix.lib.applet.main.event

/**
 * Receives the named steps of an applet launch (get_applet_info_start, download_applet_done, ...),
 * optionally for one package of the applet.
 */
interface EventListener {

    fun dispatch(eventName: String, dispatch: Boolean)

    /**
     * Same as dispatch, tagged with the package the step belongs to.
     */
    fun dispatchWithName(packName: String, eventName: String, dispatch: Boolean)
}
