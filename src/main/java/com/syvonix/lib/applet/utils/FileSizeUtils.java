/*
 * Returns the byte count reported by the file's input stream; a missing file yields 0 and is
 * created empty.
 */
package com.syvonix.lib.applet.utils;

import com.syvonix.lib.applet.client.FinAppTrace;

import java.io.File;
import java.io.FileInputStream;

import lombok.SneakyThrows;

public class FileSizeUtils {

    /**
     * 获取文件大小
     */
    @SneakyThrows
    public static long getFileSize(File file) {
        long size = 0;
        if (file.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(file);
            size = fis.available();
        } else {
            // Creating the file here means a later call finds it and reads 0 from it; the error is
            // still logged each time the file is missing.
            file.createNewFile();
            FinAppTrace.e("获取文件大小", "文件不存在!");
        }
        return size;
    }
}
