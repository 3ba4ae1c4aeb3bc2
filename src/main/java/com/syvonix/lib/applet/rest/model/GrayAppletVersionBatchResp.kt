/*
 * Batch response wrapping the apps returned as successful; the list may be null.
 */
package com.syvonix.lib.applet.rest.model

data class GrayAppletVersionBatchResp(
    val succDataList: List<FinStoreApp>?,
)
