/*
 * Declares a registry from a string type to an INativeView class, with lookup of one class or the
 * whole map, plus setters for the ILivePlayer, ILivePusher and ICamera classes.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView

interface INativeViewManager {

    fun registerNativeView(type: String, clazz: Class<out INativeView>)

    fun unregisterNativeView(type: String)

    fun getInnerRegisterViews(): Map<String, String>

    fun getRegisterView(type: String): Class<out INativeView>?

    fun getRegisterViews(): Map<String, Class<out INativeView>>

    fun setLivePlayer(clazz: Class<out ILivePlayer>)

    fun setLivePusher(clazz: Class<out ILivePusher>)

    fun setCamera(clazz: Class<out ICamera>)
}
