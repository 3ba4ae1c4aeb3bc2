/*
 * A PopupWindow that shows a FrameLayout, tagged with the accessory id, at the bottom of an
 * AccessoryLayout. It sizes itself from the style's width and height in dp, caps the height at 200
 * dp, and appears as soon as it is constructed. Its vertical offset is the stored offsetY plus the
 * navigation bar height when that bar is shown. reposition, reset and applyParams change the
 * offset, size or params and show the window again where needed.
 */
package com.syvonix.lib.applet.keyboardaccessory

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.PopupWindow
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.syvonix.lib.applet.util.extension.DensityUtil
import com.syvonix.lib.applet.util.extension.NumberUtils
import com.syvonix.lib.applet.util.extension.getNavigationBarHeightIfShown

internal class KeyboardAccessoryWindow(
    private val context: Context,
    private val parent: AccessoryLayout,
    private var offsetY: Int,
    private var params: KeyboardAccessoryParams,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PopupWindow(context, attrs, defStyleAttr) {

    private val contentViewLazy: Lazy<FrameLayout> = lazy {
        FrameLayout(context)
    }

    val contentView: FrameLayout
        get() = contentViewLazy.value

    fun getParams(): KeyboardAccessoryParams = params

    init {
        // This tag lets the manager's findContentView locate this window by accessory id.
        contentView.tag = params.id
        setContentView(contentView)
        val style = params.style
        setWidth(DensityUtil.dp2px(context, NumberUtils.parseFloat(style?.width)))
        // The height is capped before the dp conversion, so a style height of "300" becomes 200
        // dp. The width has no cap.
        setHeight(
            DensityUtil.dp2px(
                context,
                NumberUtils.parseFloat(style?.height).coerceAtMost(200f)
            )
        )
        // Shown from init, so the window is already visible when the constructor returns.
        showAtLocation(parent, Gravity.BOTTOM, 0, offsetY + parent.getNavigationBarHeightIfShown())
    }

    /**
     * The window stays usable: a later reposition with a matching inputId shows it again from
     * offset 0 upward.
     */
    fun reset() {
        offsetY = 0
        dismiss()
    }

    fun reposition(inputId: Long, offsetY: Int) {
        // The offset is stored even when the inputId does not match, so a later re-show from
        // applyParams uses it.
        this.offsetY = offsetY
        if (this.params.inputId != inputId) {
            return
        }
        // PopupWindow ignores showAtLocation while it is already showing, so the window is
        // dismissed first in order to move it.
        if (this.isShowing) {
            dismiss()
        }
        showAtLocation(parent, Gravity.BOTTOM, 0, offsetY + parent.getNavigationBarHeightIfShown())
    }

    fun applyParams(keyboardAccessoryParams: KeyboardAccessoryParams) {
        FinAppTrace.d(
            TAG,
            "update\r\nkeyboardAccessoryParams : $keyboardAccessoryParams\r\nparams: $keyboardAccessoryParams"
        )

        // Params equal to the current ones cause no change at all.
        if (keyboardAccessoryParams == params) {
            return
        }

        var needUpdate = false
        // The old style is compared with the new one, either of which may be null. Only a
        // difference recomputes the width and the capped height from the new style.
        params.style.run style@{
            val newParamsStyle = keyboardAccessoryParams.style

            if (newParamsStyle == this) {
                return@style
            }
            needUpdate = true

            setWidth(
                DensityUtil.dp2px(
                    context,
                    NumberUtils.parseFloat(newParamsStyle?.width)
                )
            )
            setHeight(
                DensityUtil.dp2px(
                    context,
                    NumberUtils.parseFloat(newParamsStyle?.height).coerceAtMost(200f)
                )
            )
        }

        // The params are replaced even when only non-style fields changed. A new inputId changes
        // which reposition calls affect this window.
        this.params = keyboardAccessoryParams

        // Only a size change on a window that is showing triggers a re-show. A dismissed window
        // stays hidden.
        if (needUpdate && this.isShowing) {
            this.dismiss()
            this.showAtLocation(parent, Gravity.BOTTOM, 0, offsetY + parent.getNavigationBarHeightIfShown())
        }
    }

    companion object {
        private const val TAG = "KeyboardAccessory"
    }

}
