/*
 * Plays one saved audio file in a dialog with a play/pause button, a seek bar and elapsed and
 * total time. onCreate reads the AudioSave from the arguments and onCreateDialog builds the view.
 * The isPlaying flag and the nullable mediaPlayer together decide whether a click starts a new
 * player, resumes or pauses, and a handler re-posts progressRunnable every 500 ms to move the seek
 * bar and elapsed time. Completion and onDestroy release the player; onPause only pauses it.
 */
package syrivel.project.com.audioconvert.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.LightingColorFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.dallavan.core.adv2.AdManager;
import com.melnykov.fab.FloatingActionButton;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.model.AudioSave;
import syrivel.project.com.audioconvert.utils.MediaUtils;

import java.io.IOException;

public class PlaybackFragment extends DialogFragment {
    public static final String EXTRA_RECORDING_ITEM = "recording_item";
    private static final String TAG = "PlaybackFragment";
    private final Handler handler = new Handler();
    private AudioSave audioSave;
    private MediaPlayer mediaPlayer = null;
    private SeekBar seekBar = null;
    private FloatingActionButton playButton = null;
    private TextView currentTimeView = null;
    private TextView lengthView = null;
    private boolean isPlaying = false;

    /**
     * One shared instance, so each removeCallbacks call cancels exactly the pending post before a
     * new one is scheduled, keeping a single update loop.
     */
    private final Runnable progressRunnable = this::updateProgress;

