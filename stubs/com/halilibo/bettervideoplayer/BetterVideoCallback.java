// Stand-in for BetterVideoPlayer: the player's callback.
package com.halilibo.bettervideoplayer;

/**
 * The stand-in player reports the position through onProgress, play and pause through
 * onPlayingChanged and errors through onError; it does not call the others.
 */
public interface BetterVideoCallback {
    void e(BetterVideoPlayer player);

    void c(BetterVideoPlayer player);

    void onError(BetterVideoPlayer player, Exception e);

    void b(BetterVideoPlayer player);

    void onBuffering(int percent);

    void onProgress(int position, BetterVideoPlayer player);

    void g(BetterVideoPlayer player);

    void j(BetterVideoPlayer player);

    void k(BetterVideoPlayer player);

    void f(BetterVideoPlayer player, boolean isPlaying);

    void onPlayingChanged(boolean isPlaying);
}
