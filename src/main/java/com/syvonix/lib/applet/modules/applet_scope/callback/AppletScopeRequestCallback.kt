package com.syvonix.lib.applet.modules.applet_scope.callback

/**
 * Answer of a scope request: true when the user (or a stored or automatic grant) allows it.
 */
interface AppletScopeRequestCallback {
    /**
     * allow is true to grant the scope and false to refuse it.
     */
    fun allow(allow: Boolean)
}
