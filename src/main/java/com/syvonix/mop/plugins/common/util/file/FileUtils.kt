package com.syvonix.mop.plugins.common.util.file

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

object FileUtils {

    /**
     * True when the directory exists afterwards; false when the path is a file or cannot be made.
     */
    fun createOrExistsDir(dirPath: String?): Boolean {
        val dir = File(dirPath ?: return false)
        return if (dir.exists()) dir.isDirectory else dir.mkdirs()
    }

    fun getNowString(format: SimpleDateFormat): String = format.format(Date())
}
