package com.syvonix.lib.applet.sdk.api

import android.graphics.Bitmap
import android.os.Bundle
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import org.json.JSONObject

/**
 * 小程序回调
 */
interface IAppletHandler {

    /**
     * Each callback passed to the handler methods below should end in exactly one of onFailure,
     * onSuccess or onCancel; onSuccess may carry no result.
     */
    interface IAppletCallback {
        /**
         * 失败的回调
         */
        fun onFailure()

        /**
         * 成功的回调
         * @param result
         */
        fun onSuccess(result: JSONObject? = null)

        /**
         * 取消的回调
         */
        fun onCancel()
    }

    /**
     * 当要获取用户信息时触发此方法
     * @return
     */
    fun getUserInfo(): Map<String, String>?

    /**
     * 点击联系客服组件将触发此方法
     * @param params 跳转所需参数
     * @return 是否处理了这件事
     */
    fun contact(params: JSONObject): Boolean

    /**
     * 点击意见反馈组件将触发此方法
     * @param params 跳转所需参数
     * @return 是否处理了这件事
     */
    fun feedback(params: Bundle): Boolean

    /**
     * 在Applet拿到分享数据之后触发
     * @param params
     * @param callback
     */
    fun shareAppMessage(params: String, bitmap: Bitmap?, callback: IAppletCallback)

    /**
     * 当Applet navigationBar关闭按钮被点击时触发
     * @param appId
     */
    fun onNavigationBarCloseButtonClicked(appId: String)

    /**
     * 点击获取手机号时触发
     * @param callback 需要回调回去
     */
    fun getPhoneNumber(callback: IAppletCallback)

    /**
     * 选择头像时触发
     * @param callback 需要回调回去
     */
    fun chooseAvatar(callback: IAppletCallback)

    /**
     * 获取灰度发布版本配置
     * @param appId
     */
    fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>?

    /**
     * 获取注册更多菜单的条目集合
     * @param appId
     */
    fun getRegisteredMoreMenuItems(appId: String): List<MoreMenuItem>?

    /**
     * 点击自定义更多菜单的条目回调
     * @param appId
     * @param path
     * @param menuItemId
     * @param finStoreConfig
     * @param bitmap
     * @param callback
     */
    fun onRegisteredMoreMenuItemClicked(appId: String, path: String, menuItemId: String, finStoreConfig: String?, bitmap: Bitmap?, callback: IAppletCallback)

    /**
     * 需要拉起第三方App时触发
     * @param extraData
     * @return
     */
    fun launchApp(extraData: String?): Boolean

}
