// Stand-in for the audio recorder library (relocated under mop.plugins.externallibs.recorderlib):
// the settings of one recording. The formats are those the library names; RecorderManager writes
// the ones Android records without native code (PCM, WAV) and reports the others as errors.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder;

import android.media.MediaRecorder;

public class RecorderConfig {

    public enum AudioFormat {
        MP3(".mp3"), WAV(".wav"), PCM(".pcm"), AAC(".aac");

        private final String extension;

        AudioFormat(String extension) {
            this.extension = extension;
        }

        public String getExtension() {
            return extension;
        }
    }

    private int sampleRate = 16000;
    private int channelConfig = android.media.AudioFormat.CHANNEL_IN_MONO;
    private int audioSource = MediaRecorder.AudioSource.MIC;
    private String recordDir;
    private AudioFormat format = AudioFormat.WAV;
    private long maxDuration;

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    public void setChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
    }

    public int getChannelCount() {
        return channelConfig == android.media.AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public String getRecordDir() {
        return recordDir;
    }

    public void setRecordDir(String recordDir) {
        this.recordDir = recordDir;
    }

    public AudioFormat getFormat() {
        return format;
    }

    public void setFormat(AudioFormat format) {
        this.format = format;
    }

    /**
     * In milliseconds; 0 or less records until stop.
     */
    public long getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }
}
