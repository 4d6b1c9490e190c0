// Stand-in for ExoMedia: the type named by player.PlayerControl.
package com.devbrackets.android.exomedia.core;

public class ListenerMux {
}
