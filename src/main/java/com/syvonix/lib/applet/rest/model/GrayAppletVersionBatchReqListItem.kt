/*
 * Batch request entry pairing one applet id with its key-value config entries.
 */
package com.syvonix.lib.applet.rest.model

data class GrayAppletVersionBatchReqListItem(
    val appId: String,
    val confList: List<GrayAppletVersionConfig>,
)
