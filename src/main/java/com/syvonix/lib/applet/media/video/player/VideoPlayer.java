/*
 * Wraps a single MediaPlayer in a state machine whose codes follow the platform player's
 * lifecycle. setDataSource creates or resets the player and reaches INITIALIZED, prepareAsync
 * moves to PREPARING, and the prepared callback moves to PREPARED, then plays if start was asked
 * for earlier. Every change goes through setState, which calls the state listeners synchronously
 * and keeps the progress runnable on the main-looper handler running only while STARTED. The
 * callbacks installed in createMediaPlayer forward buffering, info, seek and error events to their
 * own listener lists. Muted, looping and surface are kept in fields so that a new or reset player
 * gets them again.
 */
package com.syvonix.lib.applet.media.video.player;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.syvonix.lib.applet.client.FinAppTrace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The playback engine of one video, on android.media.MediaPlayer. It keeps a state code, tells
 * its listeners of every change on the main thread, and reports the position while playing.
 */
public class VideoPlayer {

    private static final String TAG = "VideoPlayer";

    /**
     * getState returns these raw codes. ERROR is the only negative one, and END is reached only
     * through release.
     */
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_PREPARED = 3;
    public static final int STATE_STARTED = 4;
    public static final int STATE_PAUSED = 5;
    public static final int STATE_STOPPED = 6;
    public static final int STATE_COMPLETED = 7;
    public static final int STATE_END = 8;

    /**
     * Progress is reported this often while playing.
     */
    private static final long PROGRESS_INTERVAL = 250L;

    /**
     * Called synchronously from setState, on the thread that made the change, and only when the
     * code actually changes.
     */
    public interface OnStateChangedListener {
        void onStateChanged(VideoPlayer player, int state);
    }

    /**
     * Position and duration are in milliseconds.
     */
    public interface OnProgressListener {
        /**
         * Both values are 0 whenever the player holds no prepared media.
         */
        void onProgress(VideoPlayer player, int position, int duration);
    }

    /**
     * percent is the part of the media buffered, 0 to 100.
     */
    public interface BufferingListener {
        void onBufferUpdate(VideoPlayer player, int percent);
    }

    /**
     * MediaPlayer's info codes, such as MEDIA_INFO_BUFFERING_START (701) and
     * MEDIA_INFO_BUFFERING_END (702).
     */
    public interface OnInfoListener {
        /**
         * Receives every info code MediaPlayer reports, not only the buffering ones, because
         * onInfo forwards all of them.
         */
        void onWaiting(VideoPlayer player, int what, int extra);
    }

    public interface ErrorListener {
        void onError(VideoPlayer player, int what, int extra, String errMsg);
    }

    public interface SeekListener {
        /**
         * Fires when MediaPlayer reports the seek as complete. A seekTo ignored because the player
         * is not seekable never triggers it.
         */
        void onSeeked(VideoPlayer player);
    }

    public interface OnFullscreenChangeListener {
        /**
         * Fired only through dispatchFullscreenChanged; the player keeps no fullscreen state of
         * its own.
         */
        void onFullscreenChanged(VideoPlayer player, boolean isFullscreen);
    }

    private final String videoPlayerId;
    /**
     * Bound to the main looper, so progress reports always run on the main thread, whichever
     * thread started playback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until the first setDataSource, and null again after release.
     */
    private MediaPlayer mediaPlayer;
    private int state = STATE_IDLE;
    private String dataSource;
    private Surface surface;
    private boolean muted;
    private boolean looping;
    /**
     * Set by start when the player is not ready yet and consumed in onPrepared. setDataSource,
     * pause while preparing, stop and dispatchError all clear it, so a cancelled play request
     * never fires later.
     */
    private boolean startWhenPrepared;
    /**
     * Read in onPrepared and updated on size changes. The values are not cleared by reset or
     * release.
     */
    private int videoWidth;
    private int videoHeight;

    /**
     * Copy-on-write lists let a listener remove itself during dispatch without a
     * ConcurrentModificationException.
     */
    private final List<OnStateChangedListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<OnProgressListener> progressListeners = new CopyOnWriteArrayList<>();
    private final List<BufferingListener> bufferingListeners = new CopyOnWriteArrayList<>();
    private final List<OnInfoListener> infoListeners = new CopyOnWriteArrayList<>();
    private final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final List<SeekListener> seekListeners = new CopyOnWriteArrayList<>();
    private final List<OnFullscreenChangeListener> fullscreenListeners = new CopyOnWriteArrayList<>();

