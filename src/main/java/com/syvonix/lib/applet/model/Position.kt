/*
 * Rectangle for a view, given as a size plus left and top offsets.
 */
package com.syvonix.lib.applet.model

data class Position(
    var height: Double,
    var left: Double,
    var top: Double,
    var width: Double
)
