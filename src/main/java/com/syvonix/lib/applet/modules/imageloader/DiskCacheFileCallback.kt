/*
 * Adapts a BitmapCallback to receive a newly written cache file. It decodes that file through the
 * supplied disk loader and fails if the file is missing.
 */
package com.syvonix.lib.applet.modules.imageloader

import java.io.File

internal class DiskCacheFileCallback(
    private val callback: BitmapCallback,
    private val loadFromDisk: (diskCacheFilePath: String, onDiskCacheFileNotExist: () -> Unit) -> Unit
) : FileCallback {
    override fun onLoadFailure() {
        callback.onLoadFailure()
    }

    override fun onLoadSuccess(file: File) {
        loadFromDisk(file.absolutePath) {
            callback.onLoadFailure()
        }
    }
}
