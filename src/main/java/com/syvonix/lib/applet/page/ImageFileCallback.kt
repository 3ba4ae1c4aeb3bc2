/*
 * Adapts the image loader's file callback to ImageResultCallback. A loaded file is sent as Base64,
 * and a failure is sent without data. Both use the src and extension given at construction.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.util.extension.toBase64
import java.io.File

@Suppress("UNUSED")
internal class ImageFileCallback(
        private val resultCallback: ImageResultCallback,
        private val src: String,
        private val extension: String?
) : FileCallback {

    override fun onLoadSuccess(file: File) {
        resultCallback.sendImageResult(src, extension, file.toBase64())
    }

    override fun onLoadFailure() {
        resultCallback.sendImageResult(src, extension)
    }

}
