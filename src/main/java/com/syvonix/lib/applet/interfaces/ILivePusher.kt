/*
 * Contract for a pluggable live streaming publisher view, following the same create, event
 * handler, update and destroy pattern as ILivePlayer and ICamera. onCreateLivePusher returns the
 * View and receives a Callback for stream state, network status, errors, audio volume and
 * background music progress. onCreateEventHandler binds a View to an EventHandler covering start,
 * stop, pause and resume, camera switching, torch, snapshot, preview, background music playback,
 * and background music and microphone volume.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

interface ILivePusher {

    /**
     * Every command receives a map of arguments and reports through INativeView.ICallback. The BGM
     * methods cover play, pause, resume, stop and volume, and a separate setter adjusts the
     * microphone volume.
     */
    interface EventHandler {
        fun livePusherStart(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun livePusherStop(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun livePusherPause(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun livePusherResume(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun livePusherSwitchCamera(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun livePusherSnapshot(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun livePusherToggleTorch(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun livePusherPlayBGM(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun livePusherPauseBGM(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun livePusherStopBGM(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun livePusherResumeBGM(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun livePusherSetBGMVolume(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun livePusherSetMICVolume(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun livePusherStartPreview(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun livePusherStopPreview(data: Map<String, Any?>, callback: INativeView.ICallback)
    }

    /**
     * onBgmStart and onBgmComplete carry no data, while onBgmProgress passes its values in a map.
     * onError also receives details as a map, unlike ICamera.Callback.onError, which takes no
     * arguments.
     */
    interface Callback {
        fun onStateChange(params: Map<String, Any?>)
        fun onNetStatus(params: Map<String, Any?>)
        fun onError(params: Map<String, Any?>)
        fun onBgmStart()
        fun onBgmProgress(params: Map<String, Any?>)
        fun onBgmComplete()
        fun onAudioVolumeNotify(params: Map<String, Any?>)
    }

    fun onCreateLivePusher(
        context: Context,
        params: LivePusherParams,
        nativeViewParams: ShowNativeViewParams,
        callback: Callback
    ): View

    /**
     * Returns nothing and takes an existing View, so the changed params are applied to that view
     * in place.
     */
    fun onUpdateLivePusher(
        context: Context,
        params: LivePusherParams,
        nativeViewParams: ShowNativeViewParams,
        view: View
    )

    fun onDestroyLivePusher(context: Context, nativeViewId: String, view: View)

    /**
     * Builds the command handler for one pusher instance, identified by nativeViewId together with
     * its View.
     */
    fun onCreateEventHandler(
        context: Context,
        nativeViewId: String,
        view: View
    ): EventHandler

}
