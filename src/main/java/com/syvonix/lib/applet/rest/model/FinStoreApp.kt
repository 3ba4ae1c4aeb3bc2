/*
 * Maps an applet record read by Gson into the FinApplet entity. The conversion resolves relative
 * logo, package and per-package file URLs against apiUrl. It carries over the path, usage counts
 * and hashcode from any applet already held in AppletStore under the same id. It also keeps this
 * record's own JSON in an extra map.
 */
package com.syvonix.lib.applet.rest.model

import android.webkit.URLUtil
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.store.AppletStore
import com.syvonix.lib.applet.util.extension.orDefault
import com.google.gson.annotations.SerializedName

data class FinStoreApp(
    @SerializedName("appId")
    val appId: String?,
    @SerializedName("codeId")
    val codeId: String?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("sequence")
    val sequence: Int?,
    @SerializedName("developerId")
    val developerId: String?,
    @SerializedName("developerStatus")
    val developerStatus: Int,
    @SerializedName("created")
    val created: Long?,
    @SerializedName("createdBy")
    val createdBy: String?,
    @SerializedName("customData")
    val customData: CustomData?,
    @SerializedName("version")
    val version: String?,
    @SerializedName("coreDescription")
    val coreDescription: String?,
    @SerializedName("logo")
    val logo: String?,
    @SerializedName("groupId")
    val groupId: String?,
    @SerializedName("groupName")
    val groupName: String?,
    @SerializedName("inGrayRelease")
    val inGrayRelease: Boolean?,
    @SerializedName("isTemp")
    val isTemp: Boolean?,
    @SerializedName("needCrt")
    val needCrt: Boolean?
) {
    /**
     * These are named values for developerStatus; this class only passes that field through.
     */
    companion object {
        const val STATUS_NORMAL = 1
        const val STATUS_BLOCK = 2
        const val STATUS_DELAY = 3
    }

    fun toFinApplet(
        appletStore: AppletStore,
        appType: String,
        apiUrl: String,
        hashcode: String? = null
    ): FinApplet {
        val appId = appId.orEmpty()
        // Only the first sourceFile entry is used; an empty or missing list leaves packageUrl,
        // fileMd5, basicPackVer and packages null.
        val sourceFile = customData?.sourceFile?.firstOrNull()
        // Relative URLs are resolved against apiUrl
        val packageUrl = sourceFile?.url?.let {
            // A relative url is prefixed with apiUrl; a missing url stays null.
            if (!URLUtil.isNetworkUrl(it)) {
                // Plain concatenation with no slash inserted: apiUrl ending in "/api" plus
                // "/f.zip" gives ".../api/f.zip".
                apiUrl + it
            } else {
                it
            }
        }
        // Relative package fileUrl values are prefixed with apiUrl, and
        // this edits the shared customData objects in place.
        sourceFile?.packages?.forEach { pkg ->
            val fileUrl = pkg?.fileUrl
            if (fileUrl != null && !URLUtil.isNetworkUrl(fileUrl)) {
                pkg?.fileUrl = apiUrl + fileUrl
            }
        }
        // The saved applet, if any, supplies the local path, last-use time, use count and a
        // hashcode fallback, so a refresh keeps them.
        val currApplet = appletStore.load(appId)
        val finStoreData: HashMap<String, Any?> = HashMap()
        // The whole record is serialized after the package URLs above were rewritten, so the
        // stored JSON holds the prefixed fileUrl values.
        finStoreData["finStoreApp"] = gSon.toJson(this)
        // Arguments are positional and must match FinApplet's constructor order. A passed hashcode
        // wins over the stored one, and nullable flags count as true only when exactly true.
        return FinApplet(
            appId,
            codeId,
            name,
            appType,
            logo.let { url ->
                if (!URLUtil.isNetworkUrl(url)) apiUrl + url else url
            },
            customData?.detailDescription,
            packageUrl,
            developerId,
            developerStatus,
            groupId,
            groupName,
            currApplet?.path ?: "",
            version,
            customData?.versionDescription ?: "",
            sequence.orDefault(),
            inGrayRelease == true,
            sourceFile?.fileMd5,
            apiUrl,
            sourceFile?.basicPackVer,
            sourceFile?.packages,
            finStoreData,
            currApplet?.timeLastUsed.orDefault(),
            currApplet?.numberUsed.orDefault(),
            hashcode ?: currApplet?.hashcode,
            needCrt == true,
            createdBy, created.orDefault()
        )
    }
}
