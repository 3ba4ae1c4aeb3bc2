/*
 * The operations a page uses to create, update, remove, reposition and hide keyboard accessory
 * popups. The JSON-taking calls report their result through a callback id.
 */
package com.syvonix.lib.applet.keyboardaccessory

import android.widget.FrameLayout

internal interface KeyboardAccessoryApi {

    fun insertAccessory(offset: Int, paramsJson: String?, callbackId: String?)

    fun updateAccessory(paramsJson: String?, callbackId: String?)

    fun removeAccessory(paramsJson: String?, callbackId: String?)

    fun repositionAll(inputId: Long, offset: Int)

    fun hideAll(inputId: Long)

    fun findByInputId(inputId: Long): KeyboardAccessoryWindow?

    fun findContentView(tag: String): FrameLayout?

    fun onDestroy()

}
