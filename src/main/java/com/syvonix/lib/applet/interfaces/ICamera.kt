/*
 * Contract for a pluggable camera view. onCreateCamera builds the View from CameraParams and
 * layout params and receives the Callback for reporting init, scanned codes, stop and errors.
 * onCreateEventHandler wraps a View for a given nativeViewId so photo, recording, zoom and
 * frame-listening commands can reach it. onUpdateCamera and onDestroyCamera take a View back to
 * apply new params or tear it down.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

interface ICamera {

    /**
     * Each command gets its arguments as a loosely typed map and answers through the onSuccess or
     * onFail path of INativeView.ICallback.
     */
    interface EventHandler {
        fun takeCameraPhoto(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun startCameraRecord(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun stopCameraRecord(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun setCameraZoom(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun cameraFrameListenerStart(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun cameraFrameListenerStop(data: Map<String, Any?>, callback: INativeView.ICallback)
    }

    interface Callback {
        fun onInitDone(params: Map<String, Any?>)
        fun onScanCode(params: Map<String, Any?>)
        fun onStop()
        fun onError()
    }

    fun onCreateCamera(
        context: Context,
        params: CameraParams,
        nativeViewParams: ShowNativeViewParams,
        callback: Callback
    ): View

    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler

    fun onUpdateCamera(
        context: Context,
        params: CameraParams,
        nativeViewParams: ShowNativeViewParams,
        view: View
    )

    fun onDestroyCamera(context: Context, nativeViewId: String, view: View)

}
