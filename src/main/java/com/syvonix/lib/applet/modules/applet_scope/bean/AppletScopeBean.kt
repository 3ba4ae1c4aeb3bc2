/*
 * Describes one permission scope an applet can request: its scope key, a display name, a tip text
 * and an enabled flag. The companion maps each of six known scope keys to a new bean with enable
 * set to false, and any other key gives null. CONSTANTS_SCOPE_LIST holds the same six keys in the
 * same order as that mapping.
 */
package com.syvonix.lib.applet.modules.applet_scope.bean

import android.content.Context
import com.syvonix.uniplugins_mopsdk.R
import kotlin.jvm.JvmStatic

/**
 * enable is the only mutable field, and it takes part in the data-class equals and hashCode, so
 * flipping it changes how beans compare.
 */
data class AppletScopeBean(
    val scope: String,
    val name: String,
    val desc: String,
    var enable: Boolean = false
) {

    companion object {

        const val SCOPE_USERINFO = "scope.userInfo"
        const val SCOPE_USER_LOCATION = "scope.userLocation"
        const val SCOPE_RECORD = "scope.record"
        const val SCOPE_WRITE_PHOTOS_ALBUM = "scope.writePhotosAlbum"
        const val SCOPE_CAMERA = "scope.camera"
        const val SCOPE_BLUETOOTH = "scope.bluetooth"

        @JvmStatic
        val CONSTANTS_SCOPE_LIST = listOf(
            SCOPE_USERINFO,
            SCOPE_USER_LOCATION,
            SCOPE_RECORD,
            SCOPE_WRITE_PHOTOS_ALBUM,
            SCOPE_CAMERA,
            SCOPE_BLUETOOTH
        )


        @JvmStatic
        fun getBean(context: Context, scope: String): AppletScopeBean? {
            // name is a fixed literal for each scope, while desc comes from string resources, so
            // only desc follows resource localisation. For example, getBean(ctx, SCOPE_CAMERA)
            // gives scope "scope.camera" with the camera tip text.
            return when (scope) {
                SCOPE_USERINFO -> {
                    return AppletScopeBean(
                        scope,
                        "用户信息",
                        context.getString(R.string.fin_applet_permission_tip_user_info),
                        false
                    )
                }
                SCOPE_USER_LOCATION -> {
                    return AppletScopeBean(
                        scope,
                        "地理位置",
                        context.getString(R.string.fin_applet_permission_tip_location),
                        false
                    )
                }
                SCOPE_RECORD -> {
                    return AppletScopeBean(
                        scope,
                        "麦克风",
                        context.getString(R.string.fin_applet_permission_tip_record),
                        false
                    )
                }
                SCOPE_WRITE_PHOTOS_ALBUM -> {
                    return AppletScopeBean(
                        scope,
                        "添加到相册",
                        context.getString(R.string.fin_applet_permission_tip_storage_write),
                        false
                    )
                }
                SCOPE_CAMERA -> {
                    return AppletScopeBean(
                        scope,
                        "摄像头",
                        context.getString(R.string.fin_applet_permission_tip_camera),
                        false
                    )
                }
                SCOPE_BLUETOOTH -> {
                    return AppletScopeBean(
                        scope,
                        "蓝牙",
                        context.getString(R.string.fin_applet_permission_tip_bluetooth),
                        false
                    )
                }
                else -> {
                    // Any unrecognised key returns null, so callers must handle a missing bean.
                    null
                }
            }
        }
    }
}
