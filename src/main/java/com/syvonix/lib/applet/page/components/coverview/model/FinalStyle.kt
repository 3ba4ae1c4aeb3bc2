/*
 * Holds optional position, opacity, rotation and scale values that cannot be changed.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class FinalStyle(val left: Float?, val opacity: Float?, val rotate: Float?, val scaleX: Float?, val scaleY: Float?, val top: Float?)
