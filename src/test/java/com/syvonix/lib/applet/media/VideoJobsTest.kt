/*
 * Drives a page's video player end to end. The page bridge inserts, updates and removes players,
 * the service's operateVideoPlayer controls them, and the player service handles background
 * playback and its notification. insertVideo writes a dummy file into the applet's source folder
 * and registers fake media for it with ShadowMediaPlayer. It then inserts the player and returns
 * it once PlayerServiceManager's cache holds it, so later steps read state from that same
 * PlayerControl. Player events reach the page as custom_event_onVideoEvent scripts, filtered here
 * by player id. Touch tests feed synthetic MotionEvents to the gesture view and the
 * picture-in-picture view.
 */
package com.syvonix.lib.applet.media

import android.app.PendingIntent
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import com.syvonix.lib.applet.SampleApplet
import com.syvonix.lib.applet.ScriptLogShadow
import com.syvonix.lib.applet.TestSdk
import com.syvonix.lib.applet.media.video.IPlayerService
import com.syvonix.lib.applet.media.video.PipPlayerView
import com.syvonix.lib.applet.media.video.player.PlayerControl
import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.uniplugins_mopsdk.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * The <video> of a page: inserted through the page's bridge, driven by VideoContext calls
 * (operateVideoPlayer) of the service, its events to the page; background playback in the player
 * service with its notification; picture-in-picture when a page opens over it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLogShadow::class])
class VideoJobsTest {

    private val run = SampleApplet()

