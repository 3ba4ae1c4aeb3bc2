/*
 * Defines what a RefreshLayout asks of a header: its sizes and animation durations, plus notice of
 * each refresh stage and scroll step. Every callback receives the layout.
 */
package com.syvonix.lib.applet.page.view.refresh

interface RefreshHeader {
    fun getViewHeight(): Int
    fun getMaxDragHeight(): Int
    fun getReboundDuration(): Long
    fun getCloseDuration(): Long
    fun onPrepare(refreshLayout: RefreshLayout)
    fun onReset(refreshLayout: RefreshLayout)
    fun onRefresh(refreshLayout: RefreshLayout)
    fun onComplete(refreshLayout: RefreshLayout, success: Boolean)
    fun onScroll(refreshLayout: RefreshLayout, scrollY: Int, scrollPercent: Float, isDown: Boolean)
}
