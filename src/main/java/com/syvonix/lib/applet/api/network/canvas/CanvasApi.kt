package com.syvonix.lib.applet.api.network.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import org.json.JSONObject
import java.io.File

/**
 * canvasToTempFilePath: the page hands over its canvas as an image data URL ("data"); the chosen
 * area (x, y, width, height) is cut out, scaled to destWidth x destHeight and written as png or
 * jpg to the applet's temp dir. Answer: tempFilePath "finfile://tmp_...".
 */
class CanvasApi(context: Context) : BaseApi(context) {

    override fun apis(): Array<String> = arrayOf("canvasToTempFilePath")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val bytes = try {
            // Everything up to and including "base64," is dropped, so a full data URL and a bare
            // base64 string both decode. Bad base64 throws IllegalArgumentException and becomes
            // null.
            Base64.decode(param.optString("data").substringAfter("base64,"), Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            null
        }
        // decodeByteArray returns null for bytes that are not an image, so both kinds of failure
        // meet in the one check below.
        val source = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        if (source == null) {
            callback.fail("$event:fail invalid data")
            return
        }
        // The area is clamped to stay inside the bitmap. On a 100x50 bitmap, x=120 becomes 99 and
        // the width is then capped at 1. A width of 0 or less becomes 1.
        val x = param.optInt("x", 0).coerceIn(0, source.width - 1)
        val y = param.optInt("y", 0).coerceIn(0, source.height - 1)
        val width = param.optInt("width", source.width - x).coerceIn(1, source.width - x)
        val height = param.optInt("height", source.height - y).coerceIn(1, source.height - y)
        val area = Bitmap.createBitmap(source, x, y, width, height)
        // destWidth and destHeight default to the cropped size, so without them the image is only
        // cropped. Values below 1 become 1.
        val image = Bitmap.createScaledBitmap(area, param.optInt("destWidth", width).coerceAtLeast(1),
            param.optInt("destHeight", height).coerceAtLeast(1), true)
        // Any fileType other than "jpg" writes png.
        val jpg = param.optString("fileType") == "jpg"
        val name = "tmp_canvas_${System.currentTimeMillis()}${if (jpg) ".jpg" else ".png"}"
        val file = File(FinAppDataSource.appConfig.getMiniAppTempPath(context), name)
        // quality runs from 0 to 1 and is scaled to 0..100, so 0.8 gives 80. PNG is lossless and
        // ignores this value.
        val quality = (param.optDouble("quality", 1.0) * 100).toInt().coerceIn(0, 100)
        val written = file.outputStream().use {
            image.compress(if (jpg) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG, quality, it)
        }
        // compress returns false when the bitmap could not be written in the chosen format.
        if (written) {
            callback.onSuccess(JSONObject().put("tempFilePath", "finfile://$name"))
        } else {
            callback.fail("$event:fail could not write the image")
        }
    }
}
