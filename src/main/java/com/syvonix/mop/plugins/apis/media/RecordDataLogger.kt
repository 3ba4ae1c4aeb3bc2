/*
 * Listens for raw audio chunks from the recorder and logs only each chunk's size, discarding the
 * bytes.
 */
package com.syvonix.mop.plugins.apis.media

import android.util.Log
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.OnRecordDataListener

internal object RecordDataLogger : OnRecordDataListener {
    override fun onRecordData(data: ByteArray) {
        Log.d("RecordManagerPlugin", "onRecordData:${data.size}")
    }
}
