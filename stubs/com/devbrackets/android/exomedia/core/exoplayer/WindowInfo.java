// Stand-in for ExoMedia: the type named by player.PlayerControl.
package com.devbrackets.android.exomedia.core.exoplayer;

public class WindowInfo {
}
