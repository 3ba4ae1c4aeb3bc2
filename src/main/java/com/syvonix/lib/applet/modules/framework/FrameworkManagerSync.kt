/*
 * Turns the callback-based framework fetch into a blocking call that returns a Result. Launch
 * steps can then run it inline and branch on the FrameworkInfo or on an ApiError that carries the
 * error text of the fetch.
 */
package com.syvonix.lib.applet.modules.framework

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.main.event.EventListener
import com.syvonix.lib.applet.main.launch.Result
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import java.util.concurrent.CountDownLatch

/**
 * [FrameworkManager.fetch] for the launch tasks: blocks the calling worker thread until the
 * framework is ready or has failed.
 */
class FrameworkManagerSync(
        application: Application,
        finAppConfig: FinAppConfig,
        finStoreConfig: FinStoreConfig,
        eventListener: EventListener
) {

    private val frameworkManager = FrameworkManager(application, finAppConfig, finStoreConfig, eventListener)

    fun getFrameworkInfo(appId: String, appType: String, organId: String, version: String, dispatch: Boolean): Result<FrameworkInfo, ApiError> {
        // Counted down by whichever of the fetch's two callbacks runs; both run inside runAsync,
        // not on this thread.
        val latch = CountDownLatch(1)
        // The callback overwrites this before it counts down.
        var result: Result<FrameworkInfo, ApiError> = Result.failure(ApiError.withError("framework failed"))
        frameworkManager.fetch(appId, appType, organId, version, dispatch, { info ->
            result = Result.success(info)
            latch.countDown()
        }, { error ->
            result = Result.failure(ApiError.withError(error))
            latch.countDown()
        })
        // The count-down happens before await returns, so the result written on the worker thread
        // is visible here.
        latch.await()
        return result
    }
}
