package com.syvonix.uniplugins_mopsdk

import android.app.Activity
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MopSdkModuleTest {

    private class Recorder : UniJSCallback {
        val received = mutableListOf<Any?>()
        override fun invoke(data: Any?) { received += data }
        override fun invokeAndKeepAlive(data: Any?) { received += data }
    }

    private fun module(): MopSdkModule {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return MopSdkModule().apply { mUniSDKInstance = UniModule.UniSDKInstance(activity) }
    }

    @Test
    fun initializeIsRefusedByTheLicence() {
        val onSuccess = Recorder()
        val onFail = Recorder()
        module().initialize(JSONObject.parseObject(
            """{"sdkKey":"any-key","sdkSecret":"s","apiServer":"http://127.0.0.1:9"}"""), onSuccess, onFail)
        assertTrue(onSuccess.received.isEmpty())
        val error = onFail.received.single() as JSONObject
        assertEquals(-1, error["code"])
        assertEquals("The SDK key is invalid", error["msg"])
    }
}
