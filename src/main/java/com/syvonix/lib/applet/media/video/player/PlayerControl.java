/*
 * Wraps three things: a VideoPlayer that plays in this process, a PagePlayer view bound to the
 * same ids, and the service's IPlayer. The backgroundPlaying flag chooses the target. While it is
 * set, starting, pausing and muting go to the remote player, and the local one stays paused.
 * startBackgroundPlay and stopBackgroundPlay carry the position across. setOptions applies page
 * options and reloads the source only when its string changes. The listener methods forward to
 * VideoPlayer. Fullscreen calls cast context to Activity, so they need an Activity context.
 */
package com.syvonix.lib.applet.media.video.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.RemoteException;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.media.video.IPlayer;
import com.syvonix.lib.applet.media.video.PagePlayer;
import com.syvonix.lib.applet.media.video.server.MainThreadCallback;
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager;
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager;
import com.syvonix.lib.applet.model.PlayerOptions;
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback;
import com.syvonix.lib.applet.modules.imageloader.ImageLoader;
import com.syvonix.lib.applet.page.PageView2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

/**
 * One video of a page, as its page and controller see it: the engine that plays it in this
 * process, the view that shows it, and the player of the player service that takes over for
 * background playback (with its notification).
 */
public class PlayerControl {

    private static final String TAG = "PlayerControl";

    /**
     * A view that shows the cover of the video until it plays.
     */
    public interface CoverSettable {
        void setCover(Bitmap cover, String from);
    }

    public interface CaptureCallback {
        void onCaptured(Bitmap bitmap, File file, Uri uri, int width, int height, String path);
    }

    private final Context context;
    private final IPlayer remotePlayer;
    private final int pageId;
    private final String playerId;
    private final VideoPlayer videoPlayer;
    private final PagePlayer pagePlayer;
    /**
     * Keys with no entry read as false in getFlag.
     */
    private final Map<String, Boolean> flags = new HashMap<>();

    private PlayerOptions options;
    private PageView2 pageView;
    private String source;
    private Bitmap cover;
    /**
     * The lock is only stored and returned here; nothing in this class checks it.
     */
    private boolean locked;
    private boolean backgroundPlaying;

    /**
     * The initial time of the options is applied once the source is prepared.
     */
    private final VideoPlayer.OnStateChangedListener initialTimeListener = new VideoPlayer.OnStateChangedListener() {
        @Override
        public void onStateChanged(VideoPlayer player, int state) {
            // With no options set at prepare time, no initial seek happens.
            if (state == VideoPlayer.STATE_PREPARED && options != null) {
                options.getInitialTimeInMillSeconds(time -> {
                    videoPlayer.seekTo(time);
                    return true;
                });
            }
        }
    };

