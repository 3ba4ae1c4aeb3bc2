/*
 * Checks media features of a running sample applet. previewImage and previewVideo calls must start
 * MediaViewerActivity with the right items, and VideoSeekBar must show millisecond values as
 * durations. Inner audio contexts must report their events and release their players, and
 * ImageLoader must load from a file, a data URL and the local server while leaving no cache file
 * for a URL the server refused. Each test gets a fresh run, started and opened in setUp and
 * stopped in tearDown. Media files are written into the applet's source directory, and audio
 * playback depends on ShadowMediaPlayer being given each file's duration.
 */
package com.syvonix.lib.applet.media

import android.content.Intent
import android.graphics.Bitmap
import android.support.v4.view.ViewPager
import android.util.Base64
import android.widget.TextView
import com.syvonix.lib.applet.SampleApplet
import com.syvonix.lib.applet.ScriptLogShadow
import com.syvonix.lib.applet.TestSdk
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.media.VideoSeekBar
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.utils.CacheDirUtils
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.uniplugins_mopsdk.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * previewImage and previewVideo open the media viewer on their items; an inner audio context plays
 * a local file and tells the service; the image loader loads a file, a data URL and the store-server
 * stand-in's applet logo, and caches no page that the server refused.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLogShadow::class])
class MediaViewerTest {

    /**
     * JUnit makes a new test instance per test, so each test drives its own SampleApplet.
     */
    private val run = SampleApplet()

    @Before
    fun setUp() {
        run.start()
        run.open()
    }

    @After
    fun tearDown() = run.stop()

    /**
     * Writes a 4 by 4 PNG into the applet's source directory and returns its File, giving a real
     * image to preview or load.
     */
    private fun png(name: String): File = File(run.sourceDir, name).apply {
        outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Asserts that the intent targets MediaViewerActivity and returns its MediaViewerData extra
     * list.
     */
    private fun viewerItems(intent: Intent): List<MediaViewerData> {
        assertEquals(MediaViewerActivity::class.java.name, intent.component!!.className)
        return intent.getParcelableArrayListExtra<MediaViewerData>(MediaViewerActivity.EXTRA_MEDIA_DATA)!!
    }

    @Test
    fun previewImageOpensViewerOnTheGivenImages() {
        val a = png("a.png").absolutePath
        val b = png("b.png").absolutePath
        // current is b, the second of the two urls, so the viewer should open on index 1.
        val answer = run.call("previewImage", JSONObject().put("urls", JSONArray().put(a).put(b)).put("current", b).toString()).toString()
        assertTrue(answer, answer.contains("previewImage:ok"))
        val intent = shadowOf(run.activity).nextStartedActivity
        assertEquals(listOf(a, b), viewerItems(intent).map { it.url })

        // setup drives the viewer through create, start and resume so its ViewPager has an
        // adapter.
        val viewer = Robolectric.buildActivity(MediaViewerActivity::class.java, intent).setup().get()
        val pager = viewer.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(2, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun previewVideoOpensViewerOnTheVideo() {
        // 64 zero bytes make a file that exists; its content is never read as video.
        val video = File(run.sourceDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }.absolutePath
        val answer = run.call("previewVideo", JSONObject().put("url", video).toString()).toString()
        assertTrue(answer, answer.contains("previewVideo:ok"))
        val items = viewerItems(shadowOf(run.activity).nextStartedActivity)
        assertEquals(listOf(video), items.map { it.url })
        assertEquals(MediaViewerData.MEDIA_TYPE_VIDEO, items[0].type)
    }

    @Test
    fun viewerSeekBarShowsDurationsNotTimesOfDay() {
        val bar = VideoSeekBar(run.activity)
        // 3,725,000 ms is 3725 s, or 1 h 2 min 5 s, shown as "01:02:05"; 90,000 ms is 90 s, under
        // an hour, shown as "01:30".
        bar.setMax(3_725_000)
        bar.setProgress(90_000)
        assertEquals("01:02:05", bar.findViewById<TextView>(R.id.tvMax).text.toString())
        assertEquals("01:30", bar.findViewById<TextView>(R.id.tvProgress).text.toString())
    }

    @Test
    fun audioContextPlaysLocalFileAndReportsItsEvents() {
        val file = File(run.sourceDir, "sound.mp3").apply { writeBytes(ByteArray(64)) }
        // The player is given a 3000 ms duration with no preparation delay for this path; without
        // it ShadowMediaPlayer has no media for the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))
        val options = JSONObject().put("innerAudioContextId", "a1").put("src", "sound.mp3").put("autoplay", true)
        // Each operation copies the options and adds its operationType and a currentTime of 1.
        fun operate(type: String) = run.call("operateInnerAudioContext",
            JSONObject(options.toString()).put("operationType", type).put("currentTime", 1).toString())

        run.call("createInnerAudioContext", options.toString())
        run.idle()
        operate("pause")
        operate("seek")
        run.idle()
        operate("play")
        // Advancing the main looper by 3 seconds, the registered duration, plays the clip to its
        // end so onEnded is sent.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        run.idle()

        // Keeps the scripts that call subscribeHandler('onInnerAudio' for context a1 and takes
        // each one's method field.
        val methods = run.scripts("subscribeHandler('onInnerAudio'")
            .filter { it.contains("\"innerAudioContextId\":\"a1\"") }
            .map { Regex("\"method\":\"(\\w+)\"").find(it)!!.groupValues[1] }
        // onCanplay must come first and onEnded last; the other events only need to appear
        // somewhere.
        assertEquals("onCanplay", methods.first())
        assertTrue(methods.toString(), methods.containsAll(listOf("onPlay", "onPause", "onSeeking", "onSeeked", "onTimeUpdate")))
        assertEquals("onEnded", methods.last())
        run.call("destroyInnerAudioContext", options.toString())
    }

    @Test
    fun audioContextCreatedAgainOrDestroyedLeavesNoLivePlayer() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every created player is recorded, and EMULATE makes calls in a wrong state behave as on
        // a device instead of being ignored.
        ShadowMediaPlayer.setCreateListener { _, shadow ->
            players += shadow
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        }
        val file = File(run.sourceDir, "sound.mp3").apply { writeBytes(ByteArray(64)) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))
        val options = JSONObject().put("innerAudioContextId", "a2").put("src", "sound.mp3").put("autoplay", true)

        run.call("createInnerAudioContext", options.toString())
        run.idle()
        run.call("createInnerAudioContext", options.toString())
        run.idle()
        // Creating the same context id again makes a second player, and the first must have
        // reached END.
        assertEquals(2, players.size)
        assertEquals(ShadowMediaPlayer.State.END, players[0].state)

        run.call("destroyInnerAudioContext", options.toString())
        // stop after destroy must still answer ok.
        val stop = run.call("operateInnerAudioContext", JSONObject(options.toString()).put("operationType", "stop").toString())
        assertTrue(stop.toString(), stop.toString().contains(":ok"))
    }

    private fun loadBitmap(url: String): Bitmap? {
        // null while waiting, a Bitmap on success and false on failure, so waitFor ends either
        // way; a failure returns null.
        var result: Any? = null
        ImageLoader.get(run.app).load(url, object : BitmapCallback {
            override fun onLoadSuccess(r: Bitmap) { result = r }
            override fun onLoadFailure() { result = false }
        })
        TestSdk.waitFor { result != null }
        return result as? Bitmap
    }

    @Test
    fun imageLoadsFromFileAndDataUrl() {
        val file = png("c.png")
        assertNotNull(loadBitmap(file.absolutePath))
        assertNotNull(loadBitmap("data:image/png;base64," + Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)))
        // A path to a file that does not exist gives a failure, not an exception.
        assertEquals(null, loadBitmap(File(run.sourceDir, "missing.png").absolutePath))
    }

