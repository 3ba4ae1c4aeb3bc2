package com.syvonix.lib.applet.utils

/**
 * Called on every read, including the final exhausted read.
 */
interface DownloadProgressListener {

    /**
     * @param bytesRead 已经下载的字节数
     * @param contentLength 总共需要下载的字节数
     * @param done 是否下载完成
     */
    fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean)
}
