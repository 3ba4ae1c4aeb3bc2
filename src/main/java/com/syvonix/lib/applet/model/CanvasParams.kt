/*
 * Groups a canvas id with its position, disableScroll flag and zIndex value.
 */
package com.syvonix.lib.applet.model

import com.syvonix.lib.applet.page.components.coverview.model.Position

data class CanvasParams(
    val canvasId: String,
    val position: Position,
    val disableScroll: Boolean,
    val zIndex: Int
)
