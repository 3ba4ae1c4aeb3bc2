package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.MainHandlerHolder
import java.io.File
import kotlin.concurrent.thread

/**
 * Runs the three steps of a network launch one after another on a worker thread: the applet
 * info, then the framework and the package for that info. Each step's outcome is handed to its
 * task on the main thread; the listener hears the end.
 */
class AppletLoader2 {

    private var appletInfoTask: Task<Unit, FinApplet, ApiError>? = null
    private var frameworkTask: Task<FinApplet, FrameworkInfo, ApiError>? = null
    private var appletTask: PackageLoadTask? = null

    fun setPreGetAppletInfoTask(task: Task<Unit, FinApplet, ApiError>): AppletLoader2 {
        appletInfoTask = task
        return this
    }

    fun setFrameworkTask(task: Task<FinApplet, FrameworkInfo, ApiError>): AppletLoader2 {
        frameworkTask = task
        return this
    }

    fun setAppletTask(task: PackageLoadTask): AppletLoader2 {
        appletTask = task
        return this
    }

    /**
     * Does nothing unless all three tasks are set; otherwise it returns at once and the steps run
     * on a new thread.
     */
    fun start(listener: LoadListener) {
        val infoTask = appletInfoTask ?: return
        val frameworkTask = frameworkTask ?: return
        val appletTask = appletTask ?: return
        thread(name = "AppletLoader2") {
            // A failed info step ends the load without telling the listener; the task's own
            // onFailure is its only report.
            val applet = infoTask.run(Unit) ?: return@thread
            val frameworkInfo = frameworkTask.run(applet)
            if (frameworkInfo == null) {
                // Only a failure with a known error reaches the listener; a null result with no
                // error ends the load silently.
                frameworkTask.lastError?.let { error -> onMain { listener.onFrameworkError(error) } }
                return@thread
            }
            val stats = appletTask.run(applet)
            if (stats == null) {
                appletTask.lastError?.let { error -> onMain { listener.onAppletError(error) } }
                return@thread
            }
            // Each task's callbacks were posted before this, and the main handler runs posts in
            // order, so they run first.
            onMain { listener.onReady(applet, frameworkInfo, stats) }
        }
    }

    abstract class Task<P, R, E> {

        /**
         * Written on the worker thread and read by start after run returns null.
         */
        internal var lastError: E? = null

        abstract fun perform(params: P): Result<R, E>

        abstract fun onSuccess(result: R)

        abstract fun onFailure(error: E)

        /** Performs the step here and reports on the main thread; null when it failed. */
        internal fun run(params: P): R? {
            // Kept so that an exception from perform can still become an ApiError.
            var thrown: Exception? = null
            val result = try {
                perform(params)
            } catch (e: Exception) {
                e.printStackTrace()
                thrown = e
                null
            }
            // A Result that is neither a success nor carries an error gives null with lastError
            // null.
            if (result != null && result.isSuccess) {
                @Suppress("UNCHECKED_CAST")
                val data = result.data as R
                onMain { onSuccess(data) }
                return data
            }
            @Suppress("UNCHECKED_CAST")
            val error = result?.error ?: thrown?.let { ApiError.withError(it.message ?: it.toString()) as E }
            lastError = error
            if (error != null) {
                onMain { onFailure(error) }
            }
            return null
        }
    }

    /**
     * The package step: the applet's archive is fetched by [loadPackage] and [onPackageReady] is
     * told whether it arrived.
     */
    abstract class PackageLoadTask : Task<FinApplet, MiniAppStats, ApiError>() {

        abstract fun loadPackage(params: FinApplet): Result<File, ApiError>

        abstract fun onPackageReady(params: FinApplet, ready: Boolean, message: String)

        override fun perform(params: FinApplet): Result<MiniAppStats, ApiError> {
            val result = try {
                loadPackage(params)
            } catch (e: Exception) {
                // Exceptions from loadPackage become a failure here, so run's catch never sees
                // them.
                Result.failure<File, ApiError>(ApiError.withError(e.message ?: e.toString()))
            }
            val error = result.error
            return if (result.isSuccess) {
                val file = result.data
                // Posted before run posts onSuccess, so onPackageReady is always seen first.
                onMain { onPackageReady(params, true, "") }
                // No file plus a non-empty package list marks a subpackaged applet: a null file
                // with two packages gives isSubPackaged = true.
                Result.success(MiniAppStats(file, file == null && !params.packages.isNullOrEmpty()))
            } else {
                val message = error?.getErrorMsg() ?: ""
                onMain { onPackageReady(params, false, message) }
                Result.failure(error ?: ApiError.withError(message))
            }
        }
    }

    /** The downloaded archive, or none for an applet whose packages come one by one. */
    class MiniAppStats(val file: File?, val isSubPackaged: Boolean)

    abstract class LoadListener {

        abstract fun onReady(applet: FinApplet, frameworkInfo: FrameworkInfo, stats: MiniAppStats)

        abstract fun onFrameworkError(apiError: ApiError)

        abstract fun onAppletError(apiError: ApiError)
    }

    companion object {
        /**
         * Every callback goes through the main handler, so it runs on the main thread in posting
         * order.
         */
        private fun onMain(action: () -> Unit) {
            MainHandlerHolder.getMainHandler().post(action)
        }
    }
}
