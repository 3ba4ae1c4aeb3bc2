/*
 * Holds one cached rendering result as a string payload stored under an id.
 */
package com.syvonix.lib.applet.db.entity

data class RenderingCache(
        val id: String,
        val data: String
)
