package com.syvonix.lib.applet.media.camera.frame

/**
 * Camera preview frames (NV21: a full Y plane, then interleaved V/U at half resolution) as the
 * camera component's frame listener hands them to the page: turned upright, cropped, and encoded
 * as RGBA pixels (4 bytes per pixel).
 */
object AudioFrameProcessor {

    /**
     * Back camera: turns the frame 90 degrees clockwise, so the result is [height] wide and
     * [width] high.
     */
    @JvmStatic
    fun rotateBack(nv21: ByteArray, width: Int, height: Int): ByteArray? =
        rotate(nv21, width, height, false)

    /**
     * Front camera: mirrors the frame as the preview shows it, then turns it 90 degrees clockwise.
     */
    @JvmStatic
    fun rotateFront(nv21: ByteArray, width: Int, height: Int): ByteArray? =
        rotate(nv21, width, height, true)

    private fun rotate(nv21: ByteArray, width: Int, height: Int, mirror: Boolean): ByteArray? {
        val ySize = width * height
        // The full frame is needed: width*height luma bytes plus half as many chroma bytes. For
        // example, 640x480 needs 460800 bytes.
        if (width <= 0 || height <= 0 || nv21.size < ySize * 3 / 2) {
            return null
        }
        val out = ByteArray(ySize * 3 / 2)
        // Output row r, column c (height columns wide) comes from input row height-1-c and column r
        // (width-1-r when mirrored).
        var i = 0
        for (r in 0 until width) {
            val x = if (mirror) width - 1 - r else r
            for (c in 0 until height) {
                out[i++] = nv21[(height - 1 - c) * width + x]
            }
        }
        // Each chroma row holds width bytes, that is, uvWidth V/U pairs. Each pair moves as a
        // unit, so V stays before U.
        val uvWidth = width / 2
        val uvHeight = height / 2
        for (r in 0 until uvWidth) {
            val x = if (mirror) uvWidth - 1 - r else r
            for (c in 0 until uvHeight) {
                val index = ySize + (uvHeight - 1 - c) * width + x * 2
                out[i++] = nv21[index]
                out[i++] = nv21[index + 1]
            }
        }
        return out
    }

    /**
     * Cuts the [width] x [height] rectangle at [left], [top] (rounded down to even, as the chroma
     * is shared by 2x2 pixels) out of a [srcWidth] x [srcHeight] frame; null when it does not fit.
     */
    @JvmStatic
    fun crop(nv21: ByteArray, srcWidth: Int, srcHeight: Int, left: Int, top: Int, width: Int, height: Int): ByteArray? {
        // Clearing the low bit rounds down to even: left 5 starts at column 4.
        val x0 = left and 1.inv()
        val y0 = top and 1.inv()
        if (x0 < 0 || y0 < 0 || width <= 0 || height <= 0 || width % 2 != 0 || height % 2 != 0 ||
            x0 + width > srcWidth || y0 + height > srcHeight || nv21.size < srcWidth * srcHeight * 3 / 2) {
            return null
        }
        val out = ByteArray(width * height * 3 / 2)
        for (r in 0 until height) {
            System.arraycopy(nv21, (y0 + r) * srcWidth + x0, out, r * width, width)
        }
        val srcUv = srcWidth * srcHeight
        val outUv = width * height
        // One chroma row serves two luma rows, so half as many rows are copied, each width bytes
        // of V/U pairs.
        for (r in 0 until height / 2) {
            System.arraycopy(nv21, srcUv + (y0 / 2 + r) * srcWidth + x0, out, outUv + r * width, width)
        }
        return out
    }

    /**
     * NV21 to RGBA (BT.601), row by row; null when [nv21] is shorter than the frame.
     */
    @JvmStatic
    fun encodeFrame(nv21: ByteArray, width: Int, height: Int): ByteArray? {
        val ySize = width * height
        if (width <= 0 || height <= 0 || nv21.size < ySize * 3 / 2) {
            return null
        }
        val out = ByteArray(ySize * 4)
        for (r in 0 until height) {
            for (c in 0 until width) {
                // Luma counts from 16 and chroma from 128. Luma below 16 is taken as black.
                val y = (nv21[r * width + c].toInt() and 0xff) - 16
                val uvIndex = ySize + (r / 2) * width + (c / 2) * 2
                val v = (nv21[uvIndex].toInt() and 0xff) - 128
                val u = (nv21[uvIndex + 1].toInt() and 0xff) - 128
                // The coefficients are scaled by 1024, and shr 10 undoes the scaling. Luma 235
                // with neutral chroma gives 1192*219 shr 10 = 254.
                val y1192 = 1192 * maxOf(y, 0)
                val o = (r * width + c) * 4
                out[o] = clamp((y1192 + 1634 * v) shr 10)
                out[o + 1] = clamp((y1192 - 833 * v - 400 * u) shr 10)
                out[o + 2] = clamp((y1192 + 2066 * u) shr 10)
                // Alpha is always opaque.
                out[o + 3] = 0xff.toByte()
            }
        }
        return out
    }

    private fun clamp(value: Int): Byte = value.coerceIn(0, 255).toByte()
}
