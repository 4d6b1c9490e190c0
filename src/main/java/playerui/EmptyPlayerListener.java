/*
 * Implements each BetterVideoCallback method with an empty body, so it can be passed wherever that
 * callback is required and every event is ignored.
 */
package playerui;

import com.halilibo.bettervideoplayer.BetterVideoPlayer;

/**
 * Subclasses can override just the events they care about; the others stay no-ops.
 */
public class EmptyPlayerListener implements com.halilibo.bettervideoplayer.BetterVideoCallback {
    @Override
    public void e(BetterVideoPlayer player) {

    }

    @Override
    public void c(BetterVideoPlayer player) {

    }

    @Override
    public void onError(BetterVideoPlayer player, Exception e) {

    }

    @Override
    public void b(BetterVideoPlayer player) {

    }

    @Override
    public void onBuffering(int percent) {

    }

    @Override
    public void onProgress(int position, BetterVideoPlayer player) {

    }

    @Override
    public void g(BetterVideoPlayer player) {

    }

    @Override
    public void j(BetterVideoPlayer player) {

    }

    @Override
    public void k(BetterVideoPlayer player) {

    }

    @Override
    public void f(BetterVideoPlayer player, boolean isPlaying) {

    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {

    }
}
