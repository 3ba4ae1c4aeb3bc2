/*
 * Carries a page's id and path as an event payload.
 */
package com.syvonix.lib.applet.modules.report.model

data class PageShowEventPayload(
        // 页面编号
        private val page_id: String,
        // 页面路径
        private val path: String
) : EventPayload()
