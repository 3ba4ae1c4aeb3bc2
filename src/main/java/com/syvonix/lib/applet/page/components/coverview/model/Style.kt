/*
 * Holds optional styling values that start unset and are merged over time. update copies only the
 * non-null fields of another Style, so a caller can send just what changed and earlier values
 * remain.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class Style(
    var bgColor: String?,
    var borderColor: String?,
    var borderRadius: Float?,
    var borderWidth: Float?,
    var contentSize: ContentSize?,
    var fixed: Boolean?,
    var needScrollEvent: Boolean?,
    var opacity: Float?,
    var overflow: String?,
    var padding: List<Int>?,
    var rotate: Float?,
    var scaleX: Float?,
    var scaleY: Float?,
    var zIndex: Int?
) {
    override fun toString(): String {
        return "Style(bgColor=$bgColor, borderColor=$borderColor, borderRadius=$borderRadius, " +
                "borderWidth=$borderWidth, contentSize=$contentSize, fixed=$fixed, needScrollEvent=$needScrollEvent, " +
                "opacity=$opacity, overflow=$overflow, padding=$padding, rotate=$rotate, scaleX=$scaleX, " +
                "scaleY=$scaleY, zIndex=$zIndex)"
    }

    /**
     * Mutates this instance in place; because null means unchanged, an update can never reset a
     * field back to null.
     */
    fun update(style: Style){
        style.bgColor?.let {
            bgColor = it
        }
        style.borderColor?.let {
            borderColor = it
        }
        style.borderRadius?.let {
            borderRadius = it
        }
        style.borderWidth?.let {
            borderWidth = it
        }
        // Once present, contentSize is merged through its own update; when absent, the incoming
        // object is stored as is, so both Styles share it.
        style.contentSize?.let {
            if (contentSize == null) {
                contentSize = it
            } else {
                contentSize?.update(it)
            }
        }
        style.fixed?.let {
            fixed = it
        }
        style.needScrollEvent?.let {
            needScrollEvent = it
        }
        style.opacity?.let {
            opacity = it
        }
        style.overflow?.let {
            overflow = it
        }
        // The padding list is replaced whole, not merged element by element.
        style.padding?.let {
            padding = it
        }
        style.rotate?.let {
            rotate = it
        }
        style.scaleX?.let {
            scaleX = it
        }
        style.scaleY?.let {
            scaleY = it
        }
        style.zIndex?.let {
            zIndex = it
        }
    }
}
