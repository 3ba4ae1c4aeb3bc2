/*
 * Carries one camera view's settings, position and webview id as strings and numbers.
 */
package com.syvonix.lib.applet.model

import com.syvonix.lib.applet.page.components.coverview.model.Position

data class CameraParams (
    val cameraId: String,
    val mode: String,
    val resolution: String,
    val devicePosition: String,
    val flash: String,
    val frameSize: String,
    val position: Position,
    val webviewId: Int
) {
    /**
     * True only for the exact, case-sensitive mode "scanCode".
     */
    val isScanCodeMode: Boolean
        get() = "scanCode" == mode
}
