/*
 * Runs a callback a fixed number of times at a fixed rate, then shuts the executor down and runs
 * an optional completion callback, either on the executor thread or posted to the main handler.
 */
package com.syvonix.lib.applet.utils

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object ScheduleUtil {

    fun scheduleRepeating(
        command: (Long, ScheduledExecutorService) -> Unit,
        function: (() -> Unit)?,
        repeatCount: Long,
        initialDelay: Long,
        period: Long,
        unit: TimeUnit = TimeUnit.MILLISECONDS,
        postToMain: Boolean = false,
        executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    ): ScheduledExecutorService {
        val count = AtomicLong(0)
        executor.scheduleAtFixedRate({
            // The count is 1-based: with repeatCount 3, command sees 1, 2 and 3, and after the
            // third run the executor is shut down and function runs.
            count.incrementAndGet()
            if (postToMain) {
                MainHandlerHolder.getMainHandler().post {
                    command(count.get(), executor)
                }
            } else {
                command(count.get(), executor)
            }
            // A repeatCount of zero or less still allows one run, since the first tick already
            // meets this check; an executor passed in by the caller is shut down too.
            if (count.get() >= repeatCount) {
                executor.shutdown()
                function?.let {
                    if (postToMain) {
                        MainHandlerHolder.getMainHandler().post {
                            it()
                        }
                    } else {
                        it()
                    }
                }
            }
        }, initialDelay, period, unit)
        return executor
    }

}
