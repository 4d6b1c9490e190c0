/*
 * Lets the user pick a time range from one audio or video file and hands an ffmpeg-style argument
 * array for that range to ConvertService, which does the conversion. onCreateView reads the
 * "audio" argument into mode, and initViews uses it to choose a layout: mode 1 plays audio through
 * a MediaPlayer, with a RangeSeekBar holding the selection in milliseconds; any other mode shows a
 * BetterVideoPlayer with a VideoTimelineView. Popup menus set the output extension, the bitrate
 * and the AAC-copy flag, and dialogs collect the file name and the title, artist and album.
 * startConvert reads all of that shared state to build the command and the Data task. A broadcast
 * receiver registered in initViews and unregistered in onDestroy can replace the save folder.
 */
package syrivel.project.com.audioconvert.view.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.custom.RangeSeekBar;
import syrivel.project.com.audioconvert.model.AudioEntity;
import syrivel.project.com.audioconvert.model.AudioSave;
import syrivel.project.com.audioconvert.model.Data;
import syrivel.project.com.audioconvert.model.VideoEntity;
import syrivel.project.com.audioconvert.service.ConvertService;
import syrivel.project.com.audioconvert.utils.AppLog;
import syrivel.project.com.audioconvert.utils.DatabaseHelper;
import syrivel.project.com.audioconvert.utils.MediaUtils;
import syrivel.project.com.audioconvert.utils.StorageHelper;
import syrivel.project.com.audioconvert.view.activity.MainActivity;
import syrivel.project.com.audioconvert.view.video.VideoTimelineView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ConvertFragment extends BaseFragment implements View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    /**
     * Static, so it is shared by every instance; the only write in this class resets it to zero
     * once a conversion has been sent to the service.
     */
    public static int pendingTrimCount = 0;
    public static int defaultTrimCount = 2;
    /**
     * Argument array last built by startConvert; it stays set after the service has been started.
     */
    public String[] ffmpegCommand;
    private RangeSeekBar rangeSeekBar;
    private ImageView thumbnailView, dividerView, playPauseButton, videoThumbView, playOverlay, previewImage;
    private TextView formatText, bitrateText;
    /**
     * Metadata written into the output through "-metadata" pairs. initViews copies these from the
     * source entity, saveInfo replaces them with dialog input, and fillMetadataAndClose restores
     * the entity values.
     */
    public String artist, title, album;
    /**
     * Final destination, made of the audio directory, outputName and the extension; startConvert
     * builds it, and it goes into Data even when ffmpeg writes to a temporary path first.
     */
    public String outputPath = null;
    /**
     * outputName is the base name without extension; null makes showSaveDialog or startConvert
     * generate a timestamped one, and launchConvertService clears it so each conversion starts
     * fresh. savePath comes from the SavePath broadcast or from the default audio directory, and
     * is cleared on cancel and after launch.
     */
    private String outputName = null, savePath;
    private AudioEntity audioEntity = null;
    /**
     * Loaded once in bindViews from DatabaseHelper; confirmFileName compares names against it to
     * reject duplicates.
     */
    private List<AudioSave> savedAudios;
    /**
     * Stays null until a format is picked; startConvert then falls back to ".mp3", or sets ".m4a"
     * or ".aac" from the flags.
     */
    private String outputExtension = null;
    /**
     * Bitrate used for formats other than M4A; if still null, startConvert sets "128k".
     */
    private String bitrateValue = null;
    private AlertDialog dialog;
    private VideoEntity videoEntity = null;
    private MainActivity activity;
    /**
     * extensions and formatLabels are parallel arrays indexed by selectFormat, so selectFormat(2)
     * sets ".m4a" as the extension and "M4A" as the label.
     */
    private final String[] extensions = {".mp3", ".wav", ".m4a", ".aac", ".ogv"};
    private final String[] formatLabels = {"MP3", "WAV", "M4A", "AAC", "OGG"};
    /**
     * Parallel label and value arrays for the general bitrate menu; index 2 gives "192kbps" on
     * screen and "192k" in the command.
     */
    private final String[] bitrateLabels = {"128kbps", "160kbps", "192kbps", "256kbps", "320kbps"};
    private final String[] bitrateValues = {"128k", "160k", "192k", "256k", "320k"};
    /**
     * M4A offers three bitrates, so onBitrateMenuItem maps 128, 192 and 256 to indices 0, 1 and 2
     * here, but to 0, 2 and 3 in the general arrays.
     */
    private final String[] m4aBitrateValues = {"128k", "192k", "256k"};
    private final String[] m4aBitrateLabels = {"128kbps", "192kbps", "256kbps"};
    /**
     * Used instead of bitrateValue whenever isM4a is set; startConvert sets "128k" if none was
     * chosen.
     */
    private String m4aBitrate = null;
    private EditText fileNameEdit, titleEdit, artistEdit, albumEdit;
    private View formatSpinner, bitrateSpinner, footer, controlView;
    private FrameLayout audioPanel;
    private MediaPlayer audioPlayer = null;
    /**
     * Created on the first scheduleHide call; showControls clears its pending fade-out.
     */
    private Handler hideHandler;
    private BetterVideoPlayer videoPlayer;
    private VideoTimelineView timeline;
    /**
     * True while the play overlay is shown; showControls sets it and the start of a fade clears
     * it, and the view_control click reads it.
     */
    private boolean controlsVisible = true;
    /**
     * The fragment's own record of whether audio is playing; togglePlayback branches on it rather
     * than asking the player.
     */
    private boolean isAudioPlaying = false;
    /**
     * Set whenever the range changes, so the next startPlayback first seeks to the new selection
     * start.
     */
    private boolean needSeekToStart = false;
    private boolean unusedFlag = false;
    /**
     * Makes startConvert force ".m4a" and use m4aBitrate, and makes the bitrate menu map items to
     * the three M4A entries.
     */
    private boolean isM4a = false;
    private Toolbar toolbar;
    /**
     * Read from the "audio" argument with default 0. Value 1 selects the audio layout;
     * showFormatPopup checks for 2 to offer the plain format menu for non-MP4 video; every other
     * value gets the video layout.
     */
    private int mode = 0;
    private static final int STATE_START = 0;
    private static final int STATE_PAUSE = 1;
    private static final int STATE_STOP = 2;
    private static final int STATE_DONE = 2;
    /**
     * Length of the selection in whole seconds, set by startConvert before a command is built; it
     * becomes the "-t" value and is stored in Data.
     */
    public int duration = 0;

    /**
     * When audioPlayer is null (the initViews call, or after completion or a convert tap released
     * it), it builds a player from the audio path, prepares it synchronously and seeks to the
     * selection start without playing, so another tap is needed to play. When a player exists, a
     * tap starts it if paused and pauses it if playing.
     */
    private void togglePlayback() {
        // Both ends are truncated to whole seconds, so a selection from 1500 ms to 2900 ms gives 1
        // - 1 = 0 and is treated as empty.
        int lastSelectionProgress = rangeSeekBar.getSelectedMinValue() / 1000;
        int selectionDuration = rangeSeekBar.getSelectedMaxValue() / 1000 - lastSelectionProgress;
        if (!isAudioPlaying) {
            if (audioPlayer == null) {
                needSeekToStart = false;
                try {
                    playPauseButton.setImageResource(R.drawable.ic_play_video);
                    audioPlayer = new MediaPlayer();
                    audioPlayer.setDataSource(audioEntity.getPath());
                    audioPlayer.prepare();
                    audioPlayer.setOnPreparedListener(this);
                    audioPlayer.setOnErrorListener(this);
                    audioPlayer.seekTo(rangeSeekBar.getSelectedMinValue().intValue());
                } catch (Exception e) {
                    Toast.makeText(activity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
                    requireActivity().getSupportFragmentManager().popBackStack();
                    return;
                }
                try {
                    // The fresh player only sits at the file's absolute end when the selection
                    // starts there; in that case it is released at once and, if the selection is
                    // empty, a toast explains why.
                    if (audioPlayer != null && audioPlayer.getCurrentPosition() == rangeSeekBar.getAbsoluteMaxValue().intValue()) {
                        try {
                            isAudioPlaying = false;
                            playPauseButton.setImageResource(R.drawable.ic_play_video);
                            audioPlayer.stop();
                            audioPlayer.reset();
                            audioPlayer.release();
                            audioPlayer = null;
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        if (selectionDuration == 0) {
                            Toast.makeText(activity, getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (audioPlayer != null) {
                    // Completion releases the player through stopPlayer, so the next toggle
                    // rebuilds it and seeks back to the selection start.
                    audioPlayer.setOnCompletionListener(player -> onAudioCompletion(player));
                }
            } else {
                // With a player ready but paused, an empty selection keeps the play icon and
                // returns without starting.
                if (selectionDuration == 0) {
                    playPauseButton.setImageResource(R.drawable.ic_play_video);
                    Toast.makeText(requireContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The flag is set before starting so the ticker and later taps see playback as
                // active; scheduleProgressUpdate then polls for the selection end.
                isAudioPlaying = true;
                startPlayback();
                scheduleProgressUpdate();
            }
        } else {
            // While playing, the same empty-selection check runs before the pause. pauseAll pauses
            // without seeking, so playback resumes where it stopped.
            if (selectionDuration == 0) {
                playPauseButton.setImageResource(R.drawable.ic_play_video);
                Toast.makeText(requireContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
                return;
            }
            isAudioPlaying = false;
            this.playPauseButton.clearAnimation();
            pauseAll();
        }
    }

    @Override
    public void initViews() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("SavePath");
        filter.addAction("update_data");
        // Both actions go to savePathReceiver, which only acts on "SavePath".
        getContext().registerReceiver(this.savePathReceiver, filter);
        setupToolbar();
        bindViews();
        // Shown under the path in the toolbar details dialog; null prints nothing there.
        this.extraInfo = getArguments().getString("extra_info");
        if (this.mode == 1) {
            this.playPauseButton.setVisibility(View.VISIBLE);
            this.dividerView.setVisibility(View.VISIBLE);
            this.footer.setVisibility(View.GONE);
            this.timeline.setVisibility(View.GONE);
            this.videoPlayer.setVisibility(View.GONE);
            this.playOverlay.setVisibility(View.GONE);
            this.controlView.setVisibility(View.GONE);
            this.audioPanel.setVisibility(View.VISIBLE);
            this.audioEntity = getArguments().getParcelable("audio_enity");
            if (this.audioEntity != null) {
                this.videoThumbView.setVisibility(View.INVISIBLE);
                this.toolbar.setTitle(new File(this.audioEntity.getPath()).getName());
                this.artist = this.audioEntity.getArtist();
                this.title = this.audioEntity.getTitle();
                this.album = this.audioEntity.getAlbum();
                // The thumbnail is requested twice. The second request's listener shows
                // thumbnailView on success and the preview placeholder on failure; returning false
                // leaves Glide to finish the load as usual.
                Glide.with(getContext()).load(this.audioEntity.getThumbnail()).into(this.thumbnailView);
                Glide.with(getContext()).load(this.audioEntity.getThumbnail()).listener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        previewImage.setVisibility(View.INVISIBLE);
                        thumbnailView.setVisibility(View.VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        thumbnailView.setVisibility(View.INVISIBLE);
                        previewImage.setVisibility(View.VISIBLE);
                        return false;
                    }
                }).into(this.thumbnailView);
            } else {
                // Without an AudioEntity the fragment shows a toast, goes back, and returns before
                // any player or range setup.
                Toast.makeText(activity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
                activity.onBackPressed();
                return;
            }
            // The duration string is parsed as milliseconds; a non-numeric value throws
            // NumberFormatException out of initViews.
            int durationMs = Integer.parseInt(this.audioEntity.getDuration());
            // The whole file is selected at first, so a 185000 ms file gives a range and a
            // selection of 0..185000.
            this.rangeSeekBar.setRangeValues(0, durationMs);
            this.rangeSeekBar.setSelectedMinValue(0);
            this.rangeSeekBar.setSelectedMaxValue(durationMs);
            // Every drag of a handle goes to onRangeChanged, which pauses playback and marks a
            // seek back to the new start.
            rangeSeekBar.setOnRangeSeekBarChangeListener((bar, minValue, maxValue) -> onRangeChanged(bar, minValue, maxValue));

            try {
                if (audioEntity.getPath() == null) {
                    Toast.makeText(activity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
                    requireActivity().getSupportFragmentManager().popBackStack();
                } else {
                    // Set before togglePlayback builds the player, so if onPrepared runs it starts
                    // and immediately pauses instead of playing.
                    skipFirstPrepare = true;
                    togglePlayback();
                }
            } catch (Exception e) {
                Toast.makeText(activity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
                activity.onBackPressed();
            }
        } else {
            // In the video branch the audio controls are hidden and the footer, thumbnail and
            // timeline are shown.
            this.videoEntity = getArguments().getParcelable("video_enity");
            boolean isMp4 = getArguments().getBoolean("extra_mp4_video");
            this.dividerView.setVisibility(View.GONE);
            this.audioPanel.setVisibility(View.GONE);
            this.playPauseButton.setVisibility(View.GONE);
            this.footer.setVisibility(View.VISIBLE);
            this.videoThumbView.setVisibility(View.VISIBLE);
            this.timeline.setVisibility(View.VISIBLE);
            // A missing VideoEntity only shows a toast; the player and timeline are then left
            // unset.
            if (this.videoEntity == null) {
                Toast.makeText(activity, getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
            } else {
                setupVideoPlayer();
                setupTimeline();
                this.toolbar.setTitle(new File(this.videoEntity.getPath()).getName());
                this.title = this.videoEntity.getTitle();
                this.artist = this.videoEntity.getArtist();
                this.album = this.videoEntity.getAlbum();
                // MP4 sources start in AAC-copy mode with the bitrate text greyed; onClick ignores
                // the bitrate spinner while that flag holds.
                if (isMp4) {
                    this.isAacCopy = true;
                    this.formatText.setText("AAC (Copy)");
                    setBitrateTextColor(true);
                }
            }
        }
    }

    /**
     * Removing pending callbacks before posting keeps a single ticker chain running, however many
     * times this is called.
     */
    private void scheduleProgressUpdate() {
        this.progressHandler.removeCallbacks(progressTicker);
        this.progressHandler.post(progressTicker);
    }

    /**
     * Seeks to the selection start only if the range moved since the last play. The pause icon is
     * set even when no player exists.
     */
    private void startPlayback() {
        try {
            if (audioPlayer != null) {
                if (needSeekToStart) {
                    needSeekToStart = false;
                    audioPlayer.seekTo(rangeSeekBar.getSelectedMinValue().intValue());
                }
                audioPlayer.start();
            }
            playPauseButton.setImageResource(R.drawable.ic_pause_video);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on a player that is really playing. It rewinds to the selection start before
     * pausing, so the next play restarts the selection.
     */
    private void pausePlayback() {
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            isAudioPlaying = false;
            playPauseButton.setImageResource(R.drawable.ic_play_video);
            audioPlayer.seekTo(rangeSeekBar.getSelectedMinValue().intValue());
            audioPlayer.pause();
        }
    }

    /**
     * Any change marks a seek and pauses. A zero-second selection only shows a warning here;
     * togglePlayback and startConvert refuse it later.
     */
    private void onRangeChanged(RangeSeekBar bar, Number minValue, Number maxValue) {
        needSeekToStart = true;
        pausePlayback();
        int seconds = rangeSeekBar.getSelectedMinValue() / 1000;
        int selectionDuration = rangeSeekBar.getSelectedMaxValue() / 1000 - seconds;
        if (selectionDuration == 0) {
            Toast.makeText(requireContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Validates the save-dialog name and keeps the dialog open on an empty name, an illegal
     * character or a name already in the database list. On success it stores the trimmed name
     * without extension and dismisses the dialog.
     */
    private void confirmFileName() {
        boolean exists;
        // The duplicate check uses the chosen extension, or ".mp3" before any format is picked;
        // for example "Song" becomes "song.mp3".
        String ext = outputExtension != null ? outputExtension : extensions[0];
        String nameInput = this.fileNameEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(nameInput)) {
            if (MediaUtils.containsIllegalChar(nameInput)) {
                Toast.makeText(getContext(), getString(R.string.name_file_can_not_contain_character), Toast.LENGTH_SHORT).show();
                return;
            }
            exists = false;
            // The loop checks every saved entry; the file system itself is only checked later, in
            // startConvert.
            for (AudioSave audioSave : this.savedAudios) {
                File existingFile = new File(audioSave.getPath());
                // Whole-name match, lower-cased, against every saved file name.
                if (existingFile.getName().toLowerCase().equals(fileNameEdit.getText().toString().trim().toLowerCase() + ext)) {
                    exists = true;
                }
            }
            if (exists) {
                Toast.makeText(getContext(), getString(R.string.name_file_exist), Toast.LENGTH_SHORT).show();
                return;
            } else {
                // Stored without extension; startConvert appends the extension when it builds
                // outputPath.
                outputName = fileNameEdit.getText().toString().trim();
            }
        } else {
            Toast.makeText(activity, getString(R.string.path_not_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        dialog.dismiss();
    }

    /**
     * Cancel in the info dialog resets metadata from the source entity, discarding earlier
     * saveInfo edits as well as the open dialog's input.
     */
    private void fillMetadataAndClose() {
        if (this.audioEntity == null) {
            title = this.videoEntity.getTitle();
            album = this.videoEntity.getAlbum();
            artist = this.videoEntity.getArtist();
        } else {
            title = this.audioEntity.getTitle();
            album = this.audioEntity.getAlbum();
            artist = this.audioEntity.getArtist();
        }
        this.dialog.dismiss();
    }

    @RequiresApi(api = 9)
    private void saveInfo() {
        if (this.titleEdit.getText().toString().isEmpty() || this.artistEdit.getText().toString().isEmpty() || this.albumEdit.getText().toString().isEmpty()) {
            Toast.makeText(activity, this.getString(R.string.cannot_empty_name), Toast.LENGTH_SHORT).show();
            return;
        }
        this.title = this.titleEdit.getText().toString().trim();
        this.artist = this.artistEdit.getText().toString().trim();
        this.album = this.albumEdit.getText().toString().trim();
        this.dialog.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mode = getArguments().getInt("audio", 0);
        return inflater.inflate(R.layout.fragment_convert, container, false);
    }

    @Override
    public void onStop() {
        pauseAll();
        super.onStop();
    }

    /**
     * Pausing the audio sits in a try because MediaPlayer.pause throws IllegalStateException in
     * some player states. The video overlay is shown again whenever video is paused here.
     */
    private void pauseAll() {
        try {
            isAudioPlaying = false;
            playPauseButton.setVisibility(View.VISIBLE);
            playPauseButton.setImageResource(R.drawable.ic_play_video);
            if (this.audioPlayer != null) {
                this.audioPlayer.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
            showControls();
        }
    }

    /**
     * Only "SavePath" updates savePath from its "path" extra; "update_data" is registered but does
     * nothing here.
     */
    private final BroadcastReceiver savePathReceiver = new BroadcastReceiver() {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && "SavePath".equals(intent.getAction())) {
                savePath = intent.getStringExtra("path");
            }
        }
    };

    @RequiresApi(api = 9)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                fillMetadataAndClose();
                return;
            case R.id.btn_info:
                pauseAll();
                // Metadata editing is refused for AAC copy and for WAV output. The AAC-copy check
                // comes first, so the message says "AAC" when both apply.
                if (this.isAacCopy || (!TextUtils.isEmpty(this.outputExtension) && this.outputExtension.endsWith(".wav"))) {
                    String formatName = this.isAacCopy ? "AAC" : "WAV";
                    Toast.makeText(activity, formatName + " " + this.getString(R.string.msg_cannot_add_meta_data), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    showInfoDialog();
                    return;
                }
            // Cancelling the save dialog drops savePath but keeps outputName, so the generated or
            // typed name is still used.
            case R.id.btn_local_cancel:
                this.dialog.dismiss();
                savePath = null;
                return;
            case R.id.btn_local_ok:
                // The illegal-character check runs here and again inside confirmFileName.
                if (MediaUtils.containsIllegalChar(fileNameEdit.getText().toString().trim())) {
                    Toast.makeText(getContext(), getString(R.string.name_file_can_not_contain_character), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    confirmFileName();
                    return;
                }
            case R.id.btn_ok:
                saveInfo();
                return;
            case R.id.btn_save:
                pauseAll();
                showSaveDialog();
                return;
            // The audio player is released only if it is playing; a paused player is left as is.
            // The video is paused and its overlay shown before converting.
            case R.id.convert:
                try {
                    if (audioPlayer != null) {
                        if (audioPlayer.isPlaying()) {
                            audioPlayer.stop();
                            audioPlayer.reset();
                            audioPlayer.release();
                            audioPlayer = null;
                            isAudioPlaying = false;
                            playPauseButton.setImageResource(R.drawable.ic_play_video);
                        }
                    }
                    if (videoPlayer != null && videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                        showControls();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startConvert();
                return;
            // The video overlay refuses selections shorter than 1000 ms before toggling playback.
            case R.id.iv_play:
                if (isSelectionTooShort()) {
                    Toast.makeText(activity, getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (videoPlayer != null) {
                    videoPlayer.togglePlayPause();
                    return;
                }
                return;
            case R.id.iv_play_pause:
                togglePlayback();
                return;
            // show=true opens the bitrate menu; it is disabled while AAC copy is active.
            case R.id.spin_bitrate:
                if (isAacCopy) {
                    return;
                }
                showBitratePopup(true, false);
                return;
            case R.id.spin_format:
                showFormatPopup();
                return;
            // A tap while video plays shows the overlay and restarts the 2-second hide timer;
            // while paused it only makes sure the overlay is visible.
            case R.id.view_control:
                if (isVideoPlaying()) {
                    if (!controlsShown()) {
                        showControls();
                    }
                    scheduleHide();
                    return;
                } else {
                    if (controlsShown()) {
                        return;
                    }
                    showControls();
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Must run before any other method touches the views. It also sets activity and loads
     * savedAudios; the dialog buttons are bound later, when each dialog is inflated.
     */
    private void bindViews() {
        this.videoPlayer = (BetterVideoPlayer) findView(R.id.bvp);
        this.playOverlay = (ImageView) findView(R.id.iv_play);
        this.playOverlay.setOnClickListener(this);
        new ProgressDialog(getContext()).setTitle(null);
        this.activity = (MainActivity) getActivity();
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getContext());
        this.savedAudios = databaseHelper.getAllAudio();
        this.rangeSeekBar = (RangeSeekBar) findView(R.id.range_seek_bar);
        this.playPauseButton = (ImageView) findView(R.id.iv_play_pause);
        this.thumbnailView = (ImageView) findView(R.id.image_thumbnail);
        this.dividerView = (ImageView) findView(R.id.img_divider);
        this.formatText = (TextView) findView(R.id.tv_format);
        this.bitrateText = (TextView) findView(R.id.tv_bitrate);
        this.videoThumbView = (ImageView) findView(R.id.iv_thumb_video);
        this.bitrateText = (TextView) findView(R.id.tv_bitrate);
        this.previewImage = (ImageView) findView(R.id.iv_preview);
        this.timeline = (VideoTimelineView) findView(R.id.video_timeline);
        this.controlView = findView(R.id.view_control);
        this.controlView.setOnClickListener(this);
        View convertButton = findView(R.id.convert);
        this.formatSpinner = findView(R.id.spin_format);
        this.bitrateSpinner = findView(R.id.spin_bitrate);
        View infoButton = findView(R.id.btn_info);
        View saveButton = findView(R.id.btn_save);
        this.footer = findView(R.id.footer);
        this.audioPanel = (FrameLayout) findView(R.id.viewAudio);
        this.playPauseButton.setOnClickListener(this);
        convertButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        this.formatSpinner.setOnClickListener(this);
        this.bitrateSpinner.setOnClickListener(this);
    }

    private void showFormatPopup() {
        // Audio mode, and mode 2 with a non-MP4 source, get the plain format menu; every other
        // case gets the video menu, which adds AAC copy.
        if (this.mode == 1 || (this.mode == 2 && !isMp4(this.videoEntity.getPath()))) {
            PopupMenu popupMenu = new PopupMenu(this.getContext(), this.formatSpinner);
            popupMenu.inflate(R.menu.menu_format);
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(item -> onFormatMenuItem(popupMenu, item));
            return;
        }
        PopupMenu popupMenu = new PopupMenu(this.getContext(), this.formatSpinner);
        popupMenu.inflate(R.menu.menu_video_convert);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(item -> onVideoFormatMenuItem(popupMenu, item));
    }

    /**
     * The index selects from the parallel arrays and clears AAC copy; for example 3 gives ".aac",
     * "AAC" and isM4a false.
     */
    private void selectFormat(int index, PopupMenu popupMenu) {
        this.isM4a = index == 2;
        this.outputExtension = extensions[index];
        this.isAacCopy = false;
        this.formatText.setText(formatLabels[index]);
        popupMenu.dismiss();
    }

    /**
     * Grey shows that no bitrate applies under AAC copy; the accent colour restores the normal
     * look.
     */
    private void setBitrateTextColor(boolean muted) {
        if (muted) {
            bitrateText.setTextColor(Color.GRAY);
        } else {
            bitrateText.setTextColor(getResources().getColor(R.color.colorAccent));
        }
    }

    /**
     * Each format choice applies the first entry of the matching bitrate list without showing it,
     * so picking WAV sets "128kbps". Returning false tells PopupMenu the click was not consumed.
     */
    private boolean onFormatMenuItem(PopupMenu popupMenu, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_aac:
                selectFormat(3, popupMenu);
                showBitratePopup(false, false);
                break;
            case R.id.item_m4a:
                selectFormat(2, popupMenu);
                showBitratePopup(false, true);
                break;
            case R.id.item_mp3:
                selectFormat(0, popupMenu);
                showBitratePopup(false, false);
                break;
            case R.id.item_wav:
                selectFormat(1, popupMenu);
                showBitratePopup(false, false);
                break;
        }
        popupMenu.dismiss();
        return false;
    }

    /**
     * Like onFormatMenuItem, but it also restores the bitrate colour. AAC copy leaves
     * outputExtension and the bitrate unchanged, because startConvert forces ".aac" for it.
     */
    private boolean onVideoFormatMenuItem(PopupMenu popupMenu, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_aac:
                selectFormat(3, popupMenu);
                showBitratePopup(false, false);
                setBitrateTextColor(false);
                break;
            case R.id.item_aac_copy:
                this.isAacCopy = true;
                this.isM4a = false;
                this.formatText.setText("AAC (Copy)");
                setBitrateTextColor(true);
                break;
            case R.id.item_m4a:
                selectFormat(2, popupMenu);
                showBitratePopup(false, true);
                setBitrateTextColor(false);
                break;
            case R.id.item_mp3:
                selectFormat(0, popupMenu);
                showBitratePopup(false, false);
                setBitrateTextColor(false);
                break;
            case R.id.item_wav:
                selectFormat(1, popupMenu);
                showBitratePopup(false, false);
                setBitrateTextColor(false);
                break;
        }
        popupMenu.dismiss();
        return false;
    }

    /**
     * Picks the M4A or general menu from the current extension and sets isM4a to match. show=true
     * displays the menu; otherwise the first entry is applied at once without showing anything.
     * The listener is attached after either path, so a visible menu still reaches
     * onBitrateMenuItem.
     */
    private void showBitratePopup(boolean show, boolean defaultSelectM4a) {
        PopupMenu popupMenu = new PopupMenu(getContext(), bitrateSpinner);
        if (this.outputExtension != null) {
            if (this.outputExtension.equals(extensions[2])) {
                popupMenu.inflate(R.menu.menu_bitrate_m4a);
                this.isM4a = true;
            } else {
                popupMenu.inflate(R.menu.menu_bitrate);
                this.isM4a = false;
            }
        } else {
            popupMenu.inflate(R.menu.menu_bitrate);
            this.isM4a = false;
        }
        if (show) {
            popupMenu.show();
        } else if (defaultSelectM4a) {
            selectM4aBitrate(0, popupMenu);
        } else {
            selectBitrate(0, popupMenu);
        }
        popupMenu.setOnMenuItemClickListener(item -> onBitrateMenuItem(popupMenu, item));
    }

    /**
     * Leaves isM4a unchanged, so startConvert keeps using m4aBitrate.
     */
    private void selectM4aBitrate(int index, PopupMenu popupMenu) {
        this.m4aBitrate = m4aBitrateValues[index];
        this.bitrateText.setText(m4aBitrateLabels[index]);
        popupMenu.dismiss();
    }

    /**
     * Clears isM4a, so startConvert reads bitrateValue from then on.
     */
    private void selectBitrate(int index, PopupMenu popupMenu) {
        this.isM4a = false;
        this.bitrateValue = bitrateValues[index];
        this.bitrateText.setText(bitrateLabels[index]);
        popupMenu.dismiss();
    }

    /**
     * 160 and 320 exist only in the general list. 128, 192 and 256 use M4A indices 0, 1 and 2 when
     * isM4a is set, and general indices 0, 2 and 3 otherwise.
     */
    private boolean onBitrateMenuItem(PopupMenu popupMenu, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_128:
                if (isM4a) {
                    selectM4aBitrate(0, popupMenu);
                } else {
                    selectBitrate(0, popupMenu);
                }
                break;
            case R.id.item_160:
                selectBitrate(1, popupMenu);
                break;
            case R.id.item_192:
                if (isM4a) {
                    selectM4aBitrate(1, popupMenu);
                } else {
                    selectBitrate(2, popupMenu);
                }
                break;
            case R.id.item_256:
                if (isM4a) {
                    selectM4aBitrate(2, popupMenu);
                } else {
                    selectBitrate(3, popupMenu);
                }
                break;
            case R.id.item_320:
                selectBitrate(4, popupMenu);
                break;
        }
        popupMenu.dismiss();
        return false;
    }

    /**
     * Releasing on completion means the next toggle rebuilds the player and seeks to the selection
     * start.
     */
    private void onAudioCompletion(MediaPlayer player) {
        stopPlayer();
    }

    /**
     * The dialog becomes this.dialog, so btn_ok and btn_cancel close it through the shared field.
     * Title is filled from the entity each time, while artist and album show the current fields,
     * which saveInfo may have changed.
     */
    private void showInfoDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_info, null);
        showDialog(dialogView);
        dialogView.findViewById(R.id.btn_ok).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        this.titleEdit = dialogView.findViewById(R.id.edt_title);
        this.artistEdit = dialogView.findViewById(R.id.edt_artist);
        this.albumEdit = dialogView.findViewById(R.id.edt_album);
        this.dialog.setTitle(getString(R.string.info));
        if (this.hasAudioEntity()) {
            this.titleEdit.setText(this.audioEntity.getTitle());
            this.titleEdit.setSelection(this.titleEdit.getText().length());
            this.artistEdit.setText(this.artist);
            this.albumEdit.setText(this.album);
        } else {
            this.titleEdit.setText(this.videoEntity.getTitle());
            this.titleEdit.setSelection(this.titleEdit.getText().length());
            this.artistEdit.setText(this.artist);
            this.albumEdit.setText(this.album);
        }
    }

    @SuppressLint("SetTextI18n")
    private void showSaveDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_save_file, null);
        showDialog(dialogView);
        dialogView.findViewById(R.id.btn_local_ok).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_local_cancel).setOnClickListener(this);
        this.fileNameEdit = dialogView.findViewById(R.id.edt_name_file);
        if (this.savePath == null) {
            this.savePath = StorageHelper.getAudioDirectory();
        }
        if (this.outputName == null) {
            String timestamp = new SimpleDateFormat("HHmmss_yyyyMMdd", Locale.US).format(new Date(System.currentTimeMillis()));
            this.outputName = "AC_" + timestamp;
        }
        this.fileNameEdit.setText(this.outputName);
        this.fileNameEdit.setSelection(this.fileNameEdit.getText().length());
    }

    /**
     * Only one dialog is tracked; each call replaces this.dialog, and that is the dialog the
     * button handlers dismiss.
     */
    private void showDialog(View content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setView(content);
        this.dialog = builder.create();
        this.dialog.show();
    }

    private boolean hasAudioEntity() {
        return this.audioEntity != null;
    }

    @Override
    public void onDestroy() {
        try {
            requireContext().unregisterReceiver(savePathReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (audioPlayer != null) {
            try {
                if (audioPlayer.isPlaying()) {
                    audioPlayer.stop();
                }
                audioPlayer.reset();
                audioPlayer.release();
                audioPlayer = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * Fully releases the player and nulls it, so togglePlayback has to build a new one.
     */
    private void stopPlayer() {
        try {
            isAudioPlaying = false;
            playPauseButton.setImageResource(R.drawable.ic_play_video);
            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer.reset();
                audioPlayer.release();
                audioPlayer = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The comparison is exact and case-sensitive, so ".MP4" does not count.
     */
    private boolean isMp4(String path) {
        String ext = getExtension(path);
        return ext.equals(".mp4");
    }

    private String getExtension(String path) {
        // Returns the extension with its dot, for example "/a/b.mp4" gives
        // ".mp4". It removes every occurrence of the prefix text, and a path without a dot throws.
        int dotIndex = path.lastIndexOf(".");
        return path.replace(path.substring(0, dotIndex), "");
    }

    /**
     * Autoplay and the built-in controls are off, so the fragment's own overlay drives play and
     * pause. A player error pops the fragment with a not-supported toast.
     */
    private void setupVideoPlayer() {
        Uri videoUri = Uri.fromFile(new File(this.videoEntity.getPath()));
        this.videoPlayer.setHideControlPlay(true);
        this.videoPlayer.disableControls();
        this.videoPlayer.setAutoPlay(false);
        this.videoPlayer.setSource(videoUri);
        this.videoPlayer.setHideControlsOnPlay(true);
        this.videoPlayer.enableSwipeGestures(getActivity().getWindow());
        this.videoPlayer.setCallback(new com.halilibo.bettervideoplayer.BetterVideoCallback() {
            @Override
            public void j(BetterVideoPlayer player) {
            }

            @Override
            public void k(BetterVideoPlayer player) {
            }

            @Override
            public void onError(BetterVideoPlayer player, Exception e) {
                getActivity().getSupportFragmentManager().popBackStack();
                Toast.makeText(getContext(), getString(R.string.not_support), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void b(BetterVideoPlayer player) {
            }

            @Override
            public void e(BetterVideoPlayer player) {
            }

            @Override
            public void onBuffering(int progress) {
            }

            @Override
            public void c(BetterVideoPlayer player) {
            }

            @Override
            public void onProgress(int currentPosition, BetterVideoPlayer player) {
                AppLog.trace("xxxx    pooooooo     " + currentPosition);
                // Stops at the right handle and rewinds to the left. For example, with a 60000 ms
                // video, left 0.25 and right 0.5, playback pauses at 30000 and seeks to 15000.
                if (currentPosition >= Math.round(timeline.getRightProgress() * timeline.getVideoLength())) {
                    int leftPosition = Math.round(timeline.getLeftProgress() * timeline.getVideoLength());
                    playOverlay.setImageResource(R.drawable.ic_play_video);
                    if (videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                    }
                    videoPlayer.seekTo(leftPosition);
                    showControls();
                }
            }

            @Override
            public void f(BetterVideoPlayer player, boolean isPlaying) {
            }

            @Override
            public void g(BetterVideoPlayer player) {
            }

            @Override
            public void onPlayingChanged(boolean isPlaying) {
                // The icon follows the play state; playing schedules the overlay fade and pausing
                // shows the overlay again.
                playOverlay.setImageResource(isPlaying ? R.drawable.ic_pause_video : R.drawable.ic_play_video);
                if (isPlaying) {
                    scheduleHide();
                } else {
                    showControls();
                }
            }
        });
    }

    /**
     * clearFrames runs before the new path is set, so frames from an earlier video are removed;
     * every handle move goes to onTimelineProgress.
     */
    private void setupTimeline() {
        this.timeline.clearFrames();
        this.timeline.setVideoPath(this.videoEntity.getPath());
        this.timeline.setOnProgressChangeListener((isLeftProgress, left, right) -> onTimelineProgress(isLeftProgress, left, right));
    }

    private boolean controlsShown() {
        return this.controlsVisible;
    }

    /**
     * Progress values are fractions of the length in milliseconds; a 60000 ms video with handles
     * at 0.10 and 0.11 gives 6000..6600, and 600 < 1000 counts as too short.
     */
    private boolean isSelectionTooShort() {
        int leftPosition = Math.round(this.timeline.getLeftProgress() * this.timeline.getVideoLength());
        int rightPosition = Math.round(this.timeline.getRightProgress() * this.timeline.getVideoLength());
        int selectionDuration = rightPosition - leftPosition;
        return selectionDuration < 1000;
    }

    private boolean isVideoPlaying() {
        return this.videoPlayer != null && this.videoPlayer.isPlaying();
    }

    /**
     * Clears any pending fade and fades the overlay in from alpha 0. Visibility is set after
     * cancel(), so an end callback from a cancelled fade cannot leave the overlay gone.
     * setListener(null) matters because ViewPropertyAnimator keeps its listener for later
     * animations.
     */
    private void showControls() {
        if (this.hideHandler != null) {
            this.hideHandler.removeCallbacksAndMessages(null);
        }
        this.controlsVisible = true;
        this.playOverlay.animate().cancel();
        this.playOverlay.setAlpha(0.0f);
        this.playOverlay.setVisibility(View.VISIBLE);
        this.playOverlay.animate().alpha(1.0f).setListener(null).setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * Clearing earlier messages keeps one pending fade, due 2000 ms after the most recent call.
     */
    private void scheduleHide() {
        if (this.hideHandler == null) {
            this.hideHandler = new Handler();
        }
        this.hideHandler.removeCallbacksAndMessages(null);
        this.hideHandler.postDelayed(() -> fadeOutPlayOverlay(), 2000L);
    }

    /**
     * Marks the controls hidden at the start of the fade; the end listener then sets the overlay
     * to GONE.
     */
    private void fadeOutPlayOverlay() {
        this.controlsVisible = false;
        this.playOverlay.animate().cancel();
        this.playOverlay.setAlpha(1.0f);
        this.playOverlay.setVisibility(View.VISIBLE);
        this.playOverlay.animate().alpha(0.0f).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (playOverlay != null) {
                    playOverlay.setVisibility(View.GONE);
                }
            }
        }).start();
    }

    /**
     * Adds the info menu and a back arrow that pops the fragment.
     */
    private void setupToolbar() {
        this.toolbar = (Toolbar) findView(R.id.toolbar);
        this.toolbar.inflateMenu(R.menu.menu_info);
        this.toolbar.setOnMenuItemClickListener(item -> onToolbarItemSelected(item));
        this.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        this.toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
    }

    /**
     * Shows the source path and any extraInfo in a dialog. The path comes from audioEntity in mode
     * 1 and from videoEntity otherwise.
     */
    private boolean onToolbarItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_info) {
            AlertDialog.Builder infoDialog = new AlertDialog.Builder(requireActivity());
            infoDialog.setTitle(R.string.detail);
            String detailText = getString(R.string.path) + ":";
            if (this.mode == 1) {
                detailText += this.audioEntity.getPath();
            } else {
                detailText += this.videoEntity.getPath();
            }
            detailText += "\n\n";
            detailText += this.extraInfo == null ? "" : this.extraInfo;
            infoDialog.setMessage(detailText).setPositiveButton(android.R.string.ok, null);
            infoDialog.show();
        }
        return false;
    }

    private void onNavigationClick(View v) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Any handle move, left or right, pauses playback and seeks to the left handle, so the preview
     * always restarts at the selection start.
     */
    private void onTimelineProgress(boolean isLeftProgress, long left, long right) {
        if (this.videoPlayer != null) {
            if (this.videoPlayer.isPlaying()) {
                this.videoPlayer.pause();
                showControls();
            }
            this.videoPlayer.seekTo(Math.round(this.timeline.getLeftProgress() * this.timeline.getVideoLength()));
        }
    }

    /**
     * The start and length are whole seconds; for example start 12 with duration 30 gives
     * "-ss","12","-t","30". duration must be set before this runs. Only the audio stream is
     * mapped, resampled to 44100 Hz, with title, album and artist from the fields.
     */
    private String[] buildAudioCommand(int startSeconds, String bitrate, String outputPath) {
        return new String[]{"-i", this.audioEntity.getPath(), "-ss", "" + startSeconds, "-t", String.valueOf(duration), "-map", "0:a", "-b:a", bitrate, "-ar", "44100", "-metadata", "title=" + this.title, "-metadata", "album=" + this.album, "-metadata", "artist=" + this.artist, outputPath};
    }

    /**
     * Steps run in order: resolve the base name, build the final path and, on Android 11 and
     * above, a temp path; settle the extension and bitrate defaults; refuse an existing file; then
     * compute the selection in seconds and build the command for the mode. The command writes to
     * the temp path when one exists, while outputPath stays the final path sent in Data.
     */
    private void startConvert() {
        MainActivity.convertState = 0;
        if (this.outputName == null) {
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(System.currentTimeMillis()));
            this.outputName = "AC_" + timestamp;
        }
        String tempExportPath = null;
        String outputDir = StorageHelper.getAudioDirectory() + File.separator;
        // On newer Android versions the output is first written to a temporary path
        if (StorageHelper.isAndroid11OrAbove()) {
            tempExportPath = StorageHelper.getTempDirectory(requireContext()) + File.separator;
        }
        if (!outputDir.endsWith(File.separator)) {
            outputDir = outputDir + File.separator;
        }
        this.outputPath = outputDir + this.outputName;
        if (StorageHelper.isAndroid11OrAbove()) {
            tempExportPath += this.outputName;
        }
        // isM4a wins over AAC copy, and both override any extension picked earlier.
        if (this.isM4a) {
            this.outputExtension = ".m4a";
            if (this.m4aBitrate == null) {
                this.m4aBitrate = "128k";
            }
        } else if (this.isAacCopy) {
            this.outputExtension = ".aac";
        } else {
            if (this.outputExtension == null) {
                this.outputExtension = ".mp3";
            }
            if (this.bitrateValue == null) {
                this.bitrateValue = "128k";
            }
        }
        this.outputPath += this.outputExtension;
        AppLog.log("aaaaaa export=" + this.outputPath);
        if (StorageHelper.isAndroid11OrAbove()) {
            tempExportPath += this.outputExtension;
        }
        // An existing file blocks the conversion with a toast; outputName is kept, so the user can
        // rename through the save dialog.
        if (new File(this.outputPath).exists()) {
            Toast.makeText(getContext(), getString(R.string.same_name_file), Toast.LENGTH_SHORT).show();
        } else {
            String selectedBitrate;
            if (this.isM4a) {
                selectedBitrate = this.m4aBitrate;
            } else {
                selectedBitrate = this.bitrateValue;
            }
            if (mode == 1) {
                int startTime = rangeSeekBar.getSelectedMinValue();
                int endTime = rangeSeekBar.getSelectedMaxValue();
                // Audio mode truncates to seconds and needs more than 1. For example 1500..3400 ms
                // gives 1..3, so duration 2 passes, while 1000..2999 ms gives 1..2, so duration 1
                // is refused.
                int startSeconds = startTime / 1000;
                int endSeconds = endTime / 1000;
                duration = endSeconds - startSeconds;
                if (duration > 1) {
                    if (StorageHelper.isAndroid11OrAbove()) {
                        ffmpegCommand = buildAudioCommand(startSeconds, selectedBitrate, tempExportPath);
                    } else {
                        ffmpegCommand = buildAudioCommand(startSeconds, selectedBitrate, outputPath);
                    }
                    launchConvertService(ffmpegCommand, tempExportPath);
                } else {
                    Toast.makeText(requireContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Video mode rounds instead; a 60000 ms video with handles at 0.1 and 0.15 gives
                // 6..9 seconds, so duration is 3.
                int startSeconds = Math.round(timeline.getLeftProgress() * timeline.getVideoLength() / 1000.0f);
                int endSeconds = Math.round(timeline.getRightProgress() * timeline.getVideoLength() / 1000.0f);
                duration = endSeconds - startSeconds;
                if (duration > 1) {
                    if (StorageHelper.isAndroid11OrAbove()) {
                        ffmpegCommand = buildVideoCommand(startSeconds, selectedBitrate, tempExportPath);
                    } else {
                        ffmpegCommand = buildVideoCommand(startSeconds, selectedBitrate, outputPath);
                    }
                    launchConvertService(ffmpegCommand, tempExportPath);
                } else {
                    Toast.makeText(requireContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private String[] buildVideoCommand(int startSeconds, String bitrate, String outputPath) {
        // AAC copy copies the audio codec, drops the source metadata with "-map_metadata -1" and
        // writes only the three fields; the bitrate parameter does not apply in this branch.
        if (this.isAacCopy) {
            return new String[]{"-i", this.videoEntity.getPath(), "-ss", "" + startSeconds, "-t", String.valueOf(duration), "-acodec", "copy", "-map_metadata", "-1", "-metadata", "title=" + this.title, "-metadata", "album=" + this.album, "-metadata", "artist=" + this.artist, outputPath};
        }
        return new String[]{"-i", this.videoEntity.getPath(), "-ss", "" + startSeconds, "-t", String.valueOf(duration), "-map", "0:a", "-ar", "44100", "-b:a", bitrate, "-metadata", "title=" + this.title, "-metadata", "album=" + this.album, "-metadata", "artist=" + this.artist, outputPath};
    }

    private void launchConvertService(String[] command, String tempOutputPath) {
        // An empty array shows the task-is-running message and starts nothing.
        if (command.length == 0) {
            Toast.makeText(getContext(), getString(R.string.task_is_running), Toast.LENGTH_SHORT).show();
            return;
        }
        // The source entity travels under "enity", and Data carries type 1 for audio or 2 for
        // video, along with the final outputPath. The temp path is added only on Android 11 and
        // above.
        if (audioEntity != null) {
            Intent intent = new Intent(getContext(), ConvertService.class);
            intent.setAction("action_start_convert");
            intent.putExtra("enity", this.audioEntity);
            Data task = new Data(command, this.title, this.outputPath, 1, this.duration, this.artist, this.album);
            intent.putExtra("DATA", task);
            if (StorageHelper.isAndroid11OrAbove()) {
                intent.putExtra("extra_temp_output_path", tempOutputPath);
            }
            requireContext().startService(intent);
        } else {
            Intent intent = new Intent(getContext(), ConvertService.class);
            intent.setAction("action_start_convert");
            intent.putExtra("enity", this.videoEntity);
            Data task = new Data(command, this.title, this.outputPath, 2, this.duration, this.artist, this.album);
            intent.putExtra("DATA", task);
            if (StorageHelper.isAndroid11OrAbove()) {
                intent.putExtra("extra_temp_output_path", tempOutputPath);
            }
            requireContext().startService(intent);
        }
        // Clearing the name and folder makes the next conversion generate a new default name;
        // "dialog_decode" is then broadcast to other components.
        this.outputName = null;
        savePath = null;
        pendingTrimCount = 0;
        requireContext().sendBroadcast(new Intent("dialog_decode"));
        logCommand(command);
    }

    /**
     * Joins the arguments with three spaces each and writes them to the log in one line.
     */
    public void logCommand(String[] command) {
        String logLine = "";
        for (String part : command) {
            logLine += part + "   ";
        }
        AppLog.log("aaaaaaaaa  command=" + logLine);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (isAdded()) {
            Toast.makeText(activity, getString(R.string.cannot_play_this_file), Toast.LENGTH_SHORT).show();
            requireActivity().getSupportFragmentManager().popBackStack();
            return false;
        }
        return false;
    }

    /**
     * Consumed by the first onPrepared call, which then pauses instead of playing.
     */
    private boolean skipFirstPrepare = true;

    @Override // android.media.MediaPlayer.OnPreparedListener
    public void onPrepared(MediaPlayer mp) {
        try {
            mp.start();
            if (skipFirstPrepare) {
                skipFirstPrepare = false;
                mp.pause();
                return;
            }

            isAudioPlaying = true;
            playPauseButton.setImageResource(R.drawable.ic_pause_video);
            scheduleProgressUpdate();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls every 500 ms. Once the position reaches the selection end, pausePlayback rewinds and
     * pauses, and the chain ends; it also ends when the player is null. With an end at 30000 ms,
     * playback stops within about half a second after it.
     */
    private final Runnable progressTicker = new Runnable() {

        @Override
        public void run() {
            try {
                if (ConvertFragment.this.audioPlayer != null) {
                    if (ConvertFragment.this.audioPlayer.getCurrentPosition() >= ConvertFragment.this.rangeSeekBar.getSelectedMaxValue().longValue()) {
                        ConvertFragment.this.pausePlayback();
                    } else {
                        ConvertFragment.this.progressHandler.postDelayed(this, 500L);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * The no-argument constructor binds this handler to the looper of the thread that builds the
     * fragment, so the ticker runs on that thread.
     */
    private final Handler progressHandler = new Handler();
    private String extraInfo = null;
    /**
     * When set, startConvert uses ".aac", the video command copies the audio stream, metadata
     * editing is refused, and the bitrate spinner is ignored; selectFormat clears it.
     */
    private boolean isAacCopy = false;
}
