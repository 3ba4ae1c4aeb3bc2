/*
 * Exposes one applet API, "recorderManager", that drives the shared RecorderManager recorder and
 * reports its lifecycle to the applet as events. A "start" request must first pass the
 * "scope.record" applet scope and then the RECORD_AUDIO permission. Only then is a RecorderConfig
 * built from the request data, error and stop listeners installed, and recording started in the
 * applet's temp directory. "pause", "resume" and "stop" act on the recorder directly, without
 * those checks. Every event goes through sendEvent, which pushes it to the host activity's
 * "onRecorderManager" subscription.
 */
package com.syvonix.mop.plugins.apis.media

import android.Manifest
import android.app.Activity
import android.content.Context
import android.media.AudioFormat
import android.media.MediaRecorder
import android.util.Log
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.invalidScope
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.common.util.file.FileUtils
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecorderConfig
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecorderManager
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.OnRecordErrorListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.OnRecordStopListener
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.min

class RecordManagerPlugin(activity: Activity) : AppletApi(activity) {
    /**
     * The cast throws ClassCastException unless the hosting context is a FinAppHomeActivity, so
     * the plugin can only be created inside that activity.
     */
    private val homeActivity = context as FinAppHomeActivity

    /**
     * Casts the Context to Activity, so passing a non-Activity context throws at construction.
     */
    constructor(context: Context) : this(context as Activity)

    override fun apis(): Array<String> {
        return arrayOf("recorderManager")
    }

    /**
     * Dispatches on param "method", and "data" may be absent. Only "start" reads data and goes
     * through scope and permission checks, and any unknown method fails immediately.
     */
    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        val method = param.optString("method")
        val data = param.optJSONObject("data")

