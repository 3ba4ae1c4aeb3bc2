/*
 * Answers the applet's getSuperviseInfo request by collecting supervise information with
 * SuperviseInfoCollector and returning it as JSON. When the app config disables the request it is
 * refused straight away. Otherwise collection runs on a background AsyncTask, and the result
 * reaches the callback from onPostExecute.
 */
package com.syvonix.lib.applet.api.supervise

import android.content.Context
import android.os.AsyncTask
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disabled
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.supervise.SuperviseInfoCollector
import org.json.JSONObject

internal class SuperviseApi(context: Context) : BaseApi(context) {

    companion object {
        private const val EVENT_GET_SUPERVISE_INFO = "getSuperviseInfo"
    }

    override fun apis(): Array<String> {
        return arrayOf(EVENT_GET_SUPERVISE_INFO)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            EVENT_GET_SUPERVISE_INFO -> fetchSuperviseInfo(callback)
        }
    }

    private fun fetchSuperviseInfo(callback: ICallback) {
        // The config is checked before any work starts, so a disabled request never builds a
        // collector.
        if (FinAppDataSource.finAppConfig.isDisableGetSuperviseInfo) {
            callback.disabled(EVENT_GET_SUPERVISE_INFO)
            return
        }
        // executeOnExecutor with THREAD_POOL_EXECUTOR runs this task in parallel rather than
        // queuing it on AsyncTask's default serial executor.
        object : AsyncTask<Any, Any, JSONObject>() {

            /**
             * AsyncTask calls onPostExecute on the main thread, so the callback receives the
             * result there.
             */
            override fun onPostExecute(result: JSONObject) {
                callback.onSuccess(result)
            }

            override fun doInBackground(vararg params: Any): JSONObject {
                val superviseInfo = SuperviseInfoCollector(context).collect()
                FinAppTrace.d("SuperviseModule", "getSuperviseInfo:$superviseInfo")
                // The collector's object is turned into JSON text by Gson and then parsed into the
                // JSONObject that the callback expects.
                return JSONObject(gSon.toJson(superviseInfo))
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

}
