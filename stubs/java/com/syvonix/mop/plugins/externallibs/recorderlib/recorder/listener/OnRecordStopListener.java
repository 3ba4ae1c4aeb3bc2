// Stand-in for the audio recorder library (relocated under mop.plugins.externallibs.recorderlib):
// told of the finished file and its length in milliseconds, on the main thread.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

import java.io.File;

public interface OnRecordStopListener {
    void onRecordStop(File file, long duration);
}