        when (method) {
            "start" -> {
                val appletScopeManager = AppletScopeManager(context, appId)
                // If no scope definition exists for "scope.record", the call ends with
                // invalidScope and the user is never prompted.
                val scopeBean = AppletScopeBean.getBean(context, "scope.record")
                if (scopeBean == null) {
                    callback.invalidScope(event)
                    return
                }
                // The scope request answers asynchronously, and allow(false) ends in a plain
                // onFail without touching the recorder.
                appletScopeManager
                    .requestScope(scopeBean, object : AppletScopeRequestCallback {
                        override fun allow(requestSuccess: Boolean) {
                            if (requestSuccess) {
                                startRecording(appId, data, callback)
                            } else {
                                callback.onFail()
                            }
                        }
                    })
            }
            "pause" -> pause(callback)
            "resume" -> resume(callback)
            "stop" -> stop(callback)
            else -> callback.onFail()
        }
    }

    private fun resume(callback: ICallback) {
        RecorderManager.getInstance().resume()
        callback.onSuccess(JSONObject())
        // The applet gets the method reply first and the "onResume" event after it, and pause
        // follows the same order.
        sendEvent("onResume", JsonObject())
    }

    private fun stop(callback: ICallback) {
        RecorderManager.getInstance().stop()
        callback.onSuccess(JSONObject())
        // stop事件由 OnRecordStopListener 异步触发
    }

    private fun pause(callback: ICallback) {
        RecorderManager.getInstance().pause()
        callback.onSuccess(JSONObject())
        sendEvent("onPause", JsonObject())
    }

    /**
     * RecorderManager comes from getInstance and is shared, so on destroy the recording is stopped
     * and the error and stop listeners are cleared. Otherwise those listeners, which hold this
     * plugin and its activity, could still fire later. The RecordDataLogger data listener is left
     * in place.
     */
    override fun onDestroy() {
        super.onDestroy()
        RecorderManager.getInstance().stop()
        RecorderManager.getInstance().setOnRecordErrorListener(null)
        RecorderManager.getInstance().setOnRecordStopListener(null)
    }

    /**
     * A null data object fails at once. Missing fields fall back to defaults: duration 60000,
     * sampleRate 8000, format "mp3", frameSize 0, audioSource "auto".
     */
    private fun startRecording(appId: String, data: JSONObject?, callback: ICallback) {
        if (data == null) {
            callback.onFail()
            return
        }
        val duration = data.optInt("duration", 60 * 1000)
        val sampleRate = data.optInt("sampleRate", 8000)
        @Suppress("UNUSED_VARIABLE") val numberOfChannels = data.optInt("numberOfChannels", 2)
        @Suppress("UNUSED_VARIABLE") val encodeBitRate = data.optInt("encodeBitRate", 48000)
        val format = data.optString("format", "mp3")
        val frameSize = data.optInt("frameSize", 0)
        val audioSource = data.optString("audioSource", "auto")

        // onGranted configures and starts the recorder. A user denial reports unauthorized for
        // "recorderManager", an applet-level disallow reports onFail, and nothing runs until go().
        homeActivity.askForPermissions(Manifest.permission.RECORD_AUDIO)
                .onGranted {
                    val config = RecorderConfig()
                    config.setSampleRate(sampleRate)
                    config.setChannelConfig(AudioFormat.CHANNEL_IN_MONO)

                    // Source names are matched exactly. "auto" and any unrecognised value, such as
                    // "MIC", map to MediaRecorder.AudioSource.DEFAULT.
                    val mappedSource = when (audioSource) {
                        "camcorder" -> MediaRecorder.AudioSource.CAMCORDER
                        "mic" -> MediaRecorder.AudioSource.MIC
                        "voice_communication" ->
                            MediaRecorder.AudioSource.VOICE_COMMUNICATION
                        "voice_recognition" ->
                            MediaRecorder.AudioSource.VOICE_RECOGNITION
                        else -> MediaRecorder.AudioSource.DEFAULT
                    }

                    config.setAudioSource(mappedSource)
                    // The directory is the mini-app temp path, or null when the activity has no
                    // mAppConfig.
                    config.setRecordDir(homeActivity.mAppConfig?.getMiniAppTempPath(homeActivity))
                    // Only "PCM" and "pcm" are accepted in both cases. "AAC" or "WAV" in upper
                    // case, like any other value, fall through to MP3.
                    val audioFormat = when (format) {
                        "PCM", "pcm" -> RecorderConfig.AudioFormat.PCM
                        "aac" -> RecorderConfig.AudioFormat.AAC
                        "wav" -> RecorderConfig.AudioFormat.WAV
                        else -> RecorderConfig.AudioFormat.MP3
                    }
                    config.setFormat(audioFormat)
                    // Caps the maximum duration at 600000. For example, a request of 900000
                    // becomes 600000, while the default 60000 passes unchanged.
                    config.setMaxDuration(min(duration, 600000).toLong())

                    val frameBufferArr = mutableListOf<Byte>()
                    // frameSize counts in units of 1024 bytes, so frameSize 2 gives a 2048-byte
                    // buffer length.
                    val frameBufferLen = frameSize * 1024
                    // Built here but never handed to the recorder.
                    @Suppress("UNUSED_VARIABLE")
                    val frameListener: (ByteArray, Boolean) -> Unit = { frame, isLastFrame ->
                        frameBufferArr.addAll(frame.toTypedArray())
                        while (frameBufferArr.size >= frameBufferLen) {
                            val frameBufferData = frameBufferArr.subList(0, frameBufferLen - 1)
                            frameBufferArr.removeAll(frameBufferData)
                            val eventData = JsonObject().apply {
                                add("frameBuffer", JsonArray().apply {
                                    frameBufferData.forEach {
                                        add(JsonPrimitive(it))
                                    }
                                })
                                addProperty("isLastFrame", false)
                            }
                            sendEvent("onFrameRecorded", eventData)
                        }
                        if (isLastFrame) {
                            // When the last frame arrives, whatever is left in the buffer is sent
                            // as one final "onFrameRecorded" event with isLastFrame true.
                            val eventData = JsonObject().apply {
                                add("frameBuffer", JsonArray().apply {
                                    frameBufferArr.forEach {
                                        add(JsonPrimitive(it))
                                    }
                                })
                                addProperty("isLastFrame", true)
                            }
                            sendEvent("onFrameRecorded", eventData)
                        }
                    }

                    // Audio chunks go only to the logger, so the applet receives no frame data
                    // from the recorder.
                    RecorderManager.getInstance().setOnRecordDataListener(RecordDataLogger)
                    RecorderManager.getInstance().setOnRecordErrorListener(object : OnRecordErrorListener {
                        // State changes are ignored. Only errors are forwarded to the applet.
                        override fun onStateChange(state: RecorderManager.RecordState?) {
                        }

                        override fun onError(errMsg: String?) {
                            val eventData = JsonObject().apply {
                                // Gson stores a null errMsg as JSON null, so the "onError" event
                                // still carries the key.
                                addProperty("errMsg", errMsg)
                            }
                            sendEvent("onError", eventData)
                        }
                    })
                    RecorderManager.getInstance().setOnRecordStopListener(object : OnRecordStopListener {
                        // Reports the finished file to the applet after stop, auto-stop at the
                        // maximum duration, or onDestroy.
                        override fun onRecordStop(voiceFile: File, recordDuration: Long) {
                            val tempFilePath =
                                "finfile://${voiceFile.absolutePath.substringAfterLast("/")}"
                            val eventData = JsonObject().apply {
                                addProperty("tempFilePath", tempFilePath)
                                addProperty("duration", recordDuration)
                                addProperty("fileSize", voiceFile.length())
                            }
                            sendEvent("onStop", eventData)
                        }
                    })
                    // The path built here can be null when the directory cannot be created, and it
                    // is passed to start as is.
                    RecorderManager.getInstance().start(
                            buildRecordFilePath(config.recordDir, config.format),
                            config
                    )
                    // Success and "onStart" are sent right after start returns, before any audio
                    // or error callback has arrived.
                    callback.onSuccess(JSONObject())
                    sendEvent("onStart", JsonObject())
                }
                .onDenied {
                    callback.unauthorized("recorderManager", it)
                }
                .onDisallowByApplet {
                    callback.onFail()
                }
                .go()
    }

    private fun buildRecordFilePath(
            recordDir: String, format: RecorderConfig.AudioFormat
    ): String? {
        // Returns null without a path when the directory neither exists nor can be created.
        if (!FileUtils.createOrExistsDir(recordDir)) {
            Log.w("RecordManagerPlugin", "文件夹创建失败：$recordDir")
            return null
        }
        // The timestamp has one-second resolution, so two recordings started within the same
        // second get the same file name.
        val fileName = String.format(
                Locale.getDefault(),
                "tmp_record_%s",
                FileUtils.getNowString(
                        SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.SIMPLIFIED_CHINESE)
                )
        )
        // Joins directory and name with "/" and appends format.extension directly, with no
        // separator added here.
        return String.format(
                Locale.getDefault(),
                "%s/%s%s",
                recordDir,
                fileName,
                format.extension
        )
    }

    /**
     * Every event is wrapped as {"method": name, "data": payload} and sent as a JSON string on the
     * "onRecorderManager" channel of the host activity.
     */
    private fun sendEvent(method: String, data: JsonObject) {
        val eventData = JsonObject().apply {
            addProperty("method", method)
            add("data", data)
        }
        homeActivity.serviceSubscribeCallbackHandler("onRecorderManager", eventData.toString(), 0, null)
    }
}
