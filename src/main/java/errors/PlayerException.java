/*
 * Turns a MediaPlayer error code pair into a checked exception, keeping both integers as fields
 * and in the message.
 */
package errors;

import android.media.MediaPlayer;

public class PlayerException extends Exception {
    public final int what;
    public final int extra;

    public PlayerException(int what, int extra) {
        super(MediaPlayer.class.getName() + " has had the error " + what + " with extras " + extra);
        this.what = what;
        this.extra = extra;
    }
}
