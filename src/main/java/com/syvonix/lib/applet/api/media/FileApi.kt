package com.syvonix.lib.applet.api.media

import android.app.Activity
import android.content.Intent
import android.util.Base64
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.utils.FileUtil
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * The applet's files (finfile:// paths: tmp_ temp files, store_ saved files, usr/ user data):
 * saved files (saveFile, getSavedFileList, getSavedFileInfo, removeSavedFile), getFileInfo,
 * openDocument in a viewer app, and the file system calls readFile, writeFile, appendFile, access,
 * stat, unlink, mkdir, rmdir, readdir, copyFile and rename.
 */
class FileApi(private val activity: Activity) : BaseApi(activity) {

    override fun apis(): Array<String> = arrayOf(
        "saveFile", "getSavedFileList", "getSavedFileInfo", "removeSavedFile", "getFileInfo", "openDocument",
        "readFile", "writeFile", "appendFile", "access", "stat", "unlink", "mkdir", "rmdir", "readdir",
        "copyFile", "rename"
    )

    private fun file(path: String): File = FinAppDataSource.appConfig.getLocalFile(activity, path)

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        try {
            callback.onSuccess(handle(event, param))
        } catch (e: FileApiException) {
            callback.fail("$event:fail ${e.message}")
        } catch (e: IOException) {
            callback.fail("$event:fail $e")
        }
    }

    private fun existing(path: String): File {
        val file = file(path)
        if (path.isEmpty() || !file.exists()) {
            throw FileApiException("no such file or directory $path")
        }
        return file
    }

    private fun handle(event: String, param: JSONObject): JSONObject? {
        when (event) {
            "saveFile" -> {
                val source = existing(param.optString("tempFilePath"))
                val name = "store_${System.currentTimeMillis()}_${source.name.removePrefix("tmp_")}"
                source.copyTo(file("finfile://$name"), true)
                source.delete()
                return JSONObject().put("savedFilePath", "finfile://$name")
            }
            "getSavedFileList" -> {
                val files = file("finfile://store_").parentFile?.listFiles().orEmpty()
                    .filter { it.isFile && it.name.startsWith("store_") }
                    .map { savedFileInfo(it).put("filePath", "finfile://${it.name}") }
                return JSONObject().put("fileList", JSONArray(files))
            }
            "getSavedFileInfo" -> return savedFileInfo(existing(param.optString("filePath")))
            "removeSavedFile", "unlink" -> {
                val file = existing(param.optString("filePath"))
                if (file.isDirectory || !file.delete()) throw FileApiException("could not delete ${param.optString("filePath")}")
            }
            "getFileInfo" -> {
                val file = existing(param.optString("filePath"))
                val algorithm = if (param.optString("digestAlgorithm") == "sha1") "SHA-1" else "MD5"
                val digest = MessageDigest.getInstance(algorithm).digest(file.readBytes())
                return JSONObject().put("size", file.length()).put("digest", digest.joinToString("") { "%02x".format(it) })
            }
            "openDocument" -> {
                val file = existing(param.optString("filePath"))
                val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    param.optString("fileType").ifEmpty { file.extension })
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FileUtil.getUriForFile(activity, file), type ?: "*/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                if (intent.resolveActivity(activity.packageManager) == null) throw FileApiException("no app opens this file")
                activity.startActivity(intent)
            }
            "readFile" -> {
                val bytes = existing(param.optString("filePath")).readBytes()
                val data = when (val encoding = param.optString("encoding")) {
                    "", "base64" -> Base64.encodeToString(bytes, Base64.NO_WRAP)
                    "hex" -> bytes.joinToString("") { "%02x".format(it) }
                    else -> try {
                        String(bytes, charset(if (encoding == "utf8") "utf-8" else encoding))
                    } catch (e: IllegalArgumentException) {
                        throw FileApiException("unknown encoding $encoding")
                    }
                }
                return JSONObject().put("data", data)
            }
            "writeFile", "appendFile" -> {
                val file = file(param.optString("filePath"))
                if (event == "appendFile") existing(param.optString("filePath"))
                val data = param.optString("data")
                val bytes = if (param.optString("encoding") == "base64") {
                    try {
                        Base64.decode(data, Base64.DEFAULT)
                    } catch (e: IllegalArgumentException) {
                        throw FileApiException("invalid base64 data")
                    }
                } else data.toByteArray()
                if (event == "writeFile") file.writeBytes(bytes) else file.appendBytes(bytes)
            }
            "access" -> existing(param.optString("path"))
            "stat" -> {
                val file = existing(param.optString("path"))
                return JSONObject().put("stats", JSONObject()
                    .put("size", file.length())
                    .put("isFile", file.isFile)
                    .put("isDirectory", file.isDirectory)
                    .put("lastModifiedTime", file.lastModified() / 1000))
            }
            "mkdir" -> {
                val dir = file(param.optString("dirPath"))
                val made = if (param.optBoolean("recursive")) dir.mkdirs() else dir.mkdir()
                if (!made) throw FileApiException("could not create ${param.optString("dirPath")}")
            }
            "rmdir" -> {
                val dir = existing(param.optString("dirPath"))
                val removed = dir.isDirectory && if (param.optBoolean("recursive")) dir.deleteRecursively() else dir.delete()
                if (!removed) throw FileApiException("could not remove ${param.optString("dirPath")}")
            }
            "readdir" -> {
                val names = existing(param.optString("dirPath")).list() ?: throw FileApiException("not a directory")
                return JSONObject().put("files", JSONArray(names.toList()))
            }
            "copyFile" -> existing(param.optString("srcPath")).copyTo(file(param.optString("destPath")), true)
            "rename" -> {
                if (!existing(param.optString("oldPath")).renameTo(file(param.optString("newPath")))) {
                    throw FileApiException("could not rename ${param.optString("oldPath")}")
                }
            }
        }
        return null
    }

    private fun savedFileInfo(file: File) = JSONObject().put("size", file.length()).put("createTime", file.lastModified() / 1000)

    private class FileApiException(message: String) : Exception(message)
}
