/*
 * Serves page bridge calls that insert, update, remove and animate native overlay views, each
 * taking a JSON string and a callback id. Every call parses its JSON with Gson and looks up the
 * target view by tag: first in the scrolling layout, then the fixed layout, then the extra parent
 * frames, then the page's keyboard accessory view. The result goes back to the page through
 * invokeCallbackHandler as an ok or fail string built from the method name. Touch, scroll and
 * image-load events from created views return through listener objects and are sent to the page as
 * custom events with JSON payloads.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.page.components.coverview.model.AnimateParams
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.components.coverview.model.RemoveParams
import com.syvonix.lib.applet.util.extension.DensityUtil
import com.syvonix.lib.applet.util.extension.NumberUtils
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/**
 * scrollCoversLayout hosts overlays that are not fixed, and fixedCoversLayout hosts those marked
 * fixed. otherParents are only searched after both layouts miss.
 */
class CoversManager(
    private val pageCore: PageView2,
    private val scrollCoversLayout: CoverLayout,
    private val fixedCoversLayout: CoverLayout,
    private val otherParents: List<FrameLayout>
) : CoverManagerContract {

    /**
     * Created on first use from the page view, so its value matches the context the page was built
     * with.
     */
    private val context: Context by lazy {
        pageCore.context
    }

    private val gSon: Gson by lazy {
        Gson()
    }

    /**
     * Each image overlay's listener routes touches to the shared tap handler and reports the
     * loaded width and height to the page.
     */
    fun insertImageView(params: String?, callbackId: String?) {
        insertCover(
            params,
            callbackId,
            "insertImageView"
        ) { parent: FrameLayout, coverParams: CoverParams ->
            CoverImageView(
                context,
                parent,
                coverParams,
                object : CoverImageView.CoverImageListener {
                    override fun onTouch(coverView: Cover<out CoverView>, ev: MotionEvent) {
                        onCoverViewTapEvent(coverView, ev)
                    }

                    override fun onCoverImageViewLoad(coverImage: CoverImageView, width: Int, height: Int) {
                        this@CoversManager.onCoverImageViewLoad(coverImage, width, height)
                    }
                }
            )
        }
    }

    fun insertScrollView(params: String?, callbackId: String?) {
        insertCover(
            params,
            callbackId,
            "insertScrollView"
        ) { parent: FrameLayout, coverParams: CoverParams ->
            CoverScrollView(
                context,
                parent,
                coverParams,
                object : CoverScrollView.ScrollCoverCallback {
                    override fun onTouch(coverView: Cover<out CoverView>, ev: MotionEvent) {
                        onCoverViewTapEvent(coverView, ev)
                    }

                    override fun onCoverViewTouch(coverView: Cover<out CoverView>, ev: MotionEvent) {
                        ev.action
                    }

                    // Scroll events are forwarded so the page receives the view's current vertical
                    // offset.
                    override fun onCoverViewScrollEvent(coverView: Cover<out CoverView>, ev: MotionEvent) {
                        this@CoversManager.onCoverViewScrollEvent(coverView, ev)
                    }
                }
            )
        }
    }

    /**
     * Text overlays report only taps; they have no load or scroll events.
     */
    fun insertTextView(params: String?, callbackId: String?) {
        insertCover(
            params,
            callbackId,
            "insertTextView"
        ) { parent: FrameLayout, coverParams: CoverParams ->
            CoverTextView(context, parent, coverParams, object : Cover.CoverCallback {
                override fun onTouch(coverView: Cover<out CoverView>, ev: MotionEvent) {
                    onCoverViewTapEvent(coverView, ev)
                }
            })
        }
    }

    /**
     * The three remove variants share removeCover; the method name only changes the log line and
     * the callback string.
     */
    fun removeImageView(params: String?, callbackId: String?) {
        removeCover(params, callbackId, "removeImageView")
    }

    fun removeScrollView(params: String?, callbackId: String?) {
        removeCover(params, callbackId, "removeScrollView")
    }

    fun removeTextView(params: String?, callbackId: String?) {
        removeCover(params, callbackId, "removeTextView")
    }

    fun updateImageView(params: String?, callbackId: String?) {
        updateCover(params, callbackId, "updateImageView")
    }

    fun updateScrollView(params: String?, callbackId: String?) {
        updateCover(params, callbackId, "updateScrollView")
    }

    fun updateTextView(params: String?, callbackId: String?) {
        updateCover(params, callbackId, "updateTextView")
    }

    /**
     * Fails without animating when params are blank or unparsable, when finalStyle is missing, or
     * when the view is not found or is not a Cover. Missing style values fall back to rotation 0
     * and to opacity and scale 1.
     */
    fun animateCoverView(params: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "animateCoverView : $params, $callbackId")
        if (params.isNullOrBlank()) {
            callbackFail(callbackId, "animateCoverView")
            return
        }
        val animateParams = try {
            gSon.fromJson(params, AnimateParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (animateParams == null) {
            callbackFail(callbackId, "animateCoverView")
            return
        }
        val finalStyle = animateParams.finalStyle
        if (finalStyle == null) {
            callbackFail(callbackId, "animateCoverView")
            return
        }
        val viewId = animateParams.viewId
        val coverView = scrollCoversLayout.findViewWithTag<View>(viewId)
            ?: fixedCoversLayout.findViewWithTag(viewId)
            ?: findCoverView(viewId)
        if (coverView == null) {
            callbackFail(callbackId, "animateCoverView")
            return
        }
        if (coverView !is Cover<*>) {
            callbackFail(callbackId, "animateCoverView")
            return
        }
        // Translation is the offset from the view's current position to the target, both in dp and
        // converted to pixels by dpToPx. For example, finalStyle.left 120 with position.left 100
        // moves the view 20 dp right. A missing position is passed through orZero.
        val position = coverView.coverParams.position
        coverView.animate()
            .setDuration(animateParams.duration)
            .rotation(NumberUtils.orZero(finalStyle.rotate))
            .alpha(NumberUtils.orDefault(finalStyle.opacity, 1.0f))
            .scaleX(NumberUtils.orDefault(finalStyle.scaleX, 1.0f))
            .scaleY(NumberUtils.orDefault(finalStyle.scaleY, 1.0f))
            .translationX(
                DensityUtil.dpToPx(
                    context,
                    NumberUtils.orZero(finalStyle.left) - NumberUtils.orZero(position?.left)
                ).toFloat()
            )
            .translationY(
                DensityUtil.dpToPx(
                    context,
                    NumberUtils.orZero(finalStyle.top) - NumberUtils.orZero(position?.top)
                ).toFloat()
            )
            .start()
        // Reported as ok as soon as the animation starts; the callback does not wait for it to
        // finish.
        callbackOk(callbackId, "animateCoverView")
    }

    /**
     * The constructor lambda receives the resolved parent and the parsed params. insertCover never
     * adds the view itself, so attaching to the parent is left to the view the lambda builds.
     */
    fun insertCover(
        params: String?,
        callbackId: String?,
        methodName: String,
        constructor: (parent: FrameLayout, coverParams: CoverParams) -> Unit
    ) {
        FinAppTrace.d(TAG, "insert $methodName : $params, $callbackId")
        if (params.isNullOrBlank()) {
            FinAppTrace.d(TAG, "$methodName : fail with NullOrBlank")
            callbackFail(callbackId, methodName)
            return
        }
        val coverParams = try {
            gSon.fromJson(params, CoverParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            FinAppTrace.d(TAG, "$methodName : fail with ${e.message}")
            null
        }
        if (coverParams == null) {
            callbackFail(callbackId, methodName)
            return
        }
        val cover = coverParams
        val parentId = cover.parentId
        // With a blank parentId, fixed == true picks the fixed layout, while null or false picks
        // the scrolling layout. Otherwise the parent is looked up by tag, and a match from
        // findCoverView that is not a FrameLayout counts as not found.
        val parent = if (parentId.isNullOrBlank()) {
            if (cover.fixed == true) {
                fixedCoversLayout
            } else {
                scrollCoversLayout
            }
        } else {
            scrollCoversLayout.findViewWithTag<FrameLayout>(parentId)
                ?: fixedCoversLayout.findViewWithTag<FrameLayout>(parentId)
                ?: findCoverView(parentId) as? FrameLayout
        }
        if (parent == null) {
            FinAppTrace.d(TAG, "$methodName : fail with null parent cover view")
            callbackFail(callbackId, methodName)
            return
        }
        // Success is reported only after the constructor returns; an exception thrown by it skips
        // both callbacks.
        constructor(parent, coverParams)
        callbackOk(callbackId, methodName)
    }

    /**
     * Uses the viewId inside the new params to find the existing overlay, then lets the overlay
     * merge and reapply those params itself.
     */
    fun updateCover(
        params: String?,
        callbackId: String?,
        methodName: String
    ) {
        FinAppTrace.d(TAG, "$methodName : $params, $callbackId")
        if (params.isNullOrBlank()) {
            callbackFail(callbackId, methodName)
            return
        }
        val coverParams = try {
            gSon.fromJson(params, CoverParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (coverParams == null) {
            callbackFail(callbackId, methodName)
            return
        }
        val cover = coverParams
        val viewId = cover.viewId
        // Uses the same lookup order as animateCoverView and removeCover, so an id found in the
        // scrolling layout shadows the same id anywhere else.
        val coverView = scrollCoversLayout.findViewWithTag<View>(viewId)
            ?: fixedCoversLayout.findViewWithTag(viewId)
            ?: findCoverView(viewId)
        if (coverView == null) {
            callbackFail(callbackId, methodName)
            return
        }
        if (coverView !is Cover<*>) {
            callbackFail(callbackId, methodName)
            return
        }
        coverView.updateParams(coverParams)
        callbackOk(callbackId, methodName)
    }

    /**
     * Detaches the overlay from its direct parent, along with any overlays nested inside it.
     */
    fun removeCover(
        params: String?,
        callbackId: String?,
        methodName: String
    ) {
        FinAppTrace.d(TAG, "$methodName : $params, $callbackId")
        if (params.isNullOrBlank()) {
            callbackFail(callbackId, methodName)
            return
        }
        val removeParams = try {
            gSon.fromJson(params, RemoveParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (removeParams == null) {
            callbackFail(callbackId, methodName)
            return
        }
        val viewId = removeParams.viewId
        val coverView = scrollCoversLayout.findViewWithTag<View>(viewId)
            ?: fixedCoversLayout.findViewWithTag(viewId)
            ?: findCoverView(viewId)
        if (coverView == null) {
            callbackFail(callbackId, methodName)
            return
        }
        if (coverView !is Cover<*>) {
            callbackFail(callbackId, methodName)
            return
        }
        (coverView.parent as? ViewGroup)?.removeView(coverView)
        callbackOk(callbackId, methodName)
    }

    /**
     * Each extra parent is checked by its own tag first, then its descendants, and the loop stops
     * at the first match. The keyboard accessory view is asked only when no extra parent matched.
     */
    private fun findCoverView(coverViewId: String?): View? {
        var coverView: View? = null
        // 先在otherParent中查找
        for (otherParent in otherParents) {
            coverView = if (otherParent.tag == coverViewId) {
                otherParent
            } else {
                val tagCoverView = otherParent.findViewWithTag<View>(coverViewId)
                tagCoverView
            }
            if (coverView != null) break
        }
        // 在keyboardAccessoryView中查找

        coverView = coverView ?: pageCore.getKeyboardAccessoryView(coverViewId)

        return coverView
    }

    /**
     * The callback id is passed on unchanged, even when it is null.
     */
    fun callbackOk(callbackId: String?, methodName: String) {
        pageCore.invokeCallbackHandler(callbackId, apiOkString(methodName))
    }

    fun callbackFail(callbackId: String?, methodName: String) {
        pageCore.invokeCallbackHandler(callbackId, apiFailString(methodName))
    }

    /**
     * Sends a single touch entry: view-local x and y as clientX and clientY, screen x and y as
     * pageX and pageY, pressure as force, and an identifier that is always 0. Image overlays use a
     * separate event name from the other overlay types.
     */
    fun onCoverViewTapEvent(cover: Cover<out CoverView>, event: MotionEvent) {
        val coverParams = cover.coverParams

        val viewId = coverParams.viewId
        FinAppTrace.d(TAG, "onCoverViewTapEvent $viewId $coverParams ${event.actionIndex}")
        val jsonArray = JSONArray().put(
            JSONObject().put("clientX", event.x)
            .put("clientY", event.y).put("pageX", event.rawX)
            .put("pageY", event.rawY).put("force", event.pressure)
            .put("identifier", 0)
        )

        val jsonObject = JSONObject().put("viewId", viewId).put("touches", jsonArray)

        pageCore.callSubscribeHandler(
            if (cover is CoverImageView)
                "custom_event_onCoverImageTapEvent"
            else
                "custom_event_onCoverViewTapEvent",
            jsonObject.toString()
        )

    }

    /**
     * Only CoverScrollView produces an event; the view's scrollY is reported as scrollTop, and any
     * other cover type is ignored.
     */
    fun onCoverViewScrollEvent(cover: Cover<out CoverView>, event: MotionEvent) {
        val viewId = cover.coverParams.viewId
        FinAppTrace.d(TAG, "onCoverViewScrollEvent $viewId ${event.actionIndex}")
        if (cover is CoverScrollView) {
            val jsonObject = JSONObject().put("viewId", viewId).put("scrollTop", cover.scrollY)
            pageCore.callSubscribeHandler("custom_event_onCoverViewScrollEvent", jsonObject.toString())
        }
    }


    /**
     * Passes the width and height received from the image view unchanged, together with the
     * overlay's viewId.
     */
    fun onCoverImageViewLoad(coverImage: CoverImageView, width: Int, height: Int) {
        val viewId = coverImage.coverParams.viewId
        FinAppTrace.d(TAG, "onCoverImageViewLoad $viewId, $width, $height")
        val jsonObject = JSONObject().put("viewId", viewId)
            .put("width", width).put("height", height)
        pageCore.callSubscribeHandler("custom_event_onCoverImageViewLoad", jsonObject.toString())
    }

    /**
     * TAG labels every FinAppTrace log line written by this class.
     */
    companion object {
        private const val TAG = "CoversManager"
    }

}
