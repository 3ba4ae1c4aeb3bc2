/*
 * License settings: a common APM switch and URL, plus an optional domain.
 */
package com.syvonix.lib.applet.rest.model

data class LicenseConfigInfo(
    val openCommonAPM: Boolean,
    val commonAPMUrl: String,
    val domain: String?
)
