/*
 * These tests drive a SampleApplet that is started and opened before each test. Each applet API is
 * called with callAsync, and its reply is read with answer. Whatever the API waits on is supplied
 * through Robolectric shadows: the started activity gets a result, a dialog button is clicked, a
 * location fix is simulated, and an audio source is installed. tearDown stops the applet and
 * removes the audio source, so no test inherits another's recorder input.
 */
package com.syvonix.lib.applet.api

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.syvonix.uniplugins_mopsdk.R
import com.syvonix.lib.applet.SampleApplet
import com.syvonix.lib.applet.ScriptLogShadow
import org.json.JSONObject
import org.junit.After
import com.syvonix.lib.applet.TestSdk
import com.syvonix.lib.applet.modules.permission.PermissionsFragment
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Choosing an image and a video through a picker result fed back through onActivityResult, the
 * location plugin after its scope, and the recorder plugin writing a wav file.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLogShadow::class])
class MediaApiTest {
    private lateinit var applet: SampleApplet

    @Before
    fun setUp() {
        applet = SampleApplet().apply { start(); open() }
    }

    @After
    fun tearDown() {
        applet.stop()
        ShadowAudioRecord.clearSource()
    }

    /** The picker's answer, as Android returns it to the activity that asked. */
    private fun pickerReturns(file: File?) {
        // This must run after callAsync has started the picker, since it takes the next activity
        // started for result. A null file answers RESULT_CANCELED with no data. A file answers
        // RESULT_OK with its file Uri as data.
        val started = shadowOf(applet.activity).nextStartedActivityForResult
        shadowOf(applet.activity).receiveResult(started.intent,
            if (file != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, file?.let { Intent().setData(Uri.fromFile(it)) })
    }

    /** A picker app that answers the album intent of chooseImage. */
    private fun installImagePicker() {
        shadowOf(applet.app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "picker"; name = "picker.Pick" } })
    }

    /**
     * The file lives in the app's cache dir and holds exactly the given bytes, so tests can later
     * compare the copy the applet hands back.
     */
    private fun pickedFile(name: String, bytes: ByteArray) =
        File(applet.app.cacheDir, name).apply { writeBytes(bytes) }

    /** Taps the button of the dialog now showing. */
    private fun tap(id: Int) {
        // idle runs the work the click queues, so any answer or next dialog is in place before the
        // test goes on.
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        applet.idle()
    }

    private fun tapText(text: String) {
        // single throws unless exactly one TextView in the latest dialog shows this text. The
        // match is on the exact string, not on an id.
        applet.views(TextView::class.java, ShadowDialog.getLatestDialog().window!!.decorView)
            .single { it.text.toString() == text }.performClick()
        applet.idle()
    }

    @Test
    fun chooseImageCopiesThePickedFile() {
        val picked = pickedFile("photo.jpg", byteArrayOf(1, 2, 3, 4))
        installImagePicker()
        // The test asks for one original album image. The answer's first temp path is resolved
        // through appConfig.getLocalFile, and that file must hold the same four bytes 1, 2, 3, 4.
        val id = applet.callAsync("chooseImage", """{"count":1,"sourceType":["album"],"sizeType":["original"]}""")
        pickerReturns(picked)
        val answer = applet.answer(id)
        assertEquals("chooseImage:ok", answer.getString("errMsg"))
        val path = answer.getJSONArray("tempFilePaths").getString(0)
        val copy = applet.activity.finAppletContainer.appConfig!!.getLocalFile(applet.activity, path)
        assertEquals(listOf<Byte>(1, 2, 3, 4), copy.readBytes().toList())
    }

    @Test
    fun aCancelledPickerAnswersCancel() {
        installImagePicker()
        // The picker answers RESULT_CANCELED with no data. The applet must then reply with
        // chooseImage:cancel rather than fail or ok.
        val id = applet.callAsync("chooseImage", """{"count":1,"sourceType":["album"]}""")
        pickerReturns(null)
        assertEquals("chooseImage:cancel", applet.answer(id).getString("errMsg"))
    }

    @Test
    fun chooseVideoFromTheAlbumAnswersTheCopyAndItsCover() {
        val answer = chooseVideo()
        val copy = applet.activity.finAppletContainer.appConfig!!.getLocalFile(applet.activity, answer.getString("tempFilePath"))
        // 64 is the size of the ByteArray(64) written by chooseVideo. 1000 is the duration
        // metadata it registers, and 64 is the width of the 64x48 frame bitmap.
        assertEquals(64L, copy.length())
        assertEquals(1000, answer.getInt("duration"))
        assertEquals(64, answer.getInt("width"))
    }

    /** The chosen video goes into the video collection under Movies, the folder that collection takes. */
    @Test
    fun aChosenVideoIsSavedToTheMoviesFolderOfTheVideoCollection() {
        // WRITE_EXTERNAL_STORAGE is granted at the shadow level. The tvAllow tap below then
        // answers the dialog shown for the save.
        shadowOf(applet.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val path = chooseVideo().getString("tempFilePath")
        val id = applet.callAsync("saveVideoToPhotosAlbum", """{"filePath":"$path"}""")
        tap(R.id.tvAllow)
        assertEquals("saveVideoToPhotosAlbum:ok", applet.answer(id).getString("errMsg"))
        // single also checks that the save made exactly one insert into the content resolver.
        val insert = shadowOf(applet.app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals(Environment.DIRECTORY_MOVIES, insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    private fun chooseVideo(): JSONObject {
        // READ_EXTERNAL_STORAGE is granted first. The shadow retriever is then given a frame at
        // time -1 and a duration of "1000" for the picked file's Uri, which the answer's width and
        // duration are read from.
        shadowOf(applet.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val picked = pickedFile("clip.mp4", ByteArray(64) { it.toByte() })
        ShadowMediaMetadataRetriever.addFrame(applet.activity, Uri.fromFile(picked), -1,
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(applet.activity, Uri.fromFile(picked)),
            MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        val id = applet.callAsync("chooseVideo", """{"sourceType":["album"]}""")
        // chooseVideo first shows a choice dialog. Tapping the text of fin_applet_album takes the
        // album route, which starts the picker that pickerReturns then answers.
        tapText(applet.activity.getString(R.string.fin_applet_album))
        pickerReturns(picked)
        val answer = applet.answer(id)
        assertEquals("chooseVideo:ok", answer.getString("errMsg"))
        return answer
    }

    @Test
    fun locationThroughThePluginAfterTheScopeIsAllowed() {
        shadowOf(applet.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = applet.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The network provider is enabled on the shadow manager, and the fix below is simulated
        // from it after the scope dialog is allowed.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val id = applet.callAsync("getLocation")
        tap(R.id.tvAllow)
        shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 39.9
            longitude = 116.4
        })
        val answer = applet.answer(id)
        assertEquals("getLocation:ok", answer.getString("errMsg"))
        // A WGS-84 fix in China is answered in GCJ-02: moved, but by well under a kilometre.
        val latitude = answer.getDouble("latitude")
        // The latitude must differ from 39.9 by more than 1e-6 yet stay within 0.01 of it.
        assertNotEquals(39.9, latitude, 1e-6)
        assertEquals(39.9, latitude, 0.01)
    }

    private fun scope(name: String) =
        AppletScopeManager(applet.activity, TestSdk.SAMPLE_APP_ID).getAppletScopeList().single { it.scope == name }

    @Test
    fun aDeniedLocationScopeIsKeptAndAnsweredWithoutAskingAgain() {
        val first = applet.callAsync("getLocation")
        tap(R.id.tvDeny)
        assertEquals("getLocation:fail auth deny", applet.answer(first).getString("errMsg"))
        assertFalse(scope(AppletScopeBean.SCOPE_USER_LOCATION).enable)
        val dialog = ShadowDialog.getLatestDialog()
        // The second call is synchronous. The latest dialog must still be the one from the first
        // call, which shows that no new dialog was opened.
        assertEquals("getLocation:fail auth deny", applet.call("getLocation").getString("errMsg"))
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun permissionRequestsWaitingTogetherGetEachTheirOwnAnswer() {
        val location = applet.callAsync("getLocation")
        tap(R.id.tvAllow)
        val record = applet.callAsync("recorderManager", """{"method":"start","data":{"format":"wav"}}""")
        tap(R.id.tvAllow)
        // The system answers each request at the fragment that asked: location refused, recording
        // allowed.
        shadowOf(applet.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // This relies on the PermissionsFragment instances being listed in the order the two
        // requests were made: location first, then recording. Each fragment is answered directly
        // with its own permissions and grant results.
        val asking = applet.activity.fragmentManager.fragments.filterIsInstance<PermissionsFragment>()
        asking[0].onRequestPermissionsResult(42, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION), IntArray(2) { PackageManager.PERMISSION_DENIED })
        asking[1].onRequestPermissionsResult(42, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        applet.idle()
        assertTrue(applet.answer(location).getString("errMsg").startsWith("getLocation:fail"))
        assertEquals("recorderManager:ok", applet.answer(record).getString("errMsg"))
        // This stops the recording that this test started.
        applet.answer(applet.callAsync("recorderManager", """{"method":"stop","data":{}}"""))
    }

    @Test
    fun recorderStartPauseResumeStopWritesAWavFile() {
        shadowOf(applet.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Each read sleeps 5 ms and returns at most 160 bytes, so the recorder gets a steady
        // trickle of audio data.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(5)
                return minOf(sizeInBytes, 160)
            }
        })
        fun recorder(method: String, data: String = "{}") = applet.callAsync("recorderManager", """{"method":"$method","data":$data}""")
        val start = recorder("start", """{"format":"wav","sampleRate":8000}""")
        tap(R.id.tvAllow)
        assertEquals("recorderManager:ok", applet.answer(start, 3000).getString("errMsg"))
        // The scope allowed is the applet's own.
        assertTrue(scope(AppletScopeBean.SCOPE_RECORD).enable)
        for (method in listOf("pause", "resume")) {
            assertEquals("recorderManager:ok", applet.answer(recorder(method)).getString("errMsg"))
        }
        // The 100 ms wait, at up to 160 bytes per read of about 5 ms, leaves time for several
        // reads, so sample data follows the header.
        Thread.sleep(100)
        assertEquals("recorderManager:ok", applet.answer(recorder("stop")).getString("errMsg"))
        // The sequence ends when applet.event returns null. It is scanned for the first onStop
        // event, which carries the temp file path.
        val events = generateSequence { applet.event("onRecorderManager") }
            .map { it.getString("method") to it.getJSONObject("data") }
        val stop = events.first { it.first == "onStop" }.second
        val file = applet.activity.finAppletContainer.appConfig!!.getLocalFile(applet.activity, stop.getString("tempFilePath"))
        assertTrue(file.name.endsWith(".wav"))
        // This reads the WAV header as little-endian bytes. The file must start with "RIFF", and
        // the size field at offset 4 must equal the file length minus 8; a 1,044-byte file, for
        // example, must store 1,036 there. A length over 44 means audio data came after the
        // 44-byte header.
        val header = ByteBuffer.wrap(file.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(file.readBytes(), 0, 4))
        assertEquals(file.length() - 8, header.getInt(4).toLong())
        assertTrue(file.length() > 44)
    }
}
