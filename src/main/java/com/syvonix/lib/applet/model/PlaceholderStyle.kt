package com.syvonix.lib.applet.model

/**
 * Font weight is kept as a string, normal or bold, and color as a CSS-style string, not parsed
 * here.
 */
data class PlaceholderStyle(
    val fontSize: Float,                // 占位符字号
    val fontWeight: String,             //  可选值有：normal|bold
    val color: String                   // 占位符颜色, 例如: blue, #FF0000, rgb(255, 0, 0)
) {
}
