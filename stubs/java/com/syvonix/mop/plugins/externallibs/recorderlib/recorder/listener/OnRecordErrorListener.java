// Stand-in for the audio recorder library (relocated under mop.plugins.externallibs.recorderlib):
// told of RecorderManager's state changes and errors, on the main thread.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecorderManager;

public interface OnRecordErrorListener {
    void onStateChange(RecorderManager.RecordState state);

    void onError(String errMsg);
}
