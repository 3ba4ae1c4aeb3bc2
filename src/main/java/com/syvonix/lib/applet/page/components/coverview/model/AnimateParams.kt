/*
 * Describes one cover-view animation: the target view, its duration, the easing name and an
 * optional final style.
 */
package com.syvonix.lib.applet.page.components.coverview.model

internal data class AnimateParams(
        // 动画持续时间
        val duration: Long,
        val easing: String,
        // 动画结束时的数据
        val finalStyle: FinalStyle?,
        val viewId: String
)
