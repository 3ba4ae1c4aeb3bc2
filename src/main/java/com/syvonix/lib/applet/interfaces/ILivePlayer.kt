/*
 * Contract for a pluggable live stream player view, shaped like ICamera. onCreateLivePlayer
 * returns a View built from LivePlayerParams and receives a Callback for state, network status,
 * audio volume, full screen and picture-in-picture events. onCreateEventHandler binds a View and
 * its nativeViewId to an EventHandler for play, stop, pause, resume, mute, snapshot and full
 * screen commands. onUpdateLivePlayer and onDestroyLivePlayer take an existing View rather than
 * creating one.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

interface ILivePlayer {
    /**
     * Every command receives its arguments as a map and must report its outcome through the given
     * callback's onSuccess or onFail.
     */
    interface EventHandler {
        fun livePlayerPlay(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun liveplayerStop(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun liveplayerPause(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun liveplayerResume(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun livePlayerMute(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun liveplayerSnapshot(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun liveplayerRequestFullScreen(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun livePlayerExitFullScreen(data: Map<String, Any?>, callback: INativeView.ICallback)
        fun livePlayerExitPictureInPicture(data: Map<String, Any?>, callback: INativeView.ICallback)

    }

    /**
     * Events that carry a payload pass it as a map, while the two picture-in-picture events carry
     * none.
     */
    interface Callback {
        fun onStateChange(params: Map<String, Any?>)
        fun onNetStatus(params: Map<String, Any?>)
        fun onAudioVolumeNotify(params: Map<String, Any?>)
        fun onFullScreenChange(params: Map<String, Any?>)
        fun onEnterPictureInPicture()
        fun onLeavePictureInPicture()
    }

    fun onCreateLivePlayer(
        context: Context,
        params: LivePlayerParams,
        nativeViewParams: ShowNativeViewParams,
        callback: Callback
    ): View

    /**
     * Returns nothing and takes an existing View, so the new params are applied to that view in
     * place.
     */
    fun onUpdateLivePlayer(
        context: Context,
        params: LivePlayerParams,
        nativeViewParams: ShowNativeViewParams,
        view: View
    )

    fun onDestroyLivePlayer(context: Context, nativeViewId: String, view: View)

    /**
     * Builds the command handler for one player instance, identified by nativeViewId together with
     * its View.
     */
    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler
}