    /**
     * Reschedules itself every PROGRESS_INTERVAL. Playback started at t=0 reports at 0, 250, 500
     * ms and so on, until the state leaves STARTED.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Guards a run that is already queued, alongside the removeCallbacks call in setState.
            if (state != STATE_STARTED) {
                return;
            }
            int position = getPosition();
            int duration = getDuration();
            for (OnProgressListener listener : progressListeners) {
                listener.onProgress(VideoPlayer.this, position, duration);
            }
            // The repost happens after the listeners return, so a slow listener pushes every later
            // report back.
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public VideoPlayer(String videoPlayerId) {
        this.videoPlayerId = videoPlayerId;
    }

    public String getVideoPlayerId() {
        return videoPlayerId;
    }

    public int getState() {
        return state;
    }

    public String getDataSource() {
        return dataSource;
    }

    public boolean isPlaying() {
        return state == STATE_STARTED;
    }

    /**
     * States in which MediaPlayer holds prepared data, so position and duration queries are valid.
     * IDLE, INITIALIZED, PREPARING, ERROR and END are excluded.
     */
    private boolean hasMedia() {
        return state == STATE_PREPARED || state == STATE_STARTED || state == STATE_PAUSED
                || state == STATE_STOPPED || state == STATE_COMPLETED;
    }

    /**
     * Seeking is possible once prepared and until stopped.
     */
    public boolean isSeekable() {
        // Differs from hasMedia only by excluding STOPPED, because a stopped player must be
        // prepared again before it can seek.
        return state == STATE_PREPARED || state == STATE_STARTED || state == STATE_PAUSED
                || state == STATE_COMPLETED;
    }

