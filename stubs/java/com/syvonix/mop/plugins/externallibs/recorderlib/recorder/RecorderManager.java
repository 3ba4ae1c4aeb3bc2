// Stand-in for the audio recorder library (relocated under mop.plugins.externallibs.recorderlib):
// one shared recorder on android.media.AudioRecord. It reads 16-bit PCM on its own thread and
// writes it to the given file as raw PCM or as WAV (a RIFF header before the samples); the other
// formats of RecorderConfig need an encoder and are reported as errors. pause/resume stop and
// restart the capture; stop, or reaching the configured maximum duration, finishes the file.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.OnRecordDataListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.OnRecordErrorListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.OnRecordStopListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RecorderManager {

    public enum RecordState {
        IDLE, RECORDING, PAUSE, STOP
    }

    private static final RecorderManager INSTANCE = new RecorderManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private volatile RecordState state = RecordState.IDLE;
    private OnRecordDataListener dataListener;
    private OnRecordErrorListener errorListener;
    private OnRecordStopListener stopListener;

    public static RecorderManager getInstance() {
        return INSTANCE;
    }

    public void setOnRecordDataListener(OnRecordDataListener listener) {
        dataListener = listener;
    }

    public void setOnRecordErrorListener(OnRecordErrorListener listener) {
        errorListener = listener;
    }

    public void setOnRecordStopListener(OnRecordStopListener listener) {
        stopListener = listener;
    }

    public void start(String filePath, final RecorderConfig config) {
        if (state != RecordState.IDLE) {
            notifyError("recorder is busy");
            return;
        }
        if (filePath == null) {
            notifyError("no file to record into");
            return;
        }
        if (config.getFormat() != RecorderConfig.AudioFormat.PCM && config.getFormat() != RecorderConfig.AudioFormat.WAV) {
            notifyError("format " + config.getFormat() + " is not supported");
            return;
        }
        int bufferSize = AudioRecord.getMinBufferSize(config.getSampleRate(), config.getChannelConfig(),
                AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            notifyError("unsupported recording parameters");
            return;
        }
        final AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(config.getAudioSource(), config.getSampleRate(),
                    config.getChannelConfig(), AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (RuntimeException e) {
            notifyError(e.toString());
            return;
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            notifyError("AudioRecord could not be initialized");
            return;
        }
        final File file = new File(filePath);
        final byte[] buffer = new byte[bufferSize];
        setState(RecordState.RECORDING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                record(audioRecord, file, buffer, config);
            }
        }, "RecorderManager").start();
    }

    public void pause() {
        synchronized (lock) {
            if (state == RecordState.RECORDING) {
                setState(RecordState.PAUSE);
            }
        }
    }

    public void resume() {
        synchronized (lock) {
            if (state == RecordState.PAUSE) {
                setState(RecordState.RECORDING);
                lock.notifyAll();
            }
        }
    }

    public void stop() {
        synchronized (lock) {
            if (state == RecordState.RECORDING || state == RecordState.PAUSE) {
                setState(RecordState.STOP);
                lock.notifyAll();
            }
        }
    }

    private void record(AudioRecord audioRecord, final File file, byte[] buffer, RecorderConfig config) {
        boolean wav = config.getFormat() == RecorderConfig.AudioFormat.WAV;
        int bytesPerSecond = config.getSampleRate() * config.getChannelCount() * 2;
        long dataLength = 0;
        String error = null;
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (wav) {
                out.write(new byte[44]);
            }
            audioRecord.startRecording();
            while (true) {
                synchronized (lock) {
                    if (state == RecordState.PAUSE) {
                        audioRecord.stop();
                        while (state == RecordState.PAUSE) {
                            lock.wait();
                        }
                        if (state == RecordState.RECORDING) {
                            audioRecord.startRecording();
                        }
                    }
                    if (state != RecordState.RECORDING) {
                        break;
                    }
                }
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    error = "AudioRecord read error " + read;
                    break;
                }
                if (read == 0) {
                    continue;
                }
                out.write(buffer, 0, read);
                dataLength += read;
                OnRecordDataListener listener = dataListener;
                if (listener != null) {
                    byte[] chunk = new byte[read];
                    System.arraycopy(buffer, 0, chunk, 0, read);
                    listener.onRecordData(chunk);
                }
                if (config.getMaxDuration() > 0 && dataLength * 1000 / bytesPerSecond >= config.getMaxDuration()) {
                    break;
                }
            }
        } catch (IOException | InterruptedException e) {
            error = e.toString();
        } finally {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
        }
        if (error == null && wav) {
            try {
                writeWavHeader(file, dataLength, config.getSampleRate(), config.getChannelCount());
            } catch (IOException e) {
                error = e.toString();
            }
        }
        final long duration = dataLength * 1000 / bytesPerSecond;
        synchronized (lock) {
            setState(RecordState.IDLE);
        }
        if (error != null) {
            notifyError(error);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnRecordStopListener listener = stopListener;
                if (listener != null) {
                    listener.onRecordStop(file, duration);
                }
            }
        });
    }

    private static void writeWavHeader(File file, long dataLength, int sampleRate, int channels) throws IOException {
        int byteRate = sampleRate * channels * 2;
        byte[] header = new byte[44];
        putAscii(header, 0, "RIFF");
        putIntLE(header, 4, (int) (36 + dataLength));
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putIntLE(header, 16, 16);
        header[20] = 1; // PCM
        header[22] = (byte) channels;
        putIntLE(header, 24, sampleRate);
        putIntLE(header, 28, byteRate);
        header[32] = (byte) (channels * 2);
        header[34] = 16;
        putAscii(header, 36, "data");
        putIntLE(header, 40, (int) dataLength);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(0);
            raf.write(header);
        }
    }

    private static void putAscii(byte[] target, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            target[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putIntLE(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
        target[offset + 2] = (byte) (value >> 16);
        target[offset + 3] = (byte) (value >> 24);
    }

    private void setState(final RecordState newState) {
        state = newState;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnRecordErrorListener listener = errorListener;
                if (listener != null) {
                    listener.onStateChange(newState);
                }
            }
        });
    }

    private void notifyError(final String errMsg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnRecordErrorListener listener = errorListener;
                if (listener != null) {
                    listener.onError(errMsg);
                }
            }
        });
    }
}
