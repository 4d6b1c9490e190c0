// Stand-in for ExoMedia: the renderer type named by player.PlayerControl.
package com.devbrackets.android.exomedia;

public class ExoMedia {

    /**
     * No constants here; ExoMedia's enum lists renderer kinds.
     */
    public enum RendererType {
    }
}
