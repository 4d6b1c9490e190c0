/*
 * Lists the device's videos or audio files, picked by the mode read from the fragment's arguments,
 * and lets the user filter them from a search field in the toolbar before opening a conversion
 * screen for the chosen item. LoadMediaTask queries the media off the main thread and refills the
 * field lists the adapter was built with. Typing or submitting a query replaces the filtered list.
 * A click looks up its position in the filtered list when that has items, or else in the full
 * list. It then runs an input probe through ConvertService, whose callback parses the log into a
 * codec summary and replaces this fragment with ConvertFragment, passing the summary and the
 * entity as arguments.
 */
package syrivel.project.com.audioconvert.view.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.core.adv2.AdManager;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.model.AudioEntity;
import syrivel.project.com.audioconvert.model.VideoEntity;
import syrivel.project.com.audioconvert.service.ConvertService;
import syrivel.project.com.audioconvert.utils.AppLog;
import syrivel.project.com.audioconvert.utils.MediaUtils;
import syrivel.project.com.audioconvert.utils.RegexUtils;
import syrivel.project.com.audioconvert.view.adapter.AudioAdapter;
import syrivel.project.com.audioconvert.view.adapter.VideoAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment implements AudioAdapter.AudioClickListener, VideoAdapter.VideoClickListener {

    private static final int MODE_AUDIO = 1;
    private static final int MODE_VIDEO = 2;

    private AudioAdapter audioAdapter;
    private VideoAdapter videoAdapter;
    /**
     * Cleared and refilled in place by LoadMediaTask, then announced to the adapter with a
     * data-change notice, instead of being swapped for a new list.
     */
    private final List<AudioEntity> audioEntities = new ArrayList<>();
    private List<AudioEntity> filteredAudioEntities = new ArrayList<>();
    private final List<VideoEntity> videoEntities = new ArrayList<>();
    private List<VideoEntity> filteredVideoEntities = new ArrayList<>();
    private static int lastMode = MODE_AUDIO;
    // 0 searches videos, anything else searches audio files
    private static int defaultMode = 0;
    /**
     * Overwritten in onCreateView from the "enity" argument. Every video-or-audio branch compares
     * against defaultMode, so changing defaultMode flips which kind each branch serves.
     */
    private int mode = defaultMode;
    private ProgressBar progressBar;
    private View emptyView;
    private SearchView searchView;

    /**
     * Passes ConvertService a callback that forwards the return code and log, together with this
     * entity, to onVideoProbed.
     */
    private void probeVideo(String[] mediaInformationCommand, int audio, VideoEntity videoEntity) {
        ConvertService.execute((returnCode, log) -> onVideoProbed(videoEntity, returnCode, log), mediaInformationCommand);
    }

    private void loadMedia() {
        new LoadMediaTask().execute();
    }

    /**
     * onPreExecute shows the spinner, doInBackground queries only the kind for the current mode,
     * and onPostExecute copies the result into the field list and either notifies the adapter or
     * shows the empty view.
     */
    private class LoadMediaTask extends AsyncTask<Void, Void, Void> {
        /**
         * Only one of these is assigned per run and the other stays null, so onPostExecute leaves
         * that kind's field list as it was.
         */
        private List<VideoEntity> videos;
        private List<AudioEntity> audios;

        @Override
        protected Void doInBackground(Void... voids) {
            // The fragment may be detached before the task runs; requireContext() would throw
            // then, so loading is skipped. Only the query runs here, off the main thread.
            if (isAdded()) {
                if (mode == defaultMode) {
                    videos = MediaUtils.queryVideoFiles(requireContext());
                } else {
                    audios = MediaUtils.queryAudioFiles(requireContext());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (videos != null) {
                videoEntities.clear();
                videoEntities.addAll(videos);
            }
            if (audios != null) {
                audioEntities.clear();
                audioEntities.addAll(audios);
            }
            // The spinner hides whatever the outcome. On a first load while detached, both results
            // stay null and the field list stays empty, so the empty view appears.
            progressBar.setVisibility(View.GONE);
            if (mode == defaultMode) {
                if (videoEntities.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    videoAdapter.notifyDataSetChanged();
                }
            } else {
                if (audioEntities.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    audioAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resets the empty view so an earlier empty state does not show under the spinner.
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemPlay(int pos) {

    }

    /**
     * With no active filter, or a filter that matched nothing, positions index the full list;
     * otherwise they index the filtered list. An out-of-range position or NO_POSITION gives null rather
     * than throwing.
     */
    private VideoEntity getVideoAt(int pos) {
        // For example, with 5 videos and no filter, pos 4 returns the last video and pos 5 returns
        // null.
        if (filteredVideoEntities == null || filteredVideoEntities.size() == 0) {
            if (pos == RecyclerView.NO_POSITION || pos > videoEntities.size() - 1) {
                return null;
            }
            return videoEntities.get(pos);
        } else {
            if (pos == RecyclerView.NO_POSITION || pos > filteredVideoEntities.size() - 1) {
                return null;
            }
            return filteredVideoEntities.get(pos);
        }
    }

    /**
     * Uses the same rule as getVideoAt for the audio lists: the full list while the filter is null
     * or empty, the filtered list otherwise, and null for NO_POSITION or a position past the end.
     */
    private AudioEntity getAudioAt(int pos) {
        if (filteredAudioEntities == null || filteredAudioEntities.size() == 0) {
            if (pos == RecyclerView.NO_POSITION || pos > audioEntities.size() - 1) {
                return null;
            }
            return audioEntities.get(pos);
        } else {
            if (pos == RecyclerView.NO_POSITION || pos > filteredAudioEntities.size() - 1) {
                return null;
            }
            return filteredAudioEntities.get(pos);
        }
    }

    /**
     * Return codes 0 and 255 end handling with nothing shown. Any other code goes on to parse the
     * log and, if checks pass, opens the conversion screen.
     */
    private void onVideoProbed(VideoEntity videoEntity, int returncode, String logs) {
        if (returncode == 0 || returncode == 255) {
            return;
        }
        // The callback can arrive after the fragment is detached, and requireContext would throw
        // then, so the log is only handled while it is added.
        if (isAdded()) {
            // When extractAudioInfo finds nothing in the log, a not-supported message is shown and
            // no screen opens.
            boolean isSilent = MediaUtils.extractAudioInfo(logs).isEmpty();
            // These three flags go out as extras. "aac" is matched against the lower-cased audio
            // codec, while "vp9" and "h263" are matched as returned.
            boolean isMp4 = VideoFragment.matchAudioCodec(logs).toLowerCase().contains("aac");
            boolean isVp9 = VideoFragment.matchVideoCodec(logs).contains("vp9");
            boolean is3gp = VideoFragment.matchH263Video(logs).contains("h263");
            AppLog.log("xxx issilent video: " + isSilent + "___" + logs);
            if (isSilent) {
                Toast.makeText(requireContext(), getString(R.string.not_support), Toast.LENGTH_SHORT).show();
                return;
            }
            // Each field is pulled from the log by pattern. The video bitrate takes the second
            // "kb/s" match and the audio bitrate the last one, so the first match is never used
            // for either.
            String codecVideo = RegexUtils.findFirstMatch(logs, "Video: ([\\w]+)");
            String videoSize = RegexUtils.findFirstMatch(logs, ", ([\\d]+)x([\\d]+)");
            String videoBitRate = RegexUtils.findSecondMatch(logs, "([\\w]+) kb/s");
            String videoFPS = RegexUtils.findFirstMatch(logs, "kb/s, ([\\d]+) fps");
            String codecAudio = RegexUtils.findFirstMatch(logs, "Audio: ([\\w]+)");
            String sampleRate = RegexUtils.findFirstMatch(logs, " ([\\d]+) Hz");
            String audioBitRate = RegexUtils.findLastMatch(logs, ", ([\\w]+) kb/s");
            String stereo = RegexUtils.findFirstMatch(logs, "Hz, ([\\w]+),");
            AppLog.log("xxx codecVideo= " + codecVideo + "  bit=" + videoBitRate + " resolution=" + videoSize.replace(", ", "") + " fps=" + videoFPS.replace("kb/s,", ""));
            AppLog.log("xxx codecAudio= " + codecAudio + "  bit=" + audioBitRate.replace(",", "") + " " + sampleRate + " stereo=" + stereo.replace(",", "").replace("Hz", ""));
            // Without a video codec a cannot-convert message is shown and the screen stays here.
            if (TextUtils.isEmpty(codecVideo)) {
                Toast.makeText(requireContext(), getString(R.string.cannot_convert_this_file), Toast.LENGTH_SHORT).show();
                return;
            }
            // The ternary on videoSize wraps the rest of the expression, audio part included. With
            // no size, info is only the video codec. Otherwise it reads codec, size, bitrate, fps,
            // then a newline and audio codec, sample rate, channels and audio bitrate, each
            // missing part skipped with its separator.
            String info = codecVideo + (TextUtils.isEmpty(videoSize) ? "" : ", " + videoSize.replace(", ", "") + (TextUtils.isEmpty(videoBitRate) ? "" : ", " + videoBitRate) + (TextUtils.isEmpty(videoFPS) ? "" : ", " + videoFPS.replace("kb/s,", "")) + "\n" + codecAudio + (TextUtils.isEmpty(sampleRate) ? "" : ", " + sampleRate) + (TextUtils.isEmpty(stereo) ? "" : ", " + stereo.replace(",", "").replace("Hz", "")) + (TextUtils.isEmpty(audioBitRate) ? "" : ", " + audioBitRate.replace(",", "")));
            ConvertFragment convertFragment = new ConvertFragment();
            Bundle b = new Bundle();
            // Value 2 marks a video source here; onAudioProbed passes 1.
            b.putInt("audio", 2);
            b.putString("extra_info", info);
            b.putBoolean("extra_mp4_video", isMp4);
            b.putBoolean("extra_3gp_video", is3gp);
            b.putBoolean("extra_vp9_stream", isVp9);
            b.putParcelable("video_enity", videoEntity);
            convertFragment.setArguments(b);
            replaceFragment(convertFragment);
            AdManager.getInstance().showInterstitialAd(getActivity());
        }
    }

    @Override
    public void onItemClick(int pos) {
        // NO_POSITION is dropped up front. Search focus is then cleared before the lookup.
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }
        if (searchView != null) {
            searchView.clearFocus();
        }
        VideoEntity videoEntity = getVideoAt(pos);
        if (videoEntity == null)
            return;
        // The probe command is only the input flag and the file path, and the resulting log is
        // what onVideoProbed parses.
        final String[] mediaInformationCommand = new String[]{"-i", videoEntity.getPath()};
        probeVideo(mediaInformationCommand, 2, videoEntity);
    }

    /**
     * Applies the same return-code rule as onVideoProbed. Any other code opens the conversion
     * screen without requiring a codec match.
     */
    private void onAudioProbed(AudioEntity audioEntity, int returnCode, String logs) {
        if (returnCode == 0 || returnCode == 255) {
            return;
        }
        String codec = RegexUtils.getAudioCodec(logs);
        String sampleRate = RegexUtils.findFirstMatch(logs, " ([\\d]+) Hz");
        String bitRate = RegexUtils.findFirstMatch(logs, ", ([\\w]+) kb/s");
        String stereo = RegexUtils.findFirstMatch(logs, "Hz, ([\\w]+),");
        AppLog.log("xxx codec= " + codec + "  bit=" + bitRate.replace(",", "") + " " + sampleRate + " stereo=" + stereo.replace(",", "").replace("Hz", ""));
        // Sample rate and channels keep their ", " separators even when empty, while bitrate adds
        // one only when present. With no sample rate the text traces to codec + ", " + "" + ", " +
        // channels, so two separators appear in a row.
        String info = codec + ", " + (TextUtils.isEmpty(sampleRate) ? "" : sampleRate) + ", " + (TextUtils.isEmpty(stereo) ? "" : stereo.replace(",", "").replace("Hz", "")) + (TextUtils.isEmpty(bitRate) ? "" : ", " + bitRate.replace(",", ""));
        // Duration is read from the file and set on the entity before it is handed on.
        audioEntity.setDuration(String.valueOf(MediaUtils.getMediaDuration(audioEntity.getPath())));
        ConvertFragment convertFragment = new ConvertFragment();
        Bundle b = new Bundle();
        b.putInt("audio", 1);
        b.putString("extra_info", info);
        b.putParcelable("audio_enity", audioEntity);
        convertFragment.setArguments(b);
        replaceFragment(convertFragment);
        AdManager.getInstance().showInterstitialAd(getActivity());
    }

    @Override
    public void onAudioClick(int pos) {
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }
        if (searchView != null) {
            searchView.clearFocus();
        }
        final AudioEntity audioEntity = getAudioAt(pos);
        if (audioEntity == null)
            return;
        final String[] mediaInformationCommand = new String[]{"-i", audioEntity.getPath()};
        // Runs the same probe as for videos, with the result handed to onAudioProbed.
        ConvertService.execute((returnCode, logs) -> {
            onAudioProbed(audioEntity, returnCode, logs);
        }, mediaInformationCommand);
    }

    @Override
    public void onAudioMoreClick(int pos) {

    }

    @Override
    public void onMoreClick(int pos) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments must be non-null here. A missing "enity" key gives 0, which selects videos.
        mode = getArguments().getInt("enity", 0);
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onDetach() {
        // Hides the soft keyboard as the fragment leaves its activity.
        MediaUtils.hideKeyboard(getActivity());
        super.onDetach();
    }

    @Override
    public void initViews() {
        progressBar = (ProgressBar) findView(R.id.progress_bar);
        emptyView = findView(R.id.tv_no_file);
        RecyclerView recyclerView = (RecyclerView) findView(R.id.rv_audio);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Any scroll state change drops search focus.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (searchView != null) {
                    searchView.clearFocus();
                }
            }
        });
        final Toolbar toolbar = (Toolbar) findView(R.id.toolbar);
        toolbar.setTitle(getString(R.string.search));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.inflateMenu(R.menu.menu_search);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        // Only the adapter for the current mode is created and the other stays null, so any code
        // touching an adapter must apply the same mode test.
        if (mode == defaultMode) {
            videoAdapter = new VideoAdapter(getContext(), videoEntities, this, MODE_VIDEO);
            recyclerView.setAdapter(videoAdapter);
        } else {
            audioAdapter = new AudioAdapter(getContext(), audioEntities, this, false);
            recyclerView.setAdapter(audioAdapter);
        }
        // Loading starts after the adapter and the progress and empty views are set, because
        // onPreExecute and onPostExecute use them.
        loadMedia();
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.itemSearch);
        searchView = (SearchView) searchItem.getActionView();
        // Expands the search field at once and lets it span the full toolbar width.
        searchView.onActionViewExpanded();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint(getString(R.string.search_text));
        // Finds the SearchView's close button and text field by id and recolours them: white icon,
        // white text, hint colour for the hint.
        ImageView searchClose = searchView.findViewById(me.zhanghai.android.materialprogressbar.R.id.search_close_btn);
        searchClose.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        EditText searchEditText = searchView.findViewById(me.zhanghai.android.materialprogressbar.R.id.search_src_text);
        searchEditText.setTextColor(getResources().getColor(R.color.white));
        searchEditText.setHintTextColor(getResources().getColor(R.color.text_hint));
        setupSearch();
    }

    private void setupSearch() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit filters the same way as a text change and also toggles the empty view by
                // the result. Typing alone never changes the empty view.
                if (mode == defaultMode) {
                    filteredVideoEntities = MediaUtils.searchVideo(videoEntities, query);
                    videoAdapter.setVideos(filteredVideoEntities);
                    if (filteredVideoEntities.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                } else {
                    filteredAudioEntities = MediaUtils.searchAudio(audioEntities, query);
                    audioAdapter.setData(filteredAudioEntities, null);
                    if (filteredAudioEntities.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each text change rebuilds the filtered list from the full list and hands it to
                // the adapter.
                if (mode == defaultMode) {
                    filteredVideoEntities = MediaUtils.searchVideo(videoEntities, newText);
                    videoAdapter.setVideos(filteredVideoEntities);
                } else {
                    filteredAudioEntities = MediaUtils.searchAudio(audioEntities, newText);
                    audioAdapter.setData(filteredAudioEntities, null);
                }
                return true;
            }
        });
    }

    private void onBackClicked(View view) {
        // Back pops the fragment back stack.
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
