// Stand-in for ExoPlayer: the type named by player.PlayerControl.
package com.google.android.exoplayer2.drm;

public interface MediaDrmCallback {
}
