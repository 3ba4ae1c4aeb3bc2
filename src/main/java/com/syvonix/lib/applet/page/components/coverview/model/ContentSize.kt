/*
 * Holds a mutable size whose update merges only the known dimensions from another size.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class ContentSize(var width: Float?, var height: Float?) {
    /**
     * For example, (10, 5) updated with (null, 20) becomes (10, 20).
     */
    fun update(contentSize: ContentSize) {
        contentSize.width?.let { width = it.toFloat() }
        contentSize.height?.let { height = it.toFloat() }
    }
}
