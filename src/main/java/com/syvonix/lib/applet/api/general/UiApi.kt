/*
 * Handles the navigation bar, tab bar and modal calls an applet makes by name. apis() lists the
 * names it answers, and invoke() sends each one either to showModal, which needs no page, or to a
 * method of the page returned by activity.getCurrentPage(). When no page is shown, page calls fail
 * through the callback. Every page call that has a branch answers success with null once the page
 * method returns, while showModal answers only when a dialog button is pressed.
 */
package com.syvonix.lib.applet.api.general

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.widget.ModalDialog
import com.syvonix.uniplugins_mopsdk.R
import org.json.JSONObject

/**
 * The navigation bar and tab bar of the current page (through PageView) and showModal (a
 * ModalDialog).
 */
class UiApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    /**
     * Each name here has a branch in invoke or is showModal; a name outside this list never
     * reaches a branch.
     */
    override fun apis(): Array<String> = arrayOf(
        "setNavigationBarTitle",
        "setNavigationBarColor",
        "showNavigationBarLoading",
        "hideNavigationBarLoading",
        "hideHomeButton",
        "setTabBarBadge",
        "removeTabBarBadge",
        "showTabBarRedDot",
        "hideTabBarRedDot",
        "showTabBar",
        "hideTabBar",
        "setTabBarStyle",
        "setTabBarItem",
        "showModal"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // showModal is checked before the page lookup, so a modal can be shown even while no page
        // is current.
        if (event == "showModal") {
            showModal(param, callback)
            return
        }
        // Every event other than showModal fails here when there is no current page.
        val pageView = activity.getCurrentPage() ?: return callback.onFail()
        // This is read for every event; optInt gives 0 when "index" is missing, so tab calls
        // without an index act on index 0.
        val index = param.optInt("index")
        // setTabBarStyle and setTabBarItem pass null for absent keys through optString with a null
        // fallback, while the other branches get an empty string for a missing key.
        when (event) {
            "setNavigationBarTitle" -> pageView.setNavigationBarTitle(param.optString("title"))
            "setNavigationBarColor" -> {
                // The animation is optional: without it the duration is 0 and the timing function
                // is "linear", and a missing timingFunc also falls back to "linear".
                val animation = param.optJSONObject("animation")
                pageView.animateNavigationBar(
                    param.optString("frontColor"),
                    param.optString("backgroundColor"),
                    animation?.optInt("duration") ?: 0,
                    animation?.optString("timingFunc", "linear") ?: "linear"
                )
            }
            "showNavigationBarLoading" -> pageView.showNavigationBarLoading()
            "hideNavigationBarLoading" -> pageView.hideNavigationBarLoading()
            "hideHomeButton" -> pageView.hideBackHome()
            "setTabBarBadge" -> pageView.setTabItemText(index, param.optString("text"))
            "removeTabBarBadge" -> pageView.setTabItemText(index, null)
            "showTabBarRedDot" -> pageView.setTabItemVisible(index, true)
            "hideTabBarRedDot" -> pageView.setTabItemVisible(index, false)
            "showTabBar" -> pageView.setTabBarVisible(true, param.optBoolean("animation"))
            "hideTabBar" -> pageView.setTabBarVisible(false, param.optBoolean("animation"))
            "setTabBarStyle" -> pageView.setTabBarItems(
                param.optString("color", null),
                param.optString("selectedColor", null),
                param.optString("backgroundColor", null),
                param.optString("borderStyle", null)
            )
            "setTabBarItem" -> pageView.setTabBarItemBadge(
                index,
                param.optString("text", null),
                param.optString("iconPath", null),
                param.optString("selectedIconPath", null)
            )
            else -> return
        }
        // This is reached only from a branch above, because the else branch returns first, so an
        // unknown event gets no callback at all.
        callback.onSuccess(null)
    }

    /**
     * Answers {confirm, cancel} and, for an editable modal, the entered content.
     */
    private fun showModal(param: JSONObject, callback: ICallback) {
        // editable is false when the key is missing, and it is passed to setMessage together with
        // the content and placeholderText.
        val editable = param.optBoolean("editable")
        val dialog = ModalDialog(activity)
        dialog.setTitleText(param.optString("title"))
        dialog.setMessage(param.optString("content"), editable, param.optString("placeholderText"))
        dialog.resetButtons()
        // The cancel button is added unless showCancel is explicitly false, and its text falls
        // back to the cancel string resource.
        if (param.optBoolean("showCancel", true)) {
            dialog.setLeftButton(param.optString("cancelText", activity.getString(R.string.fin_applet_cancel))) {
                callback.onSuccess(JSONObject().put("confirm", false).put("cancel", true))
            }
            dialog.setLeftButtonTextColor2(param.optString("cancelColor", "#000000"))
        }
        // The handler receives the input and whether it was visible, and content is added only in
        // that case, so a modal that is not editable answers just {confirm: true, cancel: false}.
        dialog.setRightButton(param.optString("confirmText", activity.getString(R.string.fin_applet_confirm))) { input, inputVisible ->
            val result = JSONObject().put("confirm", true).put("cancel", false)
            if (inputVisible) {
                result.put("content", input)
            }
            callback.onSuccess(result)
        }
        // When the keys are missing, the colours default to #000000 for cancel and #576B95 for
        // confirm.
        dialog.setRightButtonTextColor2(param.optString("confirmColor", "#576B95"))
        // Cancelling is turned off, which leaves the buttons as the paths that answer the
        // callback.
        dialog.setCancelable(false)
        dialog.show()
    }
}