    @Before
    fun setUp() {
        // The player service client is process-wide: it starts unbound and without players.
        PlayerServiceManager::class.java.getDeclaredField("playerService").apply { isAccessible = true }.set(null, null)
        (PlayerServiceManager::class.java.getDeclaredField("players").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The player service state has been reset above, so starting and opening the applet begins
        // with no players.
        run.start()
        run.open()
    }

    @After
    fun tearDown() = run.stop()

    /**
     * options runs on the params JSON, so a test can add attributes such as enableProgressGesture
     * before the insert call (callback id 7).
     */
    private fun insertVideo(id: String, options: JSONObject.() -> Unit = {}): PlayerControl {
        // The file's contents do not matter, since ShadowMediaPlayer plays from the info
        // registered for its path.
        val file = File(run.sourceDir, "movie.mp4").apply { writeBytes(ByteArray(64)) }
        // MediaInfo(duration, preparationDelay): a 10,000 ms clip that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(10_000, 0))
        val params = JSONObject().put("videoPlayerId", id).put("src", "movie.mp4")
            .put("position", JSONObject().put("left", 0).put("top", 0).put("width", 320).put("height", 180))
            .apply(options)
        run.pageJs.invokeHandler("insertVideoPlayer", params.toString(), "7")
        // Insertion completes asynchronously; the player shows up in the cache keyed by page id
        // and player id.
        TestSdk.waitFor { PlayerServiceManager.getCachedPlayer(run.pageId, id) != null }
        run.idle()
        assertTrue(run.scripts("invokeCallbackHandler(7,").any { it.contains("insertVideoPlayer:ok") })
        return PlayerServiceManager.getCachedPlayer(run.pageId, id)!!
    }

    /**
     * Sends operateVideoPlayer for this page and player, with optional data, and requires an ok
     * answer.
     */
    private fun operate(id: String, type: String, data: JSONObject? = null) {
        val params = JSONObject().put("webviewId", run.pageId).put("videoPlayerId", id).put("type", type)
        data?.let { params.put("data", it) }
        assertTrue(run.call("operateVideoPlayer", params.toString()).toString().contains("operateVideoPlayer:ok"))
    }

    /**
     * Walks up the parents by identity and is true only when ancestor is reached before the root.
     */
    private fun isIn(view: View, ancestor: ViewGroup): Boolean {
        var parent = view.parent
        while (parent != null && parent !== ancestor) parent = parent.parent
        return parent === ancestor
    }

    @Test
    fun videoInPagePlaysPausesSeeksMutesAndGoesFullScreen() {
        val player = insertVideo("v1")
        assertTrue(isIn(player.pagePlayer, run.page.currentPageCore))
        // Zero preparation delay leaves the player prepared right after insertion.
        assertEquals(VideoPlayer.STATE_PREPARED, player.state)

        operate("v1", "play")
        assertTrue(player.isPlaying)
        operate("v1", "seek", JSONObject().put("position", 4))
        // The seek position is given in seconds: 4 becomes 4000 ms.
        assertEquals(4000, player.position)
        operate("v1", "pause")
        assertEquals(VideoPlayer.STATE_PAUSED, player.state)

        val update = JSONObject().put("videoPlayerId", "v1").put("src", "movie.mp4").put("muted", true)
        run.pageJs.invokeHandler("updateVideoPlayer", update.toString(), "8")
        run.idle()
        // updateVideoPlayer goes through the page bridge, like insertion, not through
        // operateVideoPlayer.
        assertTrue(player.isMuted)

        operate("v1", "requestFullScreen")
        assertTrue(player.isFullscreen)
        // Full screen moves the player view out of the page into the player window's container.
        assertSame(PlayerWindowManager.getPlayerWindow(run.activity).getPlayerContainer(), player.pagePlayer.parent)
        operate("v1", "exitFullScreen")
        assertFalse(player.isFullscreen)
        assertTrue(isIn(player.pagePlayer, run.page.currentPageCore))
        // Back in full screen leaves full screen and stays on the page.
        operate("v1", "requestFullScreen")
        run.activity.onBackPressed()
        run.idle()
        assertFalse(player.isFullscreen)
        assertTrue(isIn(player.pagePlayer, run.page.currentPageCore))

        // Keeps only this player's events and pulls each eventName out with a regex.
        val events = run.scripts("subscribeHandler('custom_event_onVideoEvent'")
            .filter { it.contains("\"videoPlayerId\":\"v1\"") }
            .map { Regex("\"eventName\":\"(\\w+)\"").find(it)!!.groupValues[1] }
        assertTrue(events.toString(), events.containsAll(listOf("onVideoLoadedMetaData", "onVideoPlay", "onVideoSeeked", "onVideoPause")))
    }

    @Test
    fun cancelledSeekDragInFullScreenResumesPlayback() {
        // enableProgressGesture lets a horizontal drag on the player seek.
        val player = insertVideo("v5") { put("enableProgressGesture", true) }
        operate("v5", "play")
        operate("v5", "requestFullScreen")
        run.idle()
        val gestureView = player.pagePlayer.findViewById<View>(R.id.video_controller_gesture_view)
        // The touch point is the player's centre in screen coordinates.
        val location = IntArray(2).also { player.pagePlayer.getLocationOnScreen(it) }
        val x = location[0] + player.pagePlayer.width / 2f
        val y = location[1] + player.pagePlayer.height / 2f
        // A move of three times the touch slop is well past the threshold and counts as a drag.
        val slop = ViewConfiguration.get(run.activity).scaledTouchSlop
        fun touch(action: Int, x: Float) {
            val now = SystemClock.uptimeMillis()
            gestureView.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        }
        // A horizontal drag starts seeking, which pauses; the system then takes the touch away.
        touch(MotionEvent.ACTION_DOWN, x)
        touch(MotionEvent.ACTION_MOVE, x + slop * 3)
        // Seeking has started and paused playback.
        assertFalse(player.isPlaying)
        touch(MotionEvent.ACTION_CANCEL, x + slop * 3)
        run.idle()

        // The cancel ends the seek, resumes playback and hides the seeking indicator.
        assertTrue(player.isPlaying)
        assertEquals(View.GONE, player.pagePlayer.findViewById<View>(R.id.video_controller_seeking_indicator).visibility)
    }

    @Test
    fun removedOrUnnamedVideoCannotBeDriven() {
        // No videoPlayerId is given, so the insert fails on callback 9.
        run.pageJs.invokeHandler("insertVideoPlayer", JSONObject().put("src", "movie.mp4").toString(), "9")
        run.idle()
        assertTrue(run.scripts("invokeCallbackHandler(9,").any { it.contains("insertVideoPlayer:fail") })

        val player = insertVideo("v4")
        run.pageJs.invokeHandler("removeVideoPlayer", JSONObject().put("videoPlayerId", "v4").toString(), "10")
        run.idle()
        // Removal ends the player and detaches its view from every parent.
        assertEquals(VideoPlayer.STATE_END, player.state)
        assertEquals(null, player.pagePlayer.parent)
        val params = JSONObject().put("webviewId", run.pageId).put("videoPlayerId", "v4").put("type", "play")
        // Once removed, the player id no longer resolves.
        assertTrue(run.call("operateVideoPlayer", params.toString()).toString().contains("video player not found"))
    }

    @Test
    fun backgroundPlaybackShowsNotificationWhoseButtonPauses() {
        insertVideo("v2")
        operate("v2", "play")
        val params = JSONObject().put("webviewId", run.pageId).put("videoPlayerId", "v2")
        // Background playback is requested for the playing player v2.
        assertTrue(run.call("requestBackgroundPlayback", params.toString()).toString().contains(":ok"))
        // The service posts its notification as a foreground notification asynchronously; wait for
        // it.
        TestSdk.waitFor { shadowOf(run.playerService).lastForegroundNotification != null }
        // Obtains the same player through the service's binder interface, so its state is read
        // from the service side.
        val remote = IPlayerService.Stub.asInterface(run.playerBinder).obtainPlayer(run.pageId, "v2")
        assertEquals(VideoPlayer.STATE_STARTED, remote.state)

        // The notification's button while playing: the broadcast of its pause intent.
        val pause = PendingIntent.getBroadcast(run.playerService, 100,
            Intent("com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL"),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        // With FLAG_NO_CREATE, getBroadcast returns null unless a matching PendingIntent already
        // exists, so a non-null result shows the service registered this one.
        assertNotNull(pause)
        // Sending it fires the broadcast; idle lets the receiver pause the player.
        pause.send()
        run.idle()
        assertEquals(VideoPlayer.STATE_PAUSED, remote.state)
    }

    @Test
    fun playingVideoGoesPictureInPictureWhileAPageIsOpenOverIt() {
        val firstPageId = run.pageId
        // pictureInPictureMode ["push"] lets the player go picture-in-picture when another page is
        // pushed over its own.
        insertVideo("v3") { put("pictureInPictureMode", JSONArray().put("push")) }
        operate("v3", "play")
        // The picture-in-picture view lives in the activity's player window, not in a page.
        val pip = PlayerWindowManager.getPlayerWindow(run.activity).findViewById<PipPlayerView>(R.id.fin_applet_pip_player)

        assertTrue(run.call("navigateTo", JSONObject().put("url", "pages/detail/detail").toString()).toString().contains(":ok"))
        assertEquals(View.VISIBLE, pip.visibility)
        // It remembers the page and player it came from.
        assertEquals(firstPageId, pip.pageId)
        assertEquals("v3", pip.playerId)

        assertTrue(run.call("navigateBack", JSONObject().put("delta", 1).toString()).toString().contains(":ok"))
        // Going back to the player's page hides the picture-in-picture view again.
        assertEquals(View.GONE, pip.visibility)
    }

    @Test
    fun tapAfterDraggingThePictureInPictureViewStillClicks() {
        val pip = PlayerWindowManager.getPlayerWindow(run.activity).findViewById<PipPlayerView>(R.id.fin_applet_pip_player)
        var clicks = 0
        // Counts how often the view's click listener fires.
        pip.setOnClickListener { clicks++ }
        fun touch(action: Int, x: Float) {
            val now = SystemClock.uptimeMillis()
            pip.onTouchEvent(MotionEvent.obtain(now, now, action, x, 10f, 0))
        }
        // Dragging from 10 to 300 pixels moves the view, so the release must not count as a click.
        touch(MotionEvent.ACTION_DOWN, 10f)
        touch(MotionEvent.ACTION_MOVE, 200f)
        touch(MotionEvent.ACTION_MOVE, 300f)
        touch(MotionEvent.ACTION_UP, 300f)
        run.idle()
        assertEquals(0, clicks)

        // A plain tap after the drag must click, so the drag state does not carry over.
        touch(MotionEvent.ACTION_DOWN, 50f)
        touch(MotionEvent.ACTION_UP, 50f)
        run.idle()
        assertEquals(1, clicks)
    }
}
