package com.syvonix.lib.applet.db.entity

import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.MD5Utils

/**
 * A stored applet: the server record of one applet plus the local state (archive path, last use,
 * use count, hash code). Stored as one file per id by store.AppletStore.
 */
data class FinApplet(
    var id: String,
    var codeId: String?,
    var name: String?,
    var appletType: String,
    var icon: String?,
    var description: String?,
    var url: String?,
    var developer: String?,
    var developerStatus: Int,
    var groupId: String?,
    var groupName: String?,
    var path: String?,
    var version: String?,
    var versionDescription: String?,
    var sequence: Int,
    var inGrayRelease: Boolean,
    var fileMd5: String?,
    var apiUrl: String?,
    var frameworkVersion: String?,
    var packages: List<Package>?,
    var info: Map<String, Any?>?,
    var timeLastUsed: Long,
    var numberUsed: Int,
    var hashcode: String?,
    var isNeedCrt: Boolean,
    var createdBy: String?,
    var createdTime: Long,
    var thumbnail: String? = null
) {
    /**
     * The store folder the applet's files live under, the same name as FinStoreConfig.storeName
     * of the store at apiUrl.
     */
    val finStoreName: String
        get() = MD5Utils.getMD5String(apiUrl ?: "")
}
