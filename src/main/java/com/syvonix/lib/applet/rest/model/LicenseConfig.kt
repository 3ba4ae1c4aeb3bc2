/*
 * Wraps license settings with the time they were cached, round-trips through JSON via the shared
 * gSon instance, and reports when the cache is older than one day.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.common.gSon

data class LicenseConfig(
    val config: LicenseConfigInfo,
    var cacheTime: Long
) {

    fun isCacheTimeout(): Boolean {
        // Stale once at least 86,400 seconds have passed since cacheTime; for example, 25 hours
        // later returns true.
        return System.currentTimeMillis() - cacheTime >= CACHE_TIMEOUT
    }

    fun toJson(): String {
        return gSon.toJson(this)
    }

    companion object {

        // 默认一天的缓存
        private const val CACHE_TIMEOUT = 1 * 24 * 60 * 60 * 1000

        /**
         * Returns null and prints the stack trace instead of throwing on malformed JSON.
         */
        fun fromJson(json: String): LicenseConfig? {
            return try {
                gSon.fromJson(json, LicenseConfig::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

}
