// Stand-in for BetterVideoPlayer: a plain video view on android.media.MediaPlayer, with no controls.
package com.halilibo.bettervideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.FrameLayout;

import java.io.IOException;

import errors.PlayerException;

public class BetterVideoPlayer extends FrameLayout {
    private static final int PROGRESS_INTERVAL_MS = 100;

    private final MediaPlayer player = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BetterVideoCallback callback;
    private boolean prepared;
    private boolean autoPlay;
    private boolean hideControlPlay;
    private boolean hideControlsOnPlay;
    private boolean controlsDisabled;
    private Window window;

    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            if (callback != null) {
                callback.onProgress(player.getCurrentPosition(), BetterVideoPlayer.this);
            }
            if (isPlaying()) {
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                player.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (autoPlay) {
                start();
            }
        });
        player.setOnCompletionListener(mp -> reportPlaying(false));
        player.setOnErrorListener((mp, what, extra) -> {
            reportError(new PlayerException(what, extra));
            return true;
        });
    }

    public void setCallback(BetterVideoCallback callback) {
        this.callback = callback;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Prepares the source asynchronously; it starts once prepared if auto play is on.
     */
    public void setSource(Uri source) {
        prepared = false;
        player.reset();
        try {
            player.setDataSource(getContext(), source);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Posted so that a callback set right after this call receives it.
            handler.post(() -> reportError(e));
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public void start() {
        if (prepared) {
            player.start();
            reportPlaying(true);
        }
    }

    public void pause() {
        if (prepared) {
            player.pause();
            reportPlaying(false);
        }
    }

    /**
     * Toggles between play and pause.
     */
    public void togglePlayPause() {
        if (isPlaying()) {
            pause();
        } else {
            start();
        }
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    /**
     * The flag is only stored and never read in this stub, so nothing changes on screen, unlike
     * BetterVideoPlayer, which hides its play control when this is set.
     */
    public void setHideControlPlay(boolean hide) {
        this.hideControlPlay = hide;
    }

    /**
     * The flag is only stored and never read in this stub, unlike BetterVideoPlayer, which hides
     * its controls once playback starts when this is set.
     */
    public void setHideControlsOnPlay(boolean hide) {
        this.hideControlsOnPlay = hide;
    }

    /**
     * Disables the controls; the stand-in has none.
     */
    public void disableControls() {
        this.controlsDisabled = true;
    }

    /**
     * The stand-in has no gestures; it only keeps the window they would use.
     */
    public void enableSwipeGestures(Window window) {
        this.window = window;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(progressUpdate);
        prepared = false;
        player.release();
    }

    private void reportPlaying(boolean playing) {
        handler.removeCallbacks(progressUpdate);
        if (playing) {
            handler.post(progressUpdate);
        }
        if (callback != null) {
            callback.onPlayingChanged(playing);
        }
    }

    private void reportError(Exception e) {
        if (callback != null) {
            callback.onError(this, e);
        }
    }
}