    public int getPosition() {
        // Before preparation, or after an error or release, this reports 0 without touching
        // mediaPlayer.
        return hasMedia() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getCurrentPosition() {
        return getPosition();
    }

    public int getDuration() {
        return hasMedia() ? mediaPlayer.getDuration() : 0;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Volume is 0 or 1 on both channels. The flag is stored so that setDataSource applies it again
     * to a new or reset player.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
        if (mediaPlayer != null) {
            float volume = muted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    /**
     * Kept even while no player exists; setDataSource attaches it when it sets up the next source.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null && state != STATE_END) {
            mediaPlayer.setSurface(surface);
        }
    }

    private void setState(int newState) {
        // Repeating the current state does nothing. For example, start() while STARTED calls
        // mediaPlayer.start again, but it neither notifies listeners nor doubles the progress
        // chain.
        if (state == newState) {
            return;
        }
        state = newState;
        FinAppTrace.d(TAG, "state(" + videoPlayerId + ")=" + newState);
        // Removing before posting keeps at most one progress chain pending.
        handler.removeCallbacks(progressRunnable);
        if (newState == STATE_STARTED) {
            handler.post(progressRunnable);
        }
        for (OnStateChangedListener listener : stateListeners) {
            listener.onStateChanged(this, newState);
        }
    }

    private MediaPlayer createMediaPlayer() {
        MediaPlayer player = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the music stream type is given through AudioAttributes; older devices
            // use setAudioStreamType.
            player.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Size is stored before setState, so state listeners reacting to PREPARED already
                // see it.
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                setState(STATE_PREPARED);
                if (startWhenPrepared) {
                    // The flag is cleared before start(), so a later prepare of the same player
                    // does not start on its own.
                    startWhenPrepared = false;
                    start();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // An error also ends in completion when not handled; the error state stays then.
                if (state != STATE_ERROR) {
                    setState(STATE_COMPLETED);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                dispatchError(what, extra, "MediaPlayer error(" + what + ", " + extra + ")");
                // Returning true tells MediaPlayer the error was handled here.
                return true;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                for (OnInfoListener listener : infoListeners) {
                    listener.onWaiting(VideoPlayer.this, what, extra);
                }
                return true;
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                for (BufferingListener listener : bufferingListeners) {
                    listener.onBufferUpdate(VideoPlayer.this, percent);
                }
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                for (SeekListener listener : seekListeners) {
                    listener.onSeeked(VideoPlayer.this);
                }
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
            }
        });
        return player;
    }

    /**
     * Goes to the initialized state with a new source, dropping any earlier one.
     */
    public void setDataSource(String path) {
        // The first call creates the player. Later calls reset it, which drops the old source and
        // returns it to idle.
        if (mediaPlayer == null) {
            mediaPlayer = createMediaPlayer();
        } else {
            mediaPlayer.reset();
        }
        dataSource = path;
        // Cancels an auto-start left over from the previous source. The ERROR branch of start sets
        // the flag again after this call.
        startWhenPrepared = false;
        setState(STATE_IDLE);
        try {
            mediaPlayer.setDataSource(path);
            // Looping, volume and surface are applied again because reset clears them on the
            // MediaPlayer.
            mediaPlayer.setLooping(looping);
            float volume = muted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            setState(STATE_INITIALIZED);
        } catch (Exception e) {
            // The player is kept in ERROR, and the next setDataSource resets it.
            dispatchError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO, "setDataSource failed: " + e.getMessage());
        }
    }

    /**
     * Prepares the source set last; a stopped player is prepared again the same way.
     */
    public void prepareAsync() {
        // Any other state is ignored silently. For example, a second call sees PREPARING and
        // returns.
        if (state != STATE_INITIALIZED && state != STATE_STOPPED) {
            return;
        }
        setState(STATE_PREPARING);
        try {
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            dispatchError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0, "prepare failed: " + e.getMessage());
        }
    }

    /**
     * Plays from any state that has a source: one that is not prepared yet is prepared first and
     * starts when ready.
     */
    public void start() {
        switch (state) {
            case STATE_PREPARED:
            case STATE_PAUSED:
            case STATE_COMPLETED:
            // STARTED calls start again on MediaPlayer, but no state event follows.
            case STATE_STARTED:
                mediaPlayer.start();
                setState(STATE_STARTED);
                break;
            case STATE_INITIALIZED:
            case STATE_STOPPED:
                startWhenPrepared = true;
                // Via prepareAsync, the player reaches PREPARED, and onPrepared then calls start
                // again.
                prepareAsync();
                break;
            case STATE_PREPARING:
                startWhenPrepared = true;
                break;
            case STATE_ERROR:
                // Rebuilds the player from the stored source. If setDataSource fails again, the
                // state stays ERROR and prepareAsync returns without doing anything.
                if (dataSource != null) {
                    setDataSource(dataSource);
                    startWhenPrepared = true;
                    prepareAsync();
                }
                break;
            // IDLE and END do nothing; in END mediaPlayer is null.
            default:
                break;
        }
    }

    public void pause() {
        // Pausing during preparation only cancels the auto-start. onPrepared then stops at
        // PREPARED.
        if (state == STATE_PREPARING) {
            startWhenPrepared = false;
            return;
        }
        if (state != STATE_STARTED) {
            return;
        }
        mediaPlayer.pause();
        setState(STATE_PAUSED);
    }

    public void stop() {
        // Cleared before the media check, so stop also cancels a pending start while the player is
        // preparing.
        startWhenPrepared = false;
        if (!hasMedia()) {
            return;
        }
        // From STOPPED, start and prepareAsync prepare the same source again.
        mediaPlayer.stop();
        setState(STATE_STOPPED);
    }

    public void seekTo(int position) {
        if (!isSeekable()) {
            return;
        }
        mediaPlayer.seekTo(position);
    }

    public void release() {
        // Listeners stay registered. A later setDataSource creates a fresh MediaPlayer, since this
        // one is nulled.
        handler.removeCallbacks(progressRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        setState(STATE_END);
    }

    /**
     * Moves to the error state and tells the error listeners; also used for errors found outside
     * the media player.
     */
    public void dispatchError(int what, int extra, String errMsg) {
        FinAppTrace.e(TAG, "onError(" + videoPlayerId + ") " + errMsg);
        // Cleared so that an error during preparation cannot lead to an automatic start.
        startWhenPrepared = false;
        // The state changes before the error listeners run, so getState already reports ERROR
        // inside them.
        setState(STATE_ERROR);
        notifyError(what, extra, errMsg);
    }

    /**
     * Tells the error listeners without changing the state.
     */
    public void notifyError(int what, int extra, String errMsg) {
        for (ErrorListener listener : errorListeners) {
            listener.onError(this, what, extra, errMsg);
        }
    }

    public void dispatchFullscreenChanged(boolean isFullscreen) {
        for (OnFullscreenChangeListener listener : fullscreenListeners) {
            listener.onFullscreenChanged(this, isFullscreen);
        }
    }

    public void addListener(OnStateChangedListener listener) {
        // The contains check makes adding a listener twice a no-op, so it is called once per
        // event; the same holds for every addListener overload.
        if (!stateListeners.contains(listener)) stateListeners.add(listener);
    }

    public void removeListener(OnStateChangedListener listener) {
        stateListeners.remove(listener);
    }

    public void addListener(OnProgressListener listener) {
        if (!progressListeners.contains(listener)) progressListeners.add(listener);
    }

    public void removeListener(OnProgressListener listener) {
        progressListeners.remove(listener);
    }

    public void addListener(BufferingListener listener) {
        if (!bufferingListeners.contains(listener)) bufferingListeners.add(listener);
    }

    public void removeListener(BufferingListener listener) {
        bufferingListeners.remove(listener);
    }

    public void addListener(OnInfoListener listener) {
        if (!infoListeners.contains(listener)) infoListeners.add(listener);
    }

    public void removeListener(OnInfoListener listener) {
        infoListeners.remove(listener);
    }

    public void addListener(ErrorListener listener) {
        if (!errorListeners.contains(listener)) errorListeners.add(listener);
    }

    public void removeListener(ErrorListener listener) {
        errorListeners.remove(listener);
    }

    public void addListener(SeekListener listener) {
        if (!seekListeners.contains(listener)) seekListeners.add(listener);
    }

    public void removeListener(SeekListener listener) {
        seekListeners.remove(listener);
    }

    public void addListener(OnFullscreenChangeListener listener) {
        if (!fullscreenListeners.contains(listener)) fullscreenListeners.add(listener);
    }

    public void removeListener(OnFullscreenChangeListener listener) {
        fullscreenListeners.remove(listener);
    }
}
