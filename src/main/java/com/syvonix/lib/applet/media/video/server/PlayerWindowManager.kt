/*
 * Singleton that moves a cached video player between its page container and a full-window
 * PlayerWindow overlay, switching the activity's requested orientation, system UI visibility and
 * display cutout mode. enterFullscreen saves the pre-fullscreen orientation, visibility and cutout
 * mode into pendingInfo, keeping the first saved values across repeated calls. It then rotates the
 * activity, reattaches the player and applies a strategy chosen from the old and new orientation.
 * exitFullscreen clears pendingInfo and reverses these steps using the saved values. While
 * pendingInfo is set, the focus tracker rewrites the immersive flags each time the window gains
 * focus, and registered callbacks are notified after each transition.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.util.SparseArray
import android.view.ViewTreeObserver
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
import android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.PlayerStateUtils
import com.syvonix.lib.applet.media.video.PlayerWindow
import com.syvonix.lib.applet.media.video.VideoPlayerComponent
import com.syvonix.lib.applet.util.extension.ListExtensions
import com.syvonix.uniplugins_mopsdk.R
import java.lang.ref.WeakReference
import java.util.LinkedList

internal object PlayerWindowManager {

    /**
     * One VideoPlayerComponent per page id; exitFullscreen looks up the container the player
     * returns to here.
     */
    private val players = SparseArray<VideoPlayerComponent>()
    /**
     * Listeners notified on enter and exit; addCallback keeps duplicates by equals out of the
     * list.
     */
    private val callbacks = LinkedList<FullscreenCallback>()

    /**
     * applyFullscreen hides system UI on entry; restoreWindow writes back the values captured in
     * PendingFullscreenInfo on exit.
     */
    private interface FullscreenStrategy {
        fun applyFullscreen(activity: Activity)
        fun restoreWindow(activity: Activity, info: PendingFullscreenInfo)
    }

    /**
     * Sets FLAG_FULLSCREEN, the 5894 visibility value and, on API 28 and above, short-edges cutout
     * mode; restore clears the flag and writes back the saved visibility and cutout mode.
     */
    private val fullscreenStrategy: FullscreenStrategy =
        object : FullscreenStrategy {
            override fun applyFullscreen(activity: Activity) {
                activity.window.addFlags(FLAG_FULLSCREEN)
                // Immersive sticky with hidden status and navigation bars
                activity.window.decorView.systemUiVisibility = 5894
                if (VERSION.SDK_INT >= VERSION_CODES.P) {
                    // The modified params are assigned back through the window's attributes setter
                    // so the window applies the cutout change.
                    activity.window.attributes = activity.window.attributes.apply {
                        layoutInDisplayCutoutMode = LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
                }
            }

            override fun restoreWindow(activity: Activity, info: PendingFullscreenInfo) {
                activity.window.clearFlags(FLAG_FULLSCREEN)
                activity.window.decorView.systemUiVisibility = info.oldSystemUiVisibility
                if (VERSION.SDK_INT >= VERSION_CODES.P) {
                    activity.window.attributes = activity.window.attributes.apply { layoutInDisplayCutoutMode = info.cutoutMode }
                }
            }
        }

    /**
     * Same as fullscreenStrategy except that FLAG_FULLSCREEN is neither added on entry nor cleared
     * on exit.
     */
    private val immersiveStrategy: FullscreenStrategy =
        object : FullscreenStrategy {
            override fun applyFullscreen(activity: Activity) {
                activity.window.decorView.systemUiVisibility = 5894
                if (VERSION.SDK_INT >= VERSION_CODES.P) {
                    activity.window.attributes = activity.window.attributes.apply {
                        layoutInDisplayCutoutMode = LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
                }
            }

            override fun restoreWindow(activity: Activity, info: PendingFullscreenInfo) {
                activity.window.decorView.systemUiVisibility = info.oldSystemUiVisibility
                if (VERSION.SDK_INT >= VERSION_CODES.P) {
                    activity.window.attributes = activity.window.attributes.apply { layoutInDisplayCutoutMode = info.cutoutMode }
                }
            }
        }

    /**
     * Like fullscreenStrategy, but first calls onEnterFullscreen on the applet container when the
     * activity is a FinAppHomeActivity; its restore steps match fullscreenStrategy's.
     */
    private val homeActivityStrategy: FullscreenStrategy =
        object : FullscreenStrategy {
            override fun applyFullscreen(activity: Activity) {
                if (activity is FinAppHomeActivity) {
                    activity.finAppletContainer.onEnterFullscreen()
                }
                activity.window.addFlags(FLAG_FULLSCREEN)
                activity.window.decorView.systemUiVisibility = 5894
                if (VERSION.SDK_INT >= VERSION_CODES.P) {
                    activity.window.attributes = activity.window.attributes.apply {
                        layoutInDisplayCutoutMode = LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
                }
            }

            override fun restoreWindow(activity: Activity, info: PendingFullscreenInfo) {
                activity.window.clearFlags(FLAG_FULLSCREEN)
                activity.window.decorView.systemUiVisibility = info.oldSystemUiVisibility
                if (VERSION.SDK_INT >= VERSION_CODES.P) {
                    activity.window.attributes = activity.window.attributes.apply { layoutInDisplayCutoutMode = info.cutoutMode }
                }
            }
        }

    /**
     * Snapshot of the window state from before fullscreen, together with the page and player it
     * belongs to; the orientation, visibility and cutout fields are what exitFullscreen restores.
     */
    class PendingFullscreenInfo(
        val pageId: Int,
        val playerId: String,
        var pendingFullscreen: Boolean,
        val oldOrientation: Int,
        val oldSystemUiVisibility: Int,
        val cutoutMode: Int
    ) {

        /**
         * Compares all six fields, so two snapshots with the same ids but a different
         * pendingFullscreen flag are unequal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other !is PendingFullscreenInfo) {
                return false
            }

            return pageId == other.pageId &&
                playerId == other.playerId &&
                pendingFullscreen == other.pendingFullscreen &&
                oldOrientation == other.oldOrientation &&
                oldSystemUiVisibility == other.oldSystemUiVisibility &&
                cutoutMode == other.cutoutMode
        }

        /**
         * Kept consistent with equals by folding the same six fields with the usual 31 multiplier,
         * with the boolean counted as 1 or 0.
         */
        override fun hashCode(): Int {
            var result = pageId
            result = 31 * result + playerId.hashCode()
            result = 31 * result + (if (pendingFullscreen) 1 else 0)
            result = 31 * result + oldOrientation
            result = 31 * result + oldSystemUiVisibility
            result = 31 * result + cutoutMode
            return result
        }

        /**
         * The output labels oldOrientation as oldOrientationIfNeedRotate.
         */
        override fun toString(): String {
            return "PendingFullscreenInfo(" +
                "pageId=$pageId, " +
                "playerId=$playerId, " +
                "pendingFullscreen=$pendingFullscreen, " +
                "oldOrientationIfNeedRotate=$oldOrientation, " +
                "oldSystemUiVisibility=$oldSystemUiVisibility, " +
                "cutoutMode=$cutoutMode)"
        }

    }

    /**
     * Non-null from the start of enterFullscreen until exitFullscreen; isFullscreen() is defined
     * by this field alone.
     */
    private var pendingInfo: PendingFullscreenInfo? = null

    /**
     * Acts only while fullscreen, rewriting the immersive visibility value each time the window
     * gains focus; focus loss is ignored.
     */
    private val focusTracker = object : WindowFocusTracker() {
        override fun handleFocusChange(activity: Activity, hasFocus: Boolean) {
            if (isFullscreen()) {
                if (hasFocus) {
                    activity.window.decorView.systemUiVisibility = 5894
                }
            }
        }
    }

    /**
     * Finds the PlayerWindow in the activity's content frame by its fixed id, or creates one
     * filling that frame; the fixed id means repeated calls reuse a single window per activity.
     */
    private fun getOrCreatePlayerWindow(activity: Activity): PlayerWindow {
        val parent = activity.findViewById<FrameLayout>(android.R.id.content)
        return parent.findViewById<PlayerWindow>(R.id.fin_applet_player_window)
            ?: PlayerWindow(activity).also {
                it.id = R.id.fin_applet_player_window
                parent.addView(it, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ))
            }
    }

    /**
     * Calling this again while already fullscreen replaces the page and player ids but keeps the
     * first call's saved values, so exit restores the state from before the first entry.
     */
    fun enterFullscreen(activity: Activity, pageId: Int, playerId: String, orientation: Int) {
        FinAppTrace.d(
            "PlayerWindowManager",
            "startFullscreenMode(pageId=$pageId, playerId=$playerId) " +
                "systemUiVisibility=${activity.window.decorView.systemUiVisibility}"
        )
        // Reusing the snapshot's values stops a second call from recording the already-fullscreen
        // orientation and visibility as the values to restore.
        val oldOrientation = pendingInfo?.oldOrientation ?: activity.requestedOrientation
        val oldSystemUiVisibility = pendingInfo?.oldSystemUiVisibility ?: activity.window.decorView.systemUiVisibility
        // Below API 28 the default constant is stored; both strategies skip restoring the cutout
        // mode on those versions.
        val oldCutoutMode = pendingInfo?.cutoutMode ?: if (VERSION.SDK_INT >= VERSION_CODES.P) {
            activity.window.attributes.layoutInDisplayCutoutMode
        } else {
            LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
        }
        // Set before the player lookup, so isFullscreen() becomes true even when no cached player
        // is found.
        pendingInfo = PendingFullscreenInfo(
            pageId,
            playerId,
            true,
            oldOrientation,
            oldSystemUiVisibility,
            oldCutoutMode
        )
        // With no cached player, nothing else happens: no rotation, no window flags and no
        // callbacks.
        val player = PlayerServiceManager.getCachedPlayer(pageId, playerId)
        if (player != null) {
            val window = getOrCreatePlayerWindow(activity)
            // orientation is a rotation in degrees; -1 lets the player decide
            val newOrientation = when (orientation) {
                // For example, 90 maps to LANDSCAPE, -90 to REVERSE_LANDSCAPE, and 0 or any other
                // value falls through to PORTRAIT.
                90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                -1 -> PlayerStateUtils.getAutoOrientation(player)
                -90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            // exitFullscreen later reads this request back as the orientation it is leaving.
            activity.requestedOrientation = newOrientation
            // Moves the player into the overlay's container.
            player.attachTo(window.getPlayerContainer())
            // For example, an old LANDSCAPE with a new LANDSCAPE picks immersiveStrategy, so
            // FLAG_FULLSCREEN stays unset.
            val strategy = selectStrategy(oldOrientation, newOrientation)
            strategy.applyFullscreen(activity)
            // Ignored if an activity is already bound, so the first bound activity stays tracked
            // until exit.
            focusTracker.bindActivity(activity)

            // Runs after the window is set up, so the notifier reports
            // activity.requestedOrientation, which equals newOrientation at this point.
            ListExtensions.notifyAll(callbacks, FullscreenStartNotifier(
                activity,
                orientation,
                oldOrientation,
                pageId,
                playerId
            ))
        }
    }

    /**
     * Uses the same lookup-or-create path, so calling it adds a PlayerWindow to the activity if
     * none exists.
     */
    fun getPlayerWindow(activity: Activity): PlayerWindow {
        return getOrCreatePlayerWindow(activity)
    }

    /**
     * Keyed by pageId alone, so a later component for the same page replaces the earlier one.
     */
    fun registerPlayer(vpc: VideoPlayerComponent) {
        players.put(vpc.pageId, vpc)
    }

    /**
     * Removes whatever is stored under this pageId, even if a different component was registered
     * there later.
     */
    fun unregisterPlayer(vpc: VideoPlayerComponent) {
        players.remove(vpc.pageId)
    }

    fun addCallback(callback: FullscreenCallback) {
        if (callbacks.contains(callback)) {
            return
        }
        callbacks.add(callback)
    }

    fun removeCallback(callback: FullscreenCallback) {
        if (!callbacks.contains(callback)) {
            return
        }
        callbacks.remove(callback)
    }

    /**
     * No-op unless pendingInfo is set; the field is cleared first, so isFullscreen() is already
     * false while the restore steps and callbacks run.
     */
    fun exitFullscreen(activity: Activity) {
        pendingInfo?.let {
            pendingInfo = null

            FinAppTrace.d(
                "PlayerWindowManager",
                "stopFullscreenMode(pageId=${it.pageId}, playerId=${it.playerId})"
            )

            it.pendingFullscreen = false
            // The player to move back is the one the overlay holds, while the target container
            // comes from the snapshot's page and player ids.
            val attachedPlayer = getOrCreatePlayerWindow(activity).getAttachedPlayer()
            val oldOrientation = it.oldOrientation
            // Passing the same pair as enterFullscreen selects the same strategy used on entry, so
            // restore undoes what apply did, provided the requested orientation was not changed in
            // between.
            val newOrientation = activity.requestedOrientation
            activity.requestedOrientation = oldOrientation
            val player = PlayerServiceManager.getCachedPlayer(attachedPlayer.pageId, attachedPlayer.playerId)
            if (player != null) {
                // If no component is registered for the page, attachTo receives null.
                player.attachTo(players[it.pageId]?.getPlayerContainer(it.playerId))
                // Turns sound on whatever the mute state was before fullscreen.
                player.setMuted(false)
            }
            val strategy = selectStrategy(oldOrientation, newOrientation)
            strategy?.restoreWindow(activity, it)

            // Removes the focus listener so later focus changes no longer rewrite the system UI.
            focusTracker.unbindActivity()

            // The notifier takes its ids from the cleared snapshot, so callbacks learn which page
            // and player were fullscreen.
            ListExtensions.notifyAll(callbacks, FullscreenStopNotifier(it))
        }
    }

    fun isFullscreen(): Boolean = pendingInfo != null

    /**
     * Both ids must match the current snapshot; the result is false whenever the manager is not in
     * fullscreen.
     */
    fun isFullscreenFor(pageId: Int, playerId: String): Boolean {
        return isFullscreen() &&
            pendingInfo?.pageId == pageId &&
            pendingInfo?.playerId == playerId
    }

    /**
     * Only a LANDSCAPE or USER_LANDSCAPE old orientation changes the result: a new LANDSCAPE or
     * REVERSE_LANDSCAPE gives immersiveStrategy and a new PORTRAIT gives homeActivityStrategy.
     * Every other pair, including any PORTRAIT or USER_PORTRAIT start, gives fullscreenStrategy.
     */
    private fun selectStrategy(oldOrientation: Int, newOrientation: Int): FullscreenStrategy {
        return when (oldOrientation) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
                when (newOrientation) {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> fullscreenStrategy
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> fullscreenStrategy
                    else -> fullscreenStrategy
                }
            }
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE -> {
                when (newOrientation) {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> immersiveStrategy
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> homeActivityStrategy
                    else -> fullscreenStrategy
                }
            }
            ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT -> {
                when (newOrientation) {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> fullscreenStrategy
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> fullscreenStrategy
                    else -> fullscreenStrategy
                }
            }
            else -> fullscreenStrategy
        }
    }

    /**
     * Holds the activity through a WeakReference, so the tracker alone does not keep it from being
     * collected; once it is collected, focus events are dropped.
     */
    private abstract class WindowFocusTracker : ViewTreeObserver.OnWindowFocusChangeListener {

        private var activityRef: WeakReference<Activity>? = null

        fun bindActivity(activity: Activity) {
            // Tracks one activity at a time; a bind while one is held is ignored, even for a
            // different activity.
            if (activityRef != null) {
                return
            }
            activityRef = WeakReference(activity)
            activity.window.decorView.viewTreeObserver.addOnWindowFocusChangeListener(this)
        }

        abstract fun handleFocusChange(activity: Activity, hasFocus: Boolean)

        override fun onWindowFocusChanged(hasFocus: Boolean) {
            activityRef?.get()?.let {
                handleFocusChange(it, hasFocus)
            }
        }

        fun unbindActivity() {
            // If the activity has already been collected, the listener cannot be reached through
            // it and only the reference is dropped.
            activityRef?.get()?.window?.decorView?.viewTreeObserver?.removeOnWindowFocusChangeListener(this)
            activityRef?.clear()
            activityRef = null
        }

    }

    /**
     * fullscreen is true on entry with the requested orientation, and false on exit with
     * Configuration.ORIENTATION_UNDEFINED.
     */
    interface FullscreenCallback {
        fun onFullscreenChanged(pageId: Int, playerId: String, fullscreen: Boolean, orientation: Int)
    }

}
