/*
 * Records audio for an applet through the shared RecorderManager singleton and returns the
 * resulting file. startRecord first asks for RECORD_AUDIO, then builds a fresh config and installs
 * error and stop listeners on the singleton. It ensures the temp directory exists and starts
 * writing a timestamped file. stopRecord only stops the singleton and replies right away with an
 * empty object. The file path reaches the applet later, through the startRecord callback held by
 * the stop listener.
 */
package com.syvonix.mop.plugins.apis.media

import android.Manifest
import android.app.Activity
import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.common.util.file.FileUtils
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecorderConfig
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecorderManager
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.OnRecordErrorListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.OnRecordStopListener
import org.json.JSONObject
import java.io.File

class AudioRecordPlugin : BaseApi {

    private constructor() : super(null)
    constructor(context: Context) : super(context)

    override fun apis(): Array<String> = arrayOf("startRecord", "stopRecord")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "startRecord" -> startRecording(param, callback)
            "stopRecord" -> stopRecording(param, callback)
        }
    }

    /**
     * Records WAV on the shared recorder (at most 60 seconds) and answers with the file's
     * tempFilePath once the recording stops.
     */
    private fun startRecording(param: JSONObject, callback: ICallback) {
        // The cast requires an Activity context, because the permission request is made on the
        // Activity.
        val activity = context as Activity
        activity.askForPermissions(Manifest.permission.RECORD_AUDIO)
            .onGranted {
                val config = RecorderConfig()
                config.setFormat(RecorderConfig.AudioFormat.WAV)
                config.setMaxDuration(60 * 1000L)
                config.setRecordDir(FinAppDataSource.appConfig.getMiniAppTempPath(activity))
                val recorder = RecorderManager.getInstance()
                recorder.setOnRecordErrorListener(object : OnRecordErrorListener {
                    override fun onStateChange(state: RecorderManager.RecordState?) {
                    }

                    // A recorder error fails the pending startRecord call; with a null message,
                    // the Kotlin template inserts the text null.
                    override fun onError(errMsg: String?) {
                        callback.fail("startRecord:fail $errMsg")
                    }
                })
                recorder.setOnRecordStopListener(object : OnRecordStopListener {
                    override fun onRecordStop(voiceFile: File, recordDuration: Long) {
                        callback.onSuccess(JSONObject().put("tempFilePath", "finfile://${voiceFile.name}"))
                    }
                })
                // The directory must exist before start writes into it.
                FileUtils.createOrExistsDir(config.recordDir)
                // The millisecond timestamp keeps successive recordings in the same directory from
                // sharing a name.
                recorder.start("${config.recordDir}/tmp_record_${System.currentTimeMillis()}${config.format.extension}", config)
            }
            .onDenied { callback.unauthorized("startRecord", it) }
            .onDisallowByApplet { callback.disableAuthorized("startRecord") }
            .go()
    }

    private fun stopRecording(param: JSONObject, callback: ICallback) {
        // The stop listener set by startRecording delivers the file to the start callback. This
        // call answers on its own, whether or not a recording was running.
        RecorderManager.getInstance().stop()
        callback.onSuccess(JSONObject())
    }
}
