// Stand-in for ExoPlayer: the type named by player.PlayerControl.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
