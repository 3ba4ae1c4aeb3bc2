package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ipc.ApiCallback
import com.syvonix.lib.applet.ipc.IFinAppAidlServer
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.util.extension.DensityUtil
import com.syvonix.lib.applet.utils.MainHandlerHolder
import com.syvonix.uniplugins_mopsdk.R

/**
 * The page's more menu: a panel over a dim mask with share (while the applet allows it),
 * feedback, and the items the host registered, fetched from the main process on each show.
 */
class MoreMenuView private constructor(context: Context) : FrameLayout(context) {

    interface MoreMenuListener {
        fun getCurrentUrl(): String?

        fun getWebViewId(): Int

        fun getPagePath(): String?
    }

    private var moreMenuListener: MoreMenuListener? = null

    private var showForwardMenu = true

    private val normalStyle: Boolean =
        FinAppDataSource.finAppConfig.uiConfig?.moreMenuStyle == FinAppConfig.UIConfig.MORE_MENU_NORMAL

    private val adapter = MoreMenuAdapter(context) { item ->
        hide()
        onItemClicked(item)
    }

    private val recyclerView = RecyclerView(context)

    private val panel = LinearLayout(context)

    private var registeredItems: List<MoreMenuItem> = emptyList()

    init {
        visibility = View.GONE
        setBackgroundColor(Color.parseColor("#80000000"))
        setOnClickListener { hide() }

        panel.orientation = LinearLayout.VERTICAL
        panel.setBackgroundColor(Color.WHITE)
        panel.isClickable = true
        if (normalStyle) {
            adapter.setLayoutRes(R.layout.fin_applet_item_more_menu_normal)
            recyclerView.layoutManager = LinearLayoutManager(context)
        } else {
            recyclerView.layoutManager = GridLayoutManager(context, SPAN_PORTRAIT)
        }
        recyclerView.adapter = adapter
        panel.addView(recyclerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val cancel = TextView(context).apply {
            setText(R.string.fin_applet_cancel)
            gravity = Gravity.CENTER
            textSize = 16f
            setTextColor(Color.BLACK)
            setOnClickListener { hide() }
        }
        panel.addView(cancel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(context, 50f)))

        addView(panel, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun setMoreMenuListener(listener: MoreMenuListener) {
        moreMenuListener = listener
    }

    /** The applet's showShareMenu / hideShareMenu calls decide whether share is offered. */
    fun setShowForwardMenuByAppletApi(show: Boolean) {
        showForwardMenu = show
    }

    fun onOrientationChanged(orientation: Int) {
        (recyclerView.layoutManager as? GridLayoutManager)?.spanCount =
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) SPAN_LANDSCAPE else SPAN_PORTRAIT
    }

    fun show() {
        updateMenus()
        visibility = View.VISIBLE
        fetchRegisteredItems()
    }

    fun hide() {
        visibility = View.GONE
    }

    private fun updateMenus() {
        val menus = mutableListOf<MoreMenuItem>()
        if (showForwardMenu) {
            menus.add(MoreMenuItem(ID_SHARE, context.getString(R.string.fin_applet_more_menu_share), "", R.drawable.fin_applet_ic_more_menu_share, MoreMenuType.SHARE))
        }
        menus.add(MoreMenuItem(ID_FEEDBACK, context.getString(R.string.fin_applet_more_menu_feedback_and_complaint), "", R.drawable.fin_applet_ic_more_menu_feedback, MoreMenuType.FEEDBACK))
        menus.addAll(registeredItems)
        adapter.replaceMenus(menus)
    }

    /**
     * The host's items live in the main process; they are added to the panel when they arrive.
     */
    private fun fetchRegisteredItems() {
        val activity = context as? FinAppHomeActivity ?: return
        val appId = activity.mFinAppInfo?.appId ?: return
        val query: (IFinAppAidlServer) -> Unit = { server ->
            server.getRegisteredMoreMenuItems(appId, object : ApiCallback.Stub() {
                override fun onSuccess(result: String?) {
                    val items: List<MoreMenuItem>? = try {
                        Gson().fromJson(result, object : TypeToken<List<MoreMenuItem>>() {}.type)
                    } catch (e: Exception) {
                        FinAppTrace.e(TAG, "registered menu items: ${e.message}")
                        null
                    }
                    MainHandlerHolder.getMainHandler().post {
                        registeredItems = items.orEmpty().map { it.copy(type = MoreMenuType.COMMON) }
                        updateMenus()
                    }
                }

                override fun onFail(code: Int, message: String?) {
                    FinAppTrace.e(TAG, "registered menu items: $code $message")
                }

                override fun onCancel() {
                }
            })
        }
        activity.invokeAidlServerApi("getRegisteredMoreMenuItems", query)
    }

    private fun onItemClicked(item: MoreMenuItem) {
        val activity = context as? FinAppHomeActivity ?: return
        val listener = moreMenuListener
        when (item.type) {
            MoreMenuType.SHARE -> MoreMenuActions.shareAppMessage(
                activity,
                listener?.getPagePath(),
                listener?.getWebViewId(),
                listener?.getCurrentUrl()
            )
            MoreMenuType.FEEDBACK -> MoreMenuActions.openFeedback(activity)
            MoreMenuType.COMMON -> {
                val appInfo = activity.mFinAppInfo ?: return
                val pagePath = listener?.getPagePath() ?: ""
                val click: (IFinAppAidlServer) -> Unit = { server ->
                    server.onRegisteredMoreMenuItemClicked(appInfo.appId, pagePath, item.id, appInfo.appTitle, null, object : ApiCallback.Stub() {
                        override fun onSuccess(result: String?) {
                        }

                        override fun onFail(code: Int, message: String?) {
                            FinAppTrace.e(TAG, "menu item ${item.id}: $code $message")
                        }

                        override fun onCancel() {
                        }
                    })
                }
                activity.invokeAidlServerApi("onRegisteredMoreMenuItemClicked", click)
            }
        }
    }

    companion object {
        private const val TAG = "MoreMenuView"
        private const val ID_SHARE = "share"
        private const val ID_FEEDBACK = "feedback"
        private const val SPAN_PORTRAIT = 4
        private const val SPAN_LANDSCAPE = 6

        fun create(context: Context): MoreMenuView = MoreMenuView(context)
    }
}
