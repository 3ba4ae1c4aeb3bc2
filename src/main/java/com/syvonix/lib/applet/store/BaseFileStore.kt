/*
 * Persists one entity per file under the app's files directory, at /finapplet/store plus the
 * directory the subclass gives, with key() as the file name. save turns the entity into JSON,
 * encodes it through the license service and writes it; load reads, decodes and deserializes in
 * the reverse order. Subclasses supply key, deserialize and getDirectory. The public operations
 * are @Synchronized on the store instance.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.modules.common.gSon
import java.io.File

/**
 * - 以文件方式存储对应的实例
 * - 对于文件的存储使用s(m)
 */
abstract class BaseFileStore<T>(private val context: Context) {
    protected val gson = gSon
    private val dirName = "/finapplet/store"

    @Synchronized
    protected fun decodeContent(content: String): String {
        return FinoChatSDKCoreClient.getInstance().finoLicenseService().decodeSMContent(content, content.length)
    }

    @Synchronized
    protected fun encodeContent(content: String): String {
        return FinoChatSDKCoreClient.getInstance().finoLicenseService().encodeSMContent(content, content.length)
    }

    abstract fun deserialize(content: String): T

    open fun serialize(entity: T): String {
        return gson.toJson(entity)
    }

    abstract fun key(entity: T): String

    abstract fun getDirectory(): String

    @Synchronized
    open fun clear() {
        // Only this store's directory is listed, and each file name goes through the overridable
        // remove, so a subclass also evicts its cached entry for that id.
        val dir = File(context.filesDir, dirName + getDirectory())
        if (!dir.isDirectory) return
        dir.listFiles()?.forEach {
            remove(it.name)
        }
    }

    private fun buildPath(fileName: String) = "${getDirectory()}/$fileName"

    protected fun fileFor(id: String): File {
        val fileName = buildPath(id)
        // Example: with getDirectory "/applet" and id "a1" this gives
        // <filesDir>/finapplet/store/applet/a1, because java.io.File collapses the doubled slash;
        // clear lists that same directory.
        return File(context.filesDir, "$dirName/$fileName")
    }

    @Synchronized
    open fun load(id: String): T? {
        // An empty id never maps to a file, and a missing file also yields null instead of a read
        // error.
        if (id.isEmpty()) return null
        val file = fileFor(id)
        if (!file.exists()) return null
        return deserialize(decodeContent(file.readText()))
    }

    @Synchronized
    open fun save(entity: T) {
        val file = fileFor(key(entity))
        ensureFile(file)
        file.writeText(encodeContent(serialize(entity)))
    }

    @Synchronized
    open fun remove(id: String) {
        val file = fileFor(id)
        if (file.exists())
            file.delete()
    }

    /**
     * Missing parent directories are made first, since createNewFile fails when the parent does
     * not exist.
     */
    protected fun ensureFile(file: File) {
        if (file.parentFile?.exists() == false) {
            file.parentFile?.mkdirs()
        }
        if (!file.exists()) {
            file.createNewFile()
        }
    }

    companion object

}