    private void updateProgress() {
        // Re-posts itself whenever mediaPlayer is non-null, playing or not; the loop ends on the
        // first run after stopPlayback sets the player to null.
        if (mediaPlayer != null) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            seekBar.setProgress(currentPosition);
            currentTimeView.setText(MediaUtils.formatDuration(mediaPlayer.getCurrentPosition()));
            scheduleProgressUpdate();
        }
    }

    private void onPlayButtonClick(View v) {
        // The current flag picks the action: true pauses, false starts a new player or resumes the
        // existing one.
        togglePlayback(isPlaying);
    }

    private void onPlaybackComplete(MediaPlayer p) {
        stopPlayback();
        AdManager.getInstance().showInterstitialAd(getActivity());
    }

    private void onPrepared(MediaPlayer player) {
        // Starts the field that startPlayer filled, not the callback argument.
        mediaPlayer.start();
    }

    /**
     * Same handling as onPlaybackComplete; startPlayer attaches this one and preparePlayerAt the
     * other.
     */
    private void onCompletion(MediaPlayer mp) {
        stopPlayback();
        AdManager.getInstance().showInterstitialAd(getActivity());
    }

    private void togglePlayback(boolean isPlaying) {
        if (!isPlaying) {
            if (mediaPlayer == null) {
                startPlayer();
            } else {
                resumePlayback();
            }
        } else {
            pausePlayback();
        }
    }

    private void pausePlayback() {
        playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        handler.removeCallbacks(progressRunnable);
        if (mediaPlayer != null) {
            // isPlaying is only cleared when the player was actually playing, so a pause with no
            // player or an already paused one leaves the flag as it was.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                isPlaying = false;
            }
        }
    }

    /**
     * Used when the user drags the seek bar with no player: it prepares the file and seeks to
     * value milliseconds without starting. isPlaying stays false and the button keeps its play
     * icon, so the next click goes through togglePlayback to resumePlayback and playback begins at
     * the dragged point.
     */
    private void preparePlayerAt(int value) {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audioSave.getPath());
            mediaPlayer.prepare();
            seekBar.setMax(mediaPlayer.getDuration());
            mediaPlayer.seekTo(value);
            mediaPlayer.setOnCompletionListener(this::onPlaybackComplete);
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
            // The unprepared player is dropped, so no seek or position read reaches it.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void resumePlayback() {
        playButton.setImageResource(R.drawable.ic_pause_black_24dp);
        handler.removeCallbacks(progressRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
        isPlaying = true;
        scheduleProgressUpdate();
    }

    private void startPlayer() {
        playButton.setImageResource(R.drawable.ic_pause_black_24dp);
        try {
            // Set before preparing; a failed prepare clears it again below.
            isPlaying = true;
            mediaPlayer = new MediaPlayer();
            Log.e(TAG, audioSave.getPath());
            mediaPlayer.setDataSource(audioSave.getPath());
            mediaPlayer.prepare();
            seekBar.setMax(mediaPlayer.getDuration());
            // The prepared event is delivered through the looper after prepare() returns, so this
            // listener still receives it and starts playback.
            mediaPlayer.setOnPreparedListener(this::onPrepared);
            mediaPlayer.setOnCompletionListener(this::onCompletion);
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
            e.printStackTrace();
            // Nothing can play: the player is dropped and the button offers play again.
            mediaPlayer.release();
            mediaPlayer = null;
            isPlaying = false;
            playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        }
        // Runs on both outcomes; after a failed prepare the player is null and the first update
        // run ends the loop.
        scheduleProgressUpdate();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Releases the player and leaves the end state on screen: the seek bar at its max and the
     * elapsed text equal to the length text. Clearing keep-screen-on undoes the flag that
     * startPlayer or preparePlayerAt set.
     */
    private void stopPlayback() {
        playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        handler.removeCallbacks(progressRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        seekBar.setProgress(seekBar.getMax());
        isPlaying = false;
        currentTimeView.setText(lengthView.getText());
        seekBar.setProgress(seekBar.getMax());
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void scheduleProgressUpdate() {
        // 500 ms between runs, so the seek bar and time move at most twice a second.
        handler.postDelayed(progressRunnable, 500);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_media_playback, null);
        TextView filenameTextView = view.findViewById(R.id.file_name_text_view);
        this.lengthView = view.findViewById(R.id.file_length_text_view);
        this.currentTimeView = view.findViewById(R.id.current_progress_text_view);
        CardView cardView = view.findViewById(R.id.card_view);

        cardView.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));

        seekBar = view.findViewById(R.id.seekbar);
        final LightingColorFilter lightingColorFilter = new LightingColorFilter(getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.colorAccent));
        seekBar.getProgressDrawable().setColorFilter(lightingColorFilter);
        seekBar.getThumb().setColorFilter(lightingColorFilter);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only a user's move seeks; the progress set by updateProgress and stopPlayback
                // arrives with fromUser false, so it never feeds back into seekTo.
                if (mediaPlayer != null && fromUser) {
                    mediaPlayer.seekTo(progress);
                    handler.removeCallbacks(progressRunnable);
                    currentTimeView.setText(MediaUtils.formatDuration(mediaPlayer.getCurrentPosition()));
                    scheduleProgressUpdate();
                } else if (mediaPlayer == null && fromUser) {
                    preparePlayerAt(progress);
                    scheduleProgressUpdate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null) {
                    // Stops polling during the drag so updateProgress does not move the thumb
                    // under the finger.
                    handler.removeCallbacks(progressRunnable);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks to where the drag ended and resumes polling; with no player the drag was
                // already handled in onProgressChanged.
                if (mediaPlayer != null) {
                    handler.removeCallbacks(progressRunnable);
                    mediaPlayer.seekTo(seekBar.getProgress());
                    currentTimeView.setText(MediaUtils.formatDuration(mediaPlayer.getCurrentPosition()));
                    scheduleProgressUpdate();
                }
            }
        });
        playButton = view.findViewById(R.id.fab_play);
        playButton.setOnClickListener(this::onPlayButtonClick);
        filenameTextView.setText(audioSave.getName());
        lengthView.setText(MediaUtils.formatDuration(audioSave.getDuration()));
        builder.setView(view);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // isPlaying starts false, so this calls startPlayer and playback begins as soon as the
        // dialog is built.
        togglePlayback(isPlaying);
        return builder.create();
    }

    /**
     * Returns a new fragment carrying the item under EXTRA_RECORDING_ITEM, which onCreate reads
     * back; this instance is left unchanged.
     */
    public PlaybackFragment newInstance(AudioSave audioSaveEntity) {
        PlaybackFragment playbackFragment = new PlaybackFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_RECORDING_ITEM, audioSaveEntity);
        playbackFragment.setArguments(bundle);
        return playbackFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold the item, as newInstance sets them, because onCreateDialog and
        // the player need its name, duration and path.
        this.audioSave = getArguments().getParcelable(EXTRA_RECORDING_ITEM);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback does not come back on its own after this; the user presses play to resume.
        pausePlayback();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A transparent window background leaves only the card's own colour visible.
        requireDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        AlertDialog dialogRef = (AlertDialog) requireDialog();
        dialogRef.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
        dialogRef.getButton(Dialog.BUTTON_NEGATIVE).setEnabled(false);
        dialogRef.getButton(Dialog.BUTTON_NEUTRAL).setEnabled(false);
    }
}