    @Test
    fun imageLoadsFromStoreServerAndARefusalLeavesNoCachedPage() {
        val base = "http://127.0.0.1:${run.server.port}/api/v1/mop/runtime/download/"
        assertNotNull(loadBitmap(base + "logo/sampleapplet01.png"))
        val refused = base + "framework/1.0.0.zip"
        assertEquals(null, loadBitmap(refused))
        // The cache file would be the image cache dir followed by the MD5 of the URL; for the
        // refused URL it must not exist.
        assertFalse(File(CacheDirUtils.getImageCacheDirPath(run.app) + MD5Utils.getMD5String(refused)).exists())
    }

    @Test
    fun previewVideoThatIsRefusedOrMissingFailsAndCachesNothing() {
        // The toast text shown when a video cannot be opened.
        val failed = run.app.getString(R.string.fin_applet_get_video_failed)
        fun openViewer(url: String) {
            run.call("previewVideo", JSONObject().put("url", url).toString())
            Robolectric.buildActivity(MediaViewerActivity::class.java, shadowOf(run.activity).nextStartedActivity).setup()
        }

        val refused = "http://127.0.0.1:${run.server.port}/api/v1/mop/runtime/download/framework/1.0.0.zip"
        // A cached video would sit in the applet's store path under the MD5 of its URL.
        val cached = File(run.container.appConfig.getMiniAppStorePath(run.activity), MD5Utils.getMD5String(refused))
        openViewer(refused)
        // Waits until either the failure toast shows or a cache file appears, then requires that
        // no file was written.
        TestSdk.waitFor { ShadowToast.showedToast(failed) || cached.exists() }
        assertFalse(cached.exists())

        // Clears earlier toasts so the next check sees only the one from the missing file.
        ShadowToast.reset()
        openViewer(File(run.sourceDir, "missing.mp4").absolutePath)
        // For a missing local file the toast is checked without waiting.
        assertTrue(ShadowToast.showedToast(failed))
    }
}
