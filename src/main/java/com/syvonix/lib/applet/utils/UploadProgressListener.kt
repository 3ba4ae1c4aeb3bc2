package com.syvonix.lib.applet.utils

/**
 * Called once per chunk written, so implementations should stay cheap.
 */
interface UploadProgressListener {

    /**
     * @param bytesWritten 已经上传的字节数
     * @param contentLength 总共需要上传的字节数
     * @param done 是否上传完成
     */
    fun onProgress(bytesWritten: Long, contentLength: Long, done: Boolean)
}