    public PlayerControl(Context context, IPlayer remotePlayer) {
        this.context = context;
        this.remotePlayer = remotePlayer;
        try {
            // The ids are read once over binder. A RemoteException makes construction fail instead
            // of leaving the ids unset.
            this.pageId = remotePlayer.getPageId();
            this.playerId = remotePlayer.getPlayerId();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        videoPlayer = new VideoPlayer(playerId);
        // Adding the listener in the constructor puts it in place before setOptions can set a
        // source.
        videoPlayer.addListener(initialTimeListener);
        pagePlayer = new PagePlayer(context);
        // Binding before the view is attached means its onAttachedToWindow sees the real playerId.
        pagePlayer.bind(pageId, playerId);
    }

    public int getPageId() {
        return pageId;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getVideoPlayerId() {
        return playerId;
    }

    public VideoPlayer getVideoPlayer() {
        return videoPlayer;
    }

    /**
     * The view that shows this video, with its controller.
     */
    public PagePlayer getPagePlayer() {
        return pagePlayer;
    }

    public PlayerOptions getOptions() {
        return options;
    }

    public PageView2 getPageView() {
        return pageView;
    }

    public void setPageView(PageView2 pageView) {
        this.pageView = pageView;
    }

    /**
     * Applies new or updated options: sound, loop, cover, fit and controls at once, and the source
     * when it changed (autoplay starts it, otherwise it is only prepared).
     */
    public void setOptions(PlayerOptions options) {
        this.options = options;
        // Boolean.TRUE.equals treats a null loop or muted option as false.
        videoPlayer.setLooping(Boolean.TRUE.equals(options.getLoop()));
        setMuted(Boolean.TRUE.equals(options.getMuted()));
        pagePlayer.setDanmuEnable(options.isDanmuEnable());
        pagePlayer.getController().setObjectFitMode(options.getFitMode());
        // Without a page view, neither the cover nor the source loads, only the other options.
        // VideoPlayerComponent therefore sets pageView before options.
        if (pageView != null) {
            loadCover(options.getPoster(pageView));
            options.getSource(pageView, src -> {
                // The source is null at first, so the first source always loads. A later update
                // with the same URL and only a new loop flag leaves playback as it is, while a new
                // URL resets it.
                if (!src.equals(source)) {
                    source = src;
                    // This is called before setDataSource, so initialTimeListener's seek applies
                    // to the prepare that follows.
                    options.setInitialTimeWillWork();
                    videoPlayer.setDataSource(src);
                    if (Boolean.TRUE.equals(options.getAutoplay())) {
                        videoPlayer.start();
                    } else {
                        videoPlayer.prepareAsync();
                    }
                }
                return Unit.INSTANCE;
            });
        }
        // Runs after the source lookup has been started, whose callback may come later.
        pagePlayer.getController().applyOptions(options);
    }

    private void loadCover(String poster) {
        // A null or empty poster keeps the cover already shown.
        if (poster == null || poster.isEmpty()) {
            return;
        }
        ImageLoader.Companion.get(context).load(poster, new BitmapCallback() {
            @Override
            public void onLoadSuccess(Bitmap bitmap) {
                // Posting moves the cover field and the controller update onto the view's thread.
                pagePlayer.post(() -> {
                    cover = bitmap;
                    pagePlayer.getController().setCover(bitmap, "poster");
                });
            }

            @Override
            public void onLoadFailure() {
                // A failure is only traced; the previous cover stays.
                FinAppTrace.d(TAG, "poster not loaded: " + poster);
            }
        });
    }

    public int getState() {
        return videoPlayer.getState();
    }

    /**
     * With no states given, the result is false.
     */
    public boolean isAnyOf(int... states) {
        int state = getState();
        for (int s : states) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }

    public boolean isPlaying() {
        return videoPlayer.isPlaying();
    }

    public boolean isSeekable() {
        return videoPlayer.isSeekable();
    }

    public int getPosition() {
        return videoPlayer.getPosition();
    }

    public int getDuration() {
        return videoPlayer.getDuration();
    }

    public void seekTo(int position) {
        videoPlayer.seekTo(position);
    }

    /**
     * Plays the video (one not prepared yet is prepared first); during background playback the
     * service's player is the one started.
     */
    public void startPlayback(Context context) {
        // While in the background, a failed remote start is only logged; the local player is not
        // started in its place.
        if (backgroundPlaying) {
            try {
                remotePlayer.start();
            } catch (RemoteException e) {
                FinAppTrace.e(TAG, "start: " + e.getMessage());
            }
            return;
        }
        videoPlayer.start();
    }

    public void play() {
        startPlayback(context);
    }

    public void resume() {
        // Unlike startPlayback, this always starts the local player, whatever backgroundPlaying
        // says.
        videoPlayer.start();
    }

    public void pause() {
        if (backgroundPlaying) {
            try {
                remotePlayer.pause();
            } catch (RemoteException e) {
                FinAppTrace.e(TAG, "pause: " + e.getMessage());
            }
            return;
        }
        videoPlayer.pause();
    }

    public void stop() {
        if (backgroundPlaying) {
            // Taking playback back first copies the service's position to the local player, which
            // is then stopped.
            stopBackgroundPlay();
        }
        videoPlayer.stop();
    }

    public boolean isMuted() {
        return videoPlayer.isMuted();
    }

    public void setMuted(boolean muted) {
        // The local player is always muted or unmuted, so the setting still holds after background
        // playback ends.
        videoPlayer.setMuted(muted);
        if (backgroundPlaying) {
            try {
                remotePlayer.setMuted(muted);
            } catch (RemoteException e) {
                FinAppTrace.e(TAG, "setMuted: " + e.getMessage());
            }
        }
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isDanmuEnabled() {
        return pagePlayer.isDanmuEnabled();
    }

    public boolean getFlag(String key) {
        return Boolean.TRUE.equals(flags.get(key));
    }

    public void setFlag(String key, boolean value) {
        flags.put(key, value);
    }

    public boolean isFullscreen() {
        return PlayerWindowManager.INSTANCE.isFullscreenFor(pageId, playerId);
    }

    /**
     * The direction option is a rotation in degrees (0, 90, -90); without it the video's own
     * shape decides.
     */
    public void enterFullscreen() {
        Integer direction = options == null ? null : options.getDirection();
        // A missing direction is passed as -1; a direction of 90 is passed as 90.
        PlayerWindowManager.INSTANCE.enterFullscreen((Activity) context, pageId, playerId, direction == null ? -1 : direction);
    }

    public void exitFullscreen() {
        PlayerWindowManager.INSTANCE.exitFullscreen((Activity) context);
    }

    public boolean isBackgroundPlaying() {
        return backgroundPlaying;
    }

    /**
     * Hands playback over to the player service, at the current position, and shows its
     * notification once the service's player is playing.
     */
    public void startBackgroundPlay() {
        String dataSource = videoPlayer.getDataSource();
        // A second call, or a player with no source, does nothing.
        if (backgroundPlaying || dataSource == null) {
            return;
        }
        // The position is read before pausing, so the service resumes where the local player was.
        int position = videoPlayer.getPosition();
        videoPlayer.pause();
        // The flag is set before prepare, so the callback sees it. If stopBackgroundPlay runs
        // first, the flag is false by then and no notification is shown.
        backgroundPlaying = true;
        final String title = options == null ? null : options.getTitle();
        try {
            remotePlayer.setMuted(videoPlayer.isMuted());
            remotePlayer.prepare(dataSource, position, new MainThreadCallback() {
                @Override
                public void onMainThreadEvent() {
                    if (!backgroundPlaying) {
                        return;
                    }
                    try {
                        remotePlayer.showNotification(title, cover);
                    } catch (RemoteException e) {
                        FinAppTrace.e(TAG, "showNotification: " + e.getMessage());
                    }
                }
            });
        } catch (RemoteException e) {
            FinAppTrace.e(TAG, "startBackgroundPlay: " + e.getMessage());
        }
        // Listeners are told true on entering background playback and false on leaving it, even
        // when the remote call failed.
        videoPlayer.dispatchFullscreenChanged(true);
    }

    /**
     * Takes playback back from the player service at the position it reached, playing on if it
     * was playing there.
     */
    public void stopBackgroundPlay() {
        if (!backgroundPlaying) {
            return;
        }
        // The flag is cleared first, so a repeated call or a late prepare callback does nothing.
        backgroundPlaying = false;
        // If the remote calls fail, these defaults leave the local player at 0 and paused.
        int position = 0;
        boolean playing = false;
        try {
            position = remotePlayer.getPosition();
            // For example, with the service playing at 42000, the local player seeks to 42000 and
            // starts. With the service paused, it seeks there and stays paused.
            playing = remotePlayer.getState() == VideoPlayer.STATE_STARTED;
            remotePlayer.hideNotification();
            remotePlayer.stop();
        } catch (RemoteException e) {
            FinAppTrace.e(TAG, "stopBackgroundPlay: " + e.getMessage());
        }
        videoPlayer.seekTo(position);
        if (playing) {
            videoPlayer.start();
        }
        videoPlayer.dispatchFullscreenChanged(false);
    }

    /**
     * Reports an error to the listeners (and so to the page) without changing the player's state.
     */
    public void showError(String errMsg) {
        // -1 stands in both code fields, since the message carries the reason.
        videoPlayer.notifyError(-1, -1, errMsg);
    }

    /**
     * Saves the current frame as a JPEG file in the cache folder and hands it to the callback.
     */
    public void capture(CaptureCallback callback) {
        // getBitmap gives null while the texture is not available, and this is reported as an
        // error.
        Bitmap bitmap = pagePlayer.getTextureView().getBitmap();
        if (bitmap == null) {
            showError("capture failed");
            return;
        }
        // The external cache folder is used when present, and the internal one otherwise.
        File dir = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(), "video_capture");
        // The result of mkdirs is not checked. A folder that cannot be made makes the stream below
        // throw, and that throw is caught as an IOException.
        dir.mkdirs();
        // The millisecond timestamp gives each capture its own file name.
        File file = new File(dir, "capture_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            showError("capture failed: " + e.getMessage());
            return;
        }
        callback.onCaptured(bitmap, file, Uri.fromFile(file), bitmap.getWidth(), bitmap.getHeight(), file.getAbsolutePath());
    }

    /**
     * Moves the view of this video into container, filling it.
     */
    public void attachTo(ViewGroup container) {
        ViewParent parent = pagePlayer.getParent();
        // Keeping the same parent avoids a detach and re-attach, which would rebind the
        // controller.
        if (parent == container) {
            return;
        }
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(pagePlayer);
        }
        // A null container only detaches the view, which is how release uses it.
        if (container != null) {
            container.addView(pagePlayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setSurface(SurfaceTexture surfaceTexture) {
        // A new Surface is made over the texture on each call; null clears the player's surface.
        videoPlayer.setSurface(surfaceTexture == null ? null : new Surface(surfaceTexture));
    }

    public void setSurface(Surface surface) {
        videoPlayer.setSurface(surface);
    }

    public void addListener(VideoPlayer.OnStateChangedListener listener) {
        videoPlayer.addListener(listener);
    }

    public void removeListener(VideoPlayer.OnStateChangedListener listener) {
        videoPlayer.removeListener(listener);
    }

    public void removeOnStateChangedListener(VideoPlayer.OnStateChangedListener listener) {
        videoPlayer.removeListener(listener);
    }

    public void addListener(VideoPlayer.OnProgressListener listener) {
        videoPlayer.addListener(listener);
    }

    public void removeListener(VideoPlayer.OnProgressListener listener) {
        videoPlayer.removeListener(listener);
    }

    public void removeOnProgressListener(VideoPlayer.OnProgressListener listener) {
        videoPlayer.removeListener(listener);
    }

    public void addListener(VideoPlayer.BufferingListener listener) {
        videoPlayer.addListener(listener);
    }

    public void removeListener(VideoPlayer.BufferingListener listener) {
        videoPlayer.removeListener(listener);
    }

    public void addListener(VideoPlayer.OnInfoListener listener) {
        videoPlayer.addListener(listener);
    }

    public void removeListener(VideoPlayer.OnInfoListener listener) {
        videoPlayer.removeListener(listener);
    }

    public void addListener(VideoPlayer.ErrorListener listener) {
        videoPlayer.addListener(listener);
    }

    public void removeListener(VideoPlayer.ErrorListener listener) {
        videoPlayer.removeListener(listener);
    }

    public void addListener(VideoPlayer.SeekListener listener) {
        videoPlayer.addListener(listener);
    }

    public void removeListener(VideoPlayer.SeekListener listener) {
        videoPlayer.removeListener(listener);
    }

    public void addListener(VideoPlayer.OnFullscreenChangeListener listener) {
        videoPlayer.addListener(listener);
    }

    public void removeListener(VideoPlayer.OnFullscreenChangeListener listener) {
        videoPlayer.removeListener(listener);
    }

    /**
     * Removes this player from its page: the same as the page releasing it.
     */
    public void destroy() {
        PlayerServiceManager.INSTANCE.releasePlayer(pageId, playerId);
    }

    /**
     * Ends playback here and in the player service, and takes the view off its container.
     */
    public void release() {
        // This runs first so the remote position and notification are dealt with before the remote
        // player is released; otherwise it does nothing.
        stopBackgroundPlay();
        videoPlayer.release();
        try {
            remotePlayer.release();
        } catch (RemoteException e) {
            FinAppTrace.e(TAG, "release: " + e.getMessage());
        }
        // Detaching comes last, after both players are released.
        attachTo(null);
    }
}
