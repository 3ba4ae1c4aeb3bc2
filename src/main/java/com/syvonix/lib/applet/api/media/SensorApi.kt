/*
 * Turns SensorManager readings into events for the applet service. invoke strips start/stop from
 * the event name to get a kind. A start registers one listener for that kind in listeners,
 * replacing any earlier one, and a stop removes and unregisters it. Every reading goes through
 * onChange, which converts the values and pushes them through the host activity. Compass and
 * device motion both read the rotation vector sensor and differ only in the event they emit.
 * onDestroy unregisters whatever is still held.
 */
package com.syvonix.lib.applet.api.media

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * The motion sensors through SensorManager: start/stop of the accelerometer (onAccelerometerChange,
 * x y z in g), the compass (onCompassChange, direction in degrees from north), the gyroscope
 * (onGyroscopeChange, rad/s) and device motion (onDeviceMotionChange, alpha beta gamma in degrees).
 * interval "game", "ui" or "normal" picks the sensor rate.
 */
class SensorApi(private val activity: Activity) : BaseApi(activity) {

    /**
     * The service is looked up lazily, on the first start that needs a sensor.
     */
    private val sensorManager by lazy { activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager }
    /**
     * Keyed by kind ("Accelerometer", "Compass", "Gyroscope", "DeviceMotionListening"), so each
     * kind has at most one live listener.
     */
    private val listeners = mutableMapOf<String, SensorEventListener>()

    override fun apis(): Array<String> = arrayOf(
        "startAccelerometer", "stopAccelerometer",
        "startCompass", "stopCompass",
        "startGyroscope", "stopGyroscope",
        "startDeviceMotionListening", "stopDeviceMotionListening"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // For example, "stopCompass" gives "Compass" and "startDeviceMotionListening" gives
        // "DeviceMotionListening", so the start and stop of one sensor share a key.
        val kind = event.removePrefix("start").removePrefix("stop")
        if (event.startsWith("stop")) {
            // Stopping a kind that was never started still answers success.
            listeners.remove(kind)?.let { sensorManager.unregisterListener(it) }
            callback.onSuccess(null)
            return
        }
        // Compass and DeviceMotionListening both fall to the else branch, the rotation vector
        // sensor.
        val sensorType = when (kind) {
            "Accelerometer" -> Sensor.TYPE_ACCELEROMETER
            "Gyroscope" -> Sensor.TYPE_GYROSCOPE
            else -> Sensor.TYPE_ROTATION_VECTOR
        }
        val sensor = sensorManager.getDefaultSensor(sensorType)
        if (sensor == null) {
            callback.fail("$event:fail no such sensor")
            return
        }
        // An unknown or missing interval falls back to the normal rate.
        val delay = when (param.optString("interval", "normal")) {
            "game" -> SensorManager.SENSOR_DELAY_GAME
            "ui" -> SensorManager.SENSOR_DELAY_UI
            else -> SensorManager.SENSOR_DELAY_NORMAL
        }
        // A second start of the same kind replaces its listener instead of adding another one,
        // which would double every event.
        listeners.remove(kind)?.let { sensorManager.unregisterListener(it) }
        val listener = object : SensorEventListener {
            override fun onSensorChanged(sensorEvent: SensorEvent) = onChange(kind, sensorEvent)
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        sensorManager.registerListener(listener, sensor, delay)
        listeners[kind] = listener
        callback.onSuccess(null)
    }

    private fun onChange(kind: String, sensorEvent: SensorEvent) {
        val v = sensorEvent.values
        // Accelerometer values in m/s² are divided by standard gravity, so a device lying flat
        // reports z close to 1. Gyroscope values pass through unchanged.
        val (name, data) = when (kind) {
            "Accelerometer" -> "onAccelerometerChange" to JSONObject()
                .put("x", v[0] / SensorManager.GRAVITY_EARTH)
                .put("y", v[1] / SensorManager.GRAVITY_EARTH)
                .put("z", v[2] / SensorManager.GRAVITY_EARTH)
            "Gyroscope" -> "onGyroscopeChange" to JSONObject().put("x", v[0]).put("y", v[1]).put("z", v[2])
            else -> {
                // getOrientation fills azimuth, pitch and roll in radians, which are then
                // converted to degrees.
                val rotation = FloatArray(9)
                SensorManager.getRotationMatrixFromVector(rotation, v)
                val orientation = SensorManager.getOrientation(rotation, FloatArray(3))
                val degrees = orientation.map { Math.toDegrees(it.toDouble()) }
                // Azimuth lies in -180..180 degrees. Adding 360 and taking the remainder maps it
                // to 0..360, so -90 becomes 270 and 45 stays 45.
                if (kind == "Compass") {
                    "onCompassChange" to JSONObject()
                        .put("direction", (degrees[0] + 360) % 360)
                        .put("accuracy", sensorEvent.accuracy)
                } else {
                    "onDeviceMotionChange" to JSONObject()
                        .put("alpha", (degrees[0] + 360) % 360)
                        .put("beta", degrees[1])
                        .put("gamma", degrees[2])
                }
            }
        }
        (activity as FinAppHomeActivity).notifyServiceSubscribeHandler(name, data.toString(), 0)
    }

    /**
     * Unregisters every listener still held, so no readings arrive after the handler is destroyed.
     */
    override fun onDestroy() {
        listeners.values.forEach { sensorManager.unregisterListener(it) }
        listeners.clear()
    }
}
