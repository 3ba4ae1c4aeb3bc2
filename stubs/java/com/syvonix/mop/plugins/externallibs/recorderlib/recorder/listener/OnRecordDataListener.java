// Stand-in for the audio recorder library (relocated under mop.plugins.externallibs.recorderlib):
// receives each chunk of raw PCM that RecorderManager reads, on the recording thread.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

public interface OnRecordDataListener {
    void onRecordData(byte[] data);
}
