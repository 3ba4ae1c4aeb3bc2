/*
 * Recognises image data URLs, pulls out their Base64 payload and decodes Base64 text into a file;
 * extractBase64Payload relies on isBase64DataUrl, while writeBase64ToFile expects the bare payload
 * rather than the whole URL.
 */
package com.syvonix.lib.applet.utils

import android.util.Base64
import java.io.File
import java.io.FileOutputStream

object Base64Util {

fun isBase64DataUrl(str: String?): Boolean {
    if (str.isNullOrBlank()) {
        return false
    }
    // For "data:image/png;base64,AAAA" the head is "data:image/png;", which passes both checks.
    val urlHead = str.substringBefore("base64,")
    return urlHead.startsWith("data:image/") && urlHead.endsWith(";")
}

fun extractBase64Payload(str: String?): String {
    if (isBase64DataUrl(str)) {
        return str!!.substringAfter(";base64,")
    } else {
        return ""
    }
}

fun writeBase64ToFile(base64String: String?, filePath: String?): File? {
    if (base64String.isNullOrBlank()) {
        return null
    }
    if (filePath.isNullOrBlank()) {
        return null
    }
    val file = File(filePath)
    var fos: FileOutputStream? = null
    try {
        if (!file.exists()) {
            file.createNewFile()
        }
        val decodedBytes = Base64.decode(base64String, Base64.DEFAULT)
        //解码后输出到本地路径
        fos = FileOutputStream(file)
        fos.write(decodedBytes)
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        IoUtils.closeQuietly(fos)
    }
    // The File is returned even when decoding or writing threw; only blank arguments give null.
    return file
}
}
