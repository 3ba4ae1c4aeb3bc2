/*
 * Holds the text content and text styling of a cover view's label. Every field is optional, so one
 * Label can act as a partial patch for another.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class Label(
        var color: String?,
        var content: String?,
        var fontSize: Float?,
        var letterSpacing: Float?,
        var fontWeight: String?,
        var lineBreak: String?,
        var lineHeight: Double?,
        var textAlign: String?,
        var whiteSpace: String?
) {

    /**
     * Overwrites only the fields that are non-null in label. For example, a patch with only
     * content set changes the text and keeps the current color and fontSize.
     */
    fun update(
            label: Label
    ) {
        label.color?.let {
            this.color = it
        }
        label.content?.let {
            this.content = it
        }
        label.fontSize?.let {
            this.fontSize = it
        }
        label.letterSpacing?.let {
            this.letterSpacing = it
        }
        label.fontWeight?.let {
            this.fontWeight = it
        }
        label.lineBreak?.let {
            this.lineBreak = it
        }
        label.lineHeight?.let {
            this.lineHeight = it
        }
        label.textAlign?.let {
            this.textAlign = it
        }
        label.whiteSpace?.let {
            this.whiteSpace = it
        }
    }

    /**
     * Prints all nine properties in constructor order.
     */
    override fun toString(): String {
        return "Label(color=$color, content=$content, fontSize=$fontSize, letterSpacing=$letterSpacing, fontWeight=$fontWeight, lineBreak=$lineBreak, lineHeight=$lineHeight, textAlign=$textAlign, whiteSpace=$whiteSpace)"
    }
}
