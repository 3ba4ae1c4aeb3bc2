/*
 * Holds the mutable parameters of one cover view, where viewId and parentId are fixed and every
 * other field can be patched. update treats an incoming CoverParams as a patch: a null field there
 * means "leave as is", so it can never clear a value. Label, Position and Style are merged through
 * their own update methods rather than being replaced whole.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class CoverParams(
        var accessibility: Boolean?,
        var ariaLabel: String?,
        var ariaRole: String?,
        var clickable: Boolean?,
        var data: String?,
        var fixed: Boolean?,
        var gesture: Boolean?,
        var inKeyboardAccessory: Boolean?,
        var label: Label?,
        var notCoverRect: Boolean?,
        val parentId: String?,
        var position: Position?,
        var sendTo: String?,
        var style: Style?,
        var url: String?,
        val viewId: String,
        var zIndex: Int?
) {

    // Copies every non-null value from coverParams; parentId and viewId are left unchanged
    fun update(
            coverParams: CoverParams
    ) {
        coverParams.accessibility?.let {
            this.accessibility = it
        }
        coverParams.ariaLabel?.let {
            this.ariaLabel = it
        }
        coverParams.ariaRole?.let {
            this.ariaRole = it
        }
        coverParams.clickable?.let {
            this.clickable = it
        }
        coverParams.data?.let {
            this.data = it
        }
        coverParams.fixed?.let {
            this.fixed = it
        }
        coverParams.gesture?.let {
            this.gesture = it
        }
        coverParams.inKeyboardAccessory?.let {
            this.inKeyboardAccessory = it
        }
        // When no label is held yet, the incoming object itself is stored, so later merges into
        // this.label also change the object coverParams refers to. An existing label is merged
        // field by field instead.
        coverParams.label?.let {
            this.label?.update(it) ?: run {
                this.label = it
            }
        }
        coverParams.notCoverRect?.let {
            this.notCoverRect = it
        }
        // Position and style follow the same rule as label: merge into an existing object, or
        // adopt the incoming one when none is held.
        coverParams.position?.let {
            this.position?.update(it) ?: run {
                this.position = it
            }
        }
        coverParams.sendTo?.let {
            this.sendTo = it
        }
        coverParams.style?.let {
            this.style?.update(it) ?: run {
                this.style = it
            }
        }
        coverParams.url?.let {
            this.url = it
        }
        coverParams.zIndex?.let {
            this.zIndex = it
        }
    }
}
