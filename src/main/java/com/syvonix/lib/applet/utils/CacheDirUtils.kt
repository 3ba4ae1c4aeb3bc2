/*
 * Builds every on-disk location of applets from the app's files folder, plus one image cache under
 * the cache folder. It also writes and reads a JSON record of what was unpacked for an applet. The
 * path getters only compute File objects or paths. Only getImageCacheDirPath and storeUnzippedInfo
 * create folders. storeUnzippedInfo and getUnzippedInfo share one file name inside the applet
 * folder, so a read returns non-null only after a write for the same store, framework version and
 * app id.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.google.gson.Gson
import java.io.File

/**
 * Where the SDK keeps applets on disk (StorageUtil is the same object):
 *
 *     <files>/finapplet/apps/<store>/framework/<version>/            unpacked frameworks (archives beside)
 *     <files>/finapplet/apps/<store>/archives/<appId>/<type>/<version>-<md5>/   downloaded packages
 *     <files>/finapplet/apps/<store>/<framework>/<appId>/source|temp|store|usr   one applet
 *     <cache>/finapplet/images/                                      image cache
 */
object CacheDirUtils {

    /**
     * The unpacked record lives directly in the applet folder, beside source, temp, store and usr.
     */
    private const val UNZIPPED_INFO_FILE = "unzipped.json"

    private val gson = Gson()

    @JvmStatic
    fun getMiniAppRootPath(context: Context): String =
        File(context.filesDir, "finapplet/apps").absolutePath

    @JvmStatic
    fun frameworkArchivesPath(context: Context, storeName: String): String =
        File(getMiniAppRootPath(context), "$storeName/framework").absolutePath

    @JvmStatic
    fun getMiniAppArchiveFile(context: Context, storeName: String, appId: String): File =
        File(getMiniAppRootPath(context), "$storeName/archives/$appId")

    /**
     * Null parts enter the template as the text null. For example, type "release", version null
     * and md5 "ab" give archives/<appId>/release/null-ab.
     */
    @JvmStatic
    fun appletArchivesPath(
        context: Context,
        storeName: String,
        appId: String,
        appType: String?,
        version: String?,
        md5: String?
    ): String = File(getMiniAppArchiveFile(context, storeName, appId), "$appType/$version-$md5").absolutePath

    /**
     * The archive folder of the applet that [appInfo] describes.
     */
    @JvmStatic
    fun getArchivePath(context: Context, appInfo: FinAppInfo): String =
        appletArchivesPath(context, appInfo.finStoreConfig.storeName, appInfo.appId, appInfo.appType, appInfo.appVersion, appInfo.md5)

    /**
     * The folder is keyed by framework version, then app id, under the store. For example, store
     * "s", version "2.1" and app "a1" give <files>/finapplet/apps/s/2.1/a1.
     */
    @JvmStatic
    fun getMiniAppDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getMiniAppRootPath(context), "$storeName/$frameworkVersion/$appId")

    /**
     * The applet's folder as a path ending in a separator.
     */
    @JvmStatic
    fun getAppDirPath(context: Context, appInfo: FinAppInfo): String =
        getMiniAppDir(context, appInfo.finStoreConfig.storeName, appInfo.frameworkVersion ?: "", appInfo.appId).absolutePath + File.separator

    /**
     * The unpacked applet: its pages and scripts.
     */
    @JvmStatic
    fun getMiniAppSourceDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getMiniAppDir(context, storeName, frameworkVersion, appId), "source")

    /**
     * This returns the same folder as getMiniAppSourceDir under a second name.
     */
    @JvmStatic
    fun getMiniAppFile(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        getMiniAppSourceDir(context, storeName, frameworkVersion, appId)

    /**
     * temp, store and usr are siblings of source inside the applet folder, and none of these
     * getters creates them.
     */
    @JvmStatic
    fun getMiniAppTempDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getMiniAppDir(context, storeName, frameworkVersion, appId), "temp")

    @JvmStatic
    fun getMiniAppStoreDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getMiniAppDir(context, storeName, frameworkVersion, appId), "store")

    @JvmStatic
    fun getMiniAppUserDataDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        File(getMiniAppDir(context, storeName, frameworkVersion, appId), "usr")

    /**
     * Path of the image cache, ending in a separator.
     */
    @JvmStatic
    fun getImageCacheDirPath(context: Context): String =
        File(context.cacheDir, "finapplet/images").apply { mkdirs() }.absolutePath + File.separator

    /**
     * What was last unpacked for the applet; null when nothing was recorded.
     */
    @JvmStatic
    fun getUnzippedInfo(context: Context, storeName: String, frameworkVersion: String, appId: String): FinAppUnzippedInfo? {
        // A missing file, or a folder standing in its place, gives null before any parsing.
        val file = File(getMiniAppDir(context, storeName, frameworkVersion, appId), UNZIPPED_INFO_FILE)
        if (!file.isFile) {
            return null
        }
        // Unreadable or malformed JSON also yields null, so callers see a damaged record the same
        // way as no record.
        return try {
            gson.fromJson(file.readText(), FinAppUnzippedInfo::class.java)
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun storeUnzippedInfo(context: Context, storeName: String, frameworkVersion: String, appId: String, info: FinAppUnzippedInfo) {
        // The record's path must match the one getUnzippedInfo reads, or later reads return null.
        val file = File(getMiniAppDir(context, storeName, frameworkVersion, appId), UNZIPPED_INFO_FILE)
        // Parent folders are made first so the first write for a fresh applet succeeds. writeText
        // then replaces any earlier record and lets I/O errors reach the caller.
        file.parentFile?.mkdirs()
        file.writeText(gson.toJson(info))
    }

    /**
     * True when the framework of that version is unpacked in the store's framework folder.
     */
    @JvmStatic
    fun loadFramework(context: Context, storeName: String, frameworkVersion: String): Boolean {
        // The version folder must exist and hold at least one entry. A missing or empty folder, or
        // one whose listing returns null, counts as not unpacked.
        val dir = File(frameworkArchivesPath(context, storeName), frameworkVersion)
        return dir.isDirectory && !dir.list().isNullOrEmpty()
    }
}

/**
 * StorageUtil names this same object, so both names reach one set of paths.
 */
typealias StorageUtil = CacheDirUtils
