/*
 * Config entry with a string key and an untyped value, whose runtime type Gson picks on parsing.
 */
package com.syvonix.lib.applet.rest.model

data class GrayAppletVersionConfig(
    val key: String,
    val value: Any,
)
