/*
 * Keeps per-applet scope permission decisions in SharedPreferences named after the appId, as one
 * JSON list under a single key. requestScope first answers from saved decisions. It then either
 * grants the remaining scopes when auto-authorize is configured, or shows one AppletScopeDialog at
 * a time, saving each answer through updateAppletScope. The callback receives true only if every
 * saved and newly answered scope is enabled.
 */
package com.syvonix.lib.applet.modules.applet_scope

import android.content.Context
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeDialog
import com.syvonix.lib.applet.modules.common.gSon
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class AppletScopeManager(private val context: Context, private val appId: String) {

    /**
     * The preference file name is just the appId, so each applet keeps its own store.
     */
    private val mPreferenceName = String.format("%s", appId)

    companion object {
        private const val KEY_APPLET_SCOPE = "applet_scope"
    }

    /**
     * 获取权限列表
     */
    fun getAppletScopeList(): List<AppletScopeBean> {
        val jsonString = context
            .getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE)
            .getString(KEY_APPLET_SCOPE, "")
        // Missing, empty or unparsable JSON all yield an empty list, so every scope then counts as
        // never asked.
        return try {
            if (!jsonString.isNullOrEmpty()) {
                val type: Type = object : TypeToken<List<AppletScopeBean>>() {}.type
                gSon.fromJson<List<AppletScopeBean>>(
                    jsonString,
                    type
                )
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * Ignores the stored list; the result comes only from AppletScopeBean.getBean.
     */
    fun isScopeValid(context: Context, scope: String): AppletScopeBean? {
        return AppletScopeBean.getBean(context, scope)
    }

    /**
     * 请求scope权限
     */
    fun requestScope(scopeBean: AppletScopeBean, requestCallback: AppletScopeRequestCallback) {
        // The single-scope form wraps the bean in an array and forwards the combined result to
        // allow.
        requestScope(arrayOf(scopeBean)) { requestCallback.allow(it) }
    }


    /**
     * 更新存储的权限状态
     */
    fun updateAppletScope(newBean: AppletScopeBean) {
        // Removes the first entry with the same scope and appends the new bean, so an updated
        // scope moves to the end of the list.
        val list = getAppletScopeList().toMutableList()
        val oldBean = list.firstOrNull {
            it.scope == newBean.scope
        }
        oldBean?.let {
            list.remove(it)
        }
        list.add(newBean)
        context
            .getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE)
            .edit().apply {
                putString(KEY_APPLET_SCOPE, gSon.toJson(list))
                // apply writes to disk asynchronously, but a following getAppletScopeList already
                // sees the new value from the in-memory preferences.
                apply()
            }
    }

    /**
     * 请求scope权限
     * @param scopeBeanArray
     */
    fun requestScope(
        scopeBeanArray: Array<AppletScopeBean>,
        requestCallback: (Boolean) -> Unit
    ) {
        var isAllow = true
        val list = scopeBeanArray.toMutableList()
        val saveList = getAppletScopeList()
        val iterator = list.listIterator()
        // Scopes that already have a saved decision leave the pending list and are folded into
        // isAllow. For example, saved [a=true, b=false] with request [a, b, c] leaves [c], and
        // isAllow is false.
        iterator.forEach {
            val saved = saveList.firstOrNull { item ->
                item.scope == it.scope
            }
            if (saved != null) {
                isAllow = isAllow && saved.enable
                iterator.remove()
            }
        }
        // Every scope was answered from storage, so no dialog is shown.
        if (list.isEmpty()) {
            requestCallback(isAllow)
            return
        }
        // Auto-authorize saves each remaining scope as enabled without asking, so only the saved
        // decisions can make the result false.
        if (FinAppDataSource.finAppConfig.isAppletAutoAuthorize) {
            list.forEach {
                isAllow = isAllow && true
                it.enable = true
                updateAppletScope(it)
            }
            requestCallback(isAllow)
            return
        }

        val dialogList = mutableListOf<AppletScopeDialog>()
        dialogList.addAll(
            list.map {
                AppletScopeDialog(context, it, null)
            }
        )
        // One iterator is shared: the first next() below takes the first dialog, and each dialog's
        // callback calls next() to show the following one.
        val dialogListIterator = dialogList.iterator()
        // 每个弹窗处理完后显示下一个，全部处理完再回调结果
        fun AppletScopeDialog.setUpScopeDialogCallback(iterator: Iterator<AppletScopeDialog>) {
            val dialog = this
            dialog.requestCallback = object : AppletScopeRequestCallback {

                override fun allow(allow: Boolean) {
                    isAllow = isAllow && allow
                    dialog.scopeBean.enable = allow
                    updateAppletScope(dialog.scopeBean)
                    // An exhausted iterator means this was the last dialog, so the combined result
                    // is reported exactly once.
                    if (iterator.hasNext()) {
                        iterator.next().show()
                    } else {
                        requestCallback(isAllow)
                    }
                }
            }
        }
        dialogList.forEach {
            it.setUpScopeDialogCallback(dialogListIterator)
        }
        // The pending list is non-empty here, so this shows the first dialog, and the callbacks
        // carry the chain on from there.
        dialogListIterator.next().show()
    }
}
