// Stand-in for BetterVideoPlayer: the player's callback.
package com.halilibo.bettervideoplayer;

/**
 * The stand-in player reports the position through d, play and pause through h and errors
 * through i; it does not call the others.
 */
public interface a_2 {
    void e(BetterVideoPlayer player);

    void c(BetterVideoPlayer player);

    void i(BetterVideoPlayer player, Exception e);

    void b(BetterVideoPlayer player);

    void a(int percent);

    void d(int position, BetterVideoPlayer player);

    void g(BetterVideoPlayer player);

    void j(BetterVideoPlayer player);

    void k(BetterVideoPlayer player);

    void f(BetterVideoPlayer player, boolean isPlaying);

    void h(boolean isPlaying);
}
