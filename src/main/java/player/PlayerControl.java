package player;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.devbrackets.android.exomedia.ExoMedia;
import com.devbrackets.android.exomedia.core.ListenerMux;
import com.devbrackets.android.exomedia.core.exoplayer.WindowInfo;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.Map;

/**
 * Contract for a media player. The annotations are part of the contract. Volume and playback level
 * lie in 0 to 1, positions and durations are non-negative milliseconds, and buffering is a percent
 * from 0 to 100. Every implementation must accept null where a parameter is Nullable, such as a
 * null Uri or MediaSource. A NonNull parameter must never receive null. Track selection is keyed
 * by renderer type plus renderer index. groupIndex is a position in the TrackGroupArray that
 * getAvailableTracks returns for that type, and that map may itself be null, so check it before
 * indexing.
 */
public interface PlayerControl {
    /**
     * Sets the uri for the given video path.
     *
     * @param videoPath The path of the video to play/stream
     */
    void setVideoUri(@Nullable final Uri videoPath);

    /**
     * Sets a raw video resource ID to be loaded and prepared.
     *
     * @param context         The context to use
     * @param rawResourceId   The R.raw resource ID of a video (or audio) file
     */
    void setRawVideoResource(@NonNull final Context context, final int rawResourceId);

    /**
     * Sets the source of the media item to be the passed in {@link MediaSource}
     * instance.
     *
     * @param uri The Uri for the data source
     * @param source The {@link MediaSource} to play
     */
    void setMediaSource(@Nullable final Uri uri, @Nullable final MediaSource source);

    /**
     * Resets the internal media player model.
     */
    void reset();

    /**
     * Prepares the content for playback.
     */
    void prepareAsync();

    /**
     * Indicates if the content has been prepared yet when using {@link #prepareAsync()}.
     *
     * @return True if the content is prepared
     */
    boolean isPrepared();

    /**
     * Indicates if the content is currently playing.
     *
     * @return True if the content is playing
     */
    boolean isPlaying();

    /**
     * Begins the playback for the media
     */
    void start();

    /**
     * Pauses the current playback
     */
    void pause();

    /**
     * Stops the playback.
     */
    void stop();

    /**
     * Sets the volume for the left and right channels.
     *
     * @param left The left channel volume
     * @param right The right channel volume
     */
    void setVolume(@FloatRange(from = 0, to = 1) final float left, @FloatRange(from = 0, to = 1) final float right);


    /**
     * Attempts to change the playback speed to the given value.
     *
     * @param speed The desired value
     * @return True if the speed was changed
     */
    boolean setPlaybackSpeed(float speed);

    /**
     * Returns the current playback speed.
     *
     * @return The current playback speed value
     */
    float getPlaybackSpeed();

    /**
     * Seeks the current item to the given millisecond position.
     *
     * @param milliseconds The position to seek to in milliseconds
     */
    void seekTo(@IntRange(from = 0) final long milliseconds);

    /**
     * Retrieves the volume currently being used by the player.
     *
     * @return Between 0 and 1
     */
    @FloatRange(from = 0, to = 1)
    float getVolume();

    /**
     * Retrieves the current playback level of the player
     *
     * @return Between 0 and 1
     */
    @FloatRange(from = 0, to = 1)
    float getPlaybackLevel();

    /**
     * Indicates if playback is ready to begin.
     *
     * @return True if the playback is ready
     */
    boolean isReady();

    /**
     * Retrieves the audio session id
     *
     * @return The session ID
     */
    int getAudioSessionId();

    /**
     * Retrieves the current position of the media playback in
     * milliseconds.
     *
     * @return The current position
     */
    @IntRange(from = 0)
    long getCurrentPosition();

    /**
     * Retrieves the duration of the media content.
     *
     * @return The duration of the content
     */
    @IntRange(from = 0)
    long getDuration();

    /**
     * Retrieves the percent of the content that has been buffered. This is in the
     * range of 0 to 100.
     *
     * @return Percent of content buffered
     */
    @IntRange(from = 0, to = 100)
    int getBufferedPercent();

    /**
     * Sets the callbacks for DRM media
     *
     * @param drmCallback The callback for the drm media
     */
    void setDrmCallback(@Nullable final MediaDrmCallback drmCallback);

    /**
     * Hands the implementation the ListenerMux it works with. The parameter carries no nullability
     * annotation, so each implementation decides how it treats null.
     */
    void setListenerMux(ListenerMux listenerMux);

    /**
     * Sets the repeat mode for media items.
     *
     * @param repeatMode The repeat mode for items to play
     */
    void setRepeatMode(int repeatMode);

    /**
     * Sets the audio stream type to use
     *
     * @param streamType The audio stream type to use
     */
    void setAudioStreamType(int streamType);

    /**
     * Clears the current surface being used
     */
    void clearSurface();



    /**
     * Returns the available tracks for the given content.
     *
     * @return The available media tracks
     */
    @Nullable
    Map<ExoMedia.RendererType, TrackGroupArray> getAvailableTracks();

    /**
     * Indicates which of the media tracks have been selected.
     * @param trackType The track to determine which index is selected
     * @param rendererIndex The index to get the selected track
     * @return The index of the selected track
     */
    int getSelectedTrackIndex(@NonNull ExoMedia.RendererType trackType, int rendererIndex);

    /**
     * Sets the selected track for the renderer.
     *
     * @param trackType The track type (video/audio/text) that the changes will apply to
     * @param rendererIndex The identifier for the renderer to select tracks for
     * @param groupIndex The index of the group in the {@link #getAvailableTracks()}'s {@link TrackGroupArray} to select
     */
    void setSelectedTrack(@NonNull ExoMedia.RendererType trackType, int rendererIndex, int groupIndex);

    /**
     * Selects the track to use.
     * @deprecated Use {@link #setSelectedTrack(ExoMedia.RendererType, int, int)} and {@link #getAvailableTracks()} instead.
     * @param trackType The track type to select
     * @param groupIndex The index of the group to select
     */
    @Deprecated
    void selectTrack(@NonNull ExoMedia.RendererType trackType, int groupIndex);


    /**
     * Null is a valid result, so callers must check it before reading any window details.
     */
    @Nullable
    WindowInfo getWindowInfo();

    /**
     * Separate from reset, which the contract describes only as resetting the internal model. This
     * call ends use of the player itself.
     */
    void release();
}
