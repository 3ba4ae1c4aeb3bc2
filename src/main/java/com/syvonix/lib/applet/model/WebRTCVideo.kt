/*
 * Ties id and SurfaceView to replaceable params; equality also compares the view.
 */
package com.syvonix.lib.applet.model

import android.view.SurfaceView

data class WebRTCVideo(val id: String, var params: WebRTCVideoParams, val surfaceView: SurfaceView)
