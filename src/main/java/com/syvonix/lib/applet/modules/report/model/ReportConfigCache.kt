/*
 * Holds report settings, each with a default, and converts them to and from JSON through the
 * shared gSon object, with fromJson returning null instead of throwing when parsing fails.
 */
package com.syvonix.lib.applet.modules.report.model

import com.syvonix.lib.applet.modules.common.gSon

data class ReportConfigCache(
        val reportable: Boolean = true,
        val reportCountThreshold: Int = 100,
        val reportInterval: Int = 43200000,
        val reportMsgSizeThreshold: Int = 10240,
        val reportMsgTypes: List<String> = listOf("applet_start"),
        val cacheTime: Long = -1L
) {

    companion object {

        fun fromJson(json: String): ReportConfigCache? {
            return try {
                gSon.fromJson(json, ReportConfigCache::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                // A malformed string gives null rather than a default config, so callers must
                // handle the null case.
                null
            }
        }
    }

    fun toJson(): String {
        return gSon.toJson(this)
    }
}
