/*
 * Carries only the id of the view to remove.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class RemoveParams(val viewId: String) {
    override fun toString(): String {
        return "RemoveParams(viewId=$viewId)"
    }
}
