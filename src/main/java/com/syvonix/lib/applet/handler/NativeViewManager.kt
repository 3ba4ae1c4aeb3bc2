/*
 * Holds the host's choice of native view implementations as classes, not instances. There is one
 * optional class each for the live player, the live pusher and the camera, plus a map from a type
 * string to any other INativeView class. Setters and registerNativeView overwrite the stored
 * entry, so the last call for a slot or type wins. Readers get a single class by type, a copy of
 * the custom map, or a map from fixed type keys to the class names of the three built-in slots.
 */
package com.syvonix.lib.applet.handler

import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.sdk.api.INativeViewManager

class NativeViewManager : INativeViewManager {

    private var livePlayerClass: Class<out ILivePlayer>? = null
    private var livePusherClass: Class<out ILivePusher>? = null
    private var cameraClass: Class<out ICamera>? = null
    /**
     * LinkedHashMap keeps registration order, and re-registering a type replaces its class but
     * keeps the type's original position.
     */
    private val registeredViews: MutableMap<String, Class<out INativeView>> = LinkedHashMap()

    override fun unregisterNativeView(type: String) {
        registeredViews.remove(type)
    }

    override fun setCamera(cls: Class<out ICamera>) {
        cameraClass = cls
    }

    override fun getRegisterViews(): Map<String, Class<out INativeView>> {
        // Returns a copy, so callers cannot change the registry through it. The copy is a plain
        // HashMap, so registration order is lost.
        return HashMap(registeredViews)
    }

    override fun setLivePlayer(cls: Class<out ILivePlayer>) {
        livePlayerClass = cls
    }

    override fun registerNativeView(type: String, cls: Class<out INativeView>) {
        registeredViews[type] = cls
    }

    override fun getInnerRegisterViews(): Map<String, String> {
        // Only slots that were set appear, in the order live-player, live-pusher, camera. For
        // example, with only a camera class set, the result has one entry, "camera", mapped to
        // that class's Class.name.
        val views = LinkedHashMap<String, String>()
        livePlayerClass?.let { views["live-player"] = it.name }
        livePusherClass?.let { views["live-pusher"] = it.name }
        cameraClass?.let { views["camera"] = it.name }
        return views
    }

    override fun getRegisterView(type: String): Class<out INativeView>? {
        return registeredViews[type]
    }

    override fun setLivePusher(cls: Class<out ILivePusher>) {
        livePusherClass = cls
    }
}
