/*
 * Holds four optional frame values and merges partial updates into them; a field left null in an
 * update keeps its current value.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class Position(
    var height: Float?,
    var left: Float?,
    var top: Float?,
    var width: Float?
) {
    override fun toString(): String {
        return "Position(left=$left, top=$top, width=$width, height=$height)"
    }

    /**
     * Copies only non-null fields, e.g. update(Position(null, 5f, null, null)) sets left to 5 and
     * leaves the other three unchanged.
     */
    fun update(position: Position){
        position.height?.let {
            height =  it
        }
        position.left?.let {
            left =  it
        }
        position.top?.let {
            top =  it
        }
        position.width?.let {
            width =  it
        }
    }
}
