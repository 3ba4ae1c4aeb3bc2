/*
 * Draws a pull-to-refresh header: a white strip with a spinner and a status text centred in it. It
 * reacts to RefreshLayout callbacks by switching the text between the pulling, will-refresh and
 * refreshing tips, and by starting and stopping the spinner. The height and drag limit come from
 * the laid-out height, so both are 0 until the header has been laid out. The willRefresh flag
 * remembers which side of the trigger point the last scroll was on, so the text changes only when
 * that side changes.
 */
package com.syvonix.lib.applet.page.view.refresh

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.util.extension.dp2px
import com.syvonix.lib.applet.util.extension.sp2px
import com.syvonix.uniplugins_mopsdk.R

class DefaultRefreshHeader(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), RefreshHeader {

    private val indicator: ChrysanthemumView
    val textView: TextView
    init {
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))
        val outHostLayout = FrameLayout(context)
        addView(outHostLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // FrameLayout creates FrameLayout.LayoutParams for this addView, so the cast holds.
        // Setting gravity before the first layout centres the wrapper.
        val organizationLayoutParams = outHostLayout.layoutParams as LayoutParams
        organizationLayoutParams.gravity = Gravity.CENTER
        val hostLayoutParams = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            // These margins set most of the header's height: 32dp above and 40dp below the
            // spinner-and-text row.
            topMargin = dp2px(32)
            bottomMargin = dp2px(40)
        }
        val hostLayout = RelativeLayout(context)
        outHostLayout.addView(hostLayout, hostLayoutParams)

        indicator = ChrysanthemumView(context).apply {
            id = R.id.refresh_header_chrysanthemum_view
        }
        hostLayout.addView(indicator, RelativeLayout.LayoutParams(dp2px(20), dp2px(20)).apply {
            addRule(RelativeLayout.CENTER_VERTICAL)
        })
        textView = TextView(context).apply {
            // sp2px already returns pixels, so the size is set in pixels.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sp2px(36).toFloat())
            setText(R.string.fin_applet_pull_down_pulling_tip)
            setTextColor(ContextCompat.getColor(context, R.color.color_888888))
        }
        hostLayout.addView(textView, RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.CENTER_VERTICAL)
            // END_OF needs the id given to the spinner above. It places the text after the spinner
            // with a 7dp gap.
            addRule(RelativeLayout.END_OF, indicator.id)
            leftMargin = dp2px(7)
        })
    }

    override fun getViewHeight() = getHeight()

    /**
     * The drag limit is four times the header height, so a 100px header can be pulled up to 400px.
     */
    override fun getMaxDragHeight() = getHeight() * 4

    override fun getReboundDuration() = 0L

    override fun getCloseDuration() = 0L

    override fun onPrepare(refreshLayout: RefreshLayout) {
        FinAppTrace.d("DefaultHeader", "onPrepare")
        textView.setText(R.string.fin_applet_pull_down_pulling_tip)
    }

    override fun onReset(refreshLayout: RefreshLayout) {
        FinAppTrace.d("DefaultHeader", "onReset")
        textView.setText(R.string.fin_applet_pull_down_pulling_tip)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        FinAppTrace.d("DefaultHeader", "onRefresh")
        indicator.start()
        textView.setText(R.string.fin_applet_pull_down_refreshing_tip)
    }

    /**
     * Only the spinner stops here, whatever success is. The refreshing tip stays until onReset or
     * onPrepare sets the pulling tip again.
     */
    override fun onComplete(refreshLayout: RefreshLayout, success: Boolean) {
        FinAppTrace.d("DefaultHeader", "onComplete")
        indicator.stop()
    }

    private var willRefresh = false
    override fun onScroll(refreshLayout: RefreshLayout, scrollY: Int, scrollPercent: Float, isDown: Boolean) {
        FinAppTrace.d("DefaultHeader", "onScroll $scrollY $scrollPercent $isDown $willRefresh")
        // Events with isDown true return early, so only the other direction can change the tip or
        // the flag.
        if (isDown) {
            return
        }
        // A percent of 1 or more means the trigger point is reached. For example, 0.8 then 1.1
        // switches to the will-refresh tip once, and dropping back to 0.9 restores the pulling
        // tip.
        if (scrollPercent >= 1 && !willRefresh) {
            willRefresh = true
            textView.setText(R.string.fin_applet_pull_down_will_refresh_tip)
        } else if (scrollPercent < 1 && willRefresh) {
            willRefresh = false
            textView.setText(R.string.fin_applet_pull_down_pulling_tip)
        }
    }
}
