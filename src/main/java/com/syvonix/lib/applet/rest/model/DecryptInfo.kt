/*
 * Pairs a payload of type T with a uuid string.
 */
package com.syvonix.lib.applet.rest.model

data class DecryptInfo<T>(val data: T, val uuid: String)
