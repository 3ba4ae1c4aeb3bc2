/*
 * Keeps the list of KeyboardAccessoryWindow popups for one page and serves the
 * KeyboardAccessoryApi. Insert, update and remove each parse a JSON string into
 * KeyboardAccessoryParams with Gson, act on the list, and report success or failure to the page
 * through invokeCallbackHandler with the given callback id. Update and remove match windows by
 * params.id, findByInputId matches by inputId, and findContentView matches by view tag. The
 * context, the Gson instance and the list are all created on first use.
 */
package com.syvonix.lib.applet.keyboardaccessory

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.google.gson.Gson

internal class KeyboardAccessoryManager(
    private val pageCore: PageView2,
    private val keyboardAccessoryLayout: AccessoryLayout
) :
    KeyboardAccessoryApi {
    private val contextLazy: Lazy<Context> = lazy {
        pageCore.context
    }
    private val context: Context
        get() = contextLazy.value

    private val gsonLazy: Lazy<Gson> = lazy {
        Gson()
    }
    private val gson: Gson
        get() = gsonLazy.value

    private val accessoriesLazy: Lazy<MutableList<KeyboardAccessoryWindow>> = lazy {
        mutableListOf<KeyboardAccessoryWindow>()
    }
    private val accessories: MutableList<KeyboardAccessoryWindow>
        get() = accessoriesLazy.value

    /**
     * Dismisses every window, then empties the list. A second call finds nothing to do.
     */
    override fun onDestroy() {
        accessories.asSequence().forEach {
            it.dismiss()
        }
        accessories.clear()
    }

    /**
     * inputId is not used here. Every window is reset (offset zeroed and dismissed) but stays in
     * the list, so a later repositionAll with its inputId shows it again.
     */
    override fun hideAll(inputId: Long) {
        accessories.asSequence().forEach { window ->
            window.reset()
        }
    }

    override fun findByInputId(inputId: Long): KeyboardAccessoryWindow? {
        // When several windows share an inputId, the earliest inserted one is returned.
        return accessories.asSequence().find { it.getParams().inputId == inputId }
    }

    override fun repositionAll(inputId: Long, offset: Int) {
        // Every window stores the new offset, but only the windows whose params.inputId equals
        // inputId are shown again.
        accessories.asSequence().forEach {
            it.reposition(inputId, offset)
        }
    }

    /**
     * Each window's content view is tagged with its accessory id. Windows are searched in
     * insertion order, first the root view and then its descendants, and the first match wins.
     */
    override fun findContentView(tag: String): FrameLayout? {
        accessories.asSequence().forEach {
            val contentView = it.contentView
            if (contentView.tag == tag) {
                return contentView
            }

            val contentViewFindView = contentView.findViewWithTag<FrameLayout>(tag)
            if (contentViewFindView != null) {
                return contentViewFindView
            }
        }

        return null
    }

    override fun insertAccessory(offset: Int, paramsJson: String?, callbackId: String?) {
        FinAppTrace.d(
            TAG,
            "insertKeyboardAccessory $offset, $paramsJson, $callbackId"
        )
        // A null or blank string fails at once, with a message such as "Params is null".
        if (paramsJson.isNullOrBlank()) {
            sendFailure(callbackId, "insertKeyboardAccessory", "Params is $paramsJson")
            return
        }

        val params: KeyboardAccessoryParams? = try {
            gson.fromJson(paramsJson, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            // A parse exception is reported with its localized message. sendFailure turns a null
            // message into an empty string.
            sendFailure(callbackId, "insertKeyboardAccessory", e.localizedMessage)
            null
        }

        if (params == null) {
            return
        }

        // Constructing the window also shows it. No check is made for an existing id, so update
        // and remove later act on the first window with that id.
        val window = KeyboardAccessoryWindow(context, keyboardAccessoryLayout, offset, params)

        accessories.add(window)
        sendSuccess(callbackId, "insertKeyboardAccessory")
    }

    override fun updateAccessory(paramsJson: String?, callbackId: String?) {
        FinAppTrace.d(
            TAG,
            "updateKeyboardAccessory $paramsJson, $callbackId"
        )
        if (paramsJson.isNullOrBlank()) {
            sendFailure(callbackId, "updateKeyboardAccessory", "Params is $paramsJson")
            return
        }

        val params: KeyboardAccessoryParams? = try {
            gson.fromJson(paramsJson, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            sendFailure(callbackId, "updateKeyboardAccessory", e.localizedMessage)
            null
        }

        if (params == null) {
            return
        }

        // The first window in insertion order whose id matches is the one updated.
        val window = accessories.asSequence().find { it .getParams().id == params.id }
        if (window == null) {
            sendFailure(callbackId, "updateKeyboardAccessory", "The keyboard-accessory was not found")
            return
        }

        // applyParams resizes the window and shows it again only when the style has changed.
        window.applyParams(params)
        sendSuccess(callbackId, "updateKeyboardAccessory")

    }

    override fun removeAccessory(paramsJson: String?, callbackId: String?) {
        FinAppTrace.d(
            TAG,
            "removeKeyboardAccessory $paramsJson, $callbackId"
        )
        if (paramsJson.isNullOrBlank()) {
            sendFailure(callbackId, "removeKeyboardAccessory", "Params is $paramsJson")
            return
        }

        val params: KeyboardAccessoryParams? = try {
            gson.fromJson(paramsJson, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            sendFailure(callbackId, "removeKeyboardAccessory", e.localizedMessage)
            null
        }

        if (params == null) {
            return
        }

        val window = accessories.asSequence().find { it .getParams().id == params.id }

        if (window == null) {
            sendFailure(callbackId, "removeKeyboardAccessory", "The keyboard-accessory was not found")
            return
        }

        // The popup is dismissed before the manager drops its reference to it.
        window.dismiss()
        accessories.remove(window)
        sendSuccess(callbackId, "removeKeyboardAccessory")
    }

    /**
     * The page receives the failure string built by apiFailString for this API name and message.
     */
    fun sendFailure(callbackId: String?, apiName: String, msg: String?) {
        pageCore.invokeCallbackHandler(callbackId, apiFailString(apiName, msg ?: ""))
    }

    fun sendSuccess(callbackId: String?, apiName: String) {
        pageCore.invokeCallbackHandler(callbackId, apiOkString(apiName))
    }

    companion object {
        private const val TAG = "KeyboardAccessory"
    }

}
