/*
 * Lists the device's audio files and opens a conversion screen for the one tapped. initViews wires
 * a RecyclerView to audioList, registers one receiver for two broadcast actions and starts a
 * LoadAudioTask, which queries off the main thread and refills audioList on it. A tap runs
 * ConvertService with "-i" on the file, and onAudioProbed turns the printed stream details into a
 * summary string that it passes, with the entity, to a ConvertFragment added above this one.
 * Either broadcast reloads the list.
 */
package syrivel.project.com.audioconvert.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.core.adv2.AdManager;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.custom.LayoutMangager;
import syrivel.project.com.audioconvert.model.AudioEntity;
import syrivel.project.com.audioconvert.service.ConvertService;
import syrivel.project.com.audioconvert.utils.AppLog;
import syrivel.project.com.audioconvert.utils.MediaUtils;
import syrivel.project.com.audioconvert.utils.RegexUtils;
import syrivel.project.com.audioconvert.view.adapter.AudioAdapter;

import java.util.ArrayList;
import java.util.List;

public class AudioListFragment extends BaseFragment implements AudioAdapter.AudioClickListener {
    private static final int AUDIO_SOURCE = 1;
    private AudioAdapter adapter;
    /**
     * Final and only changed in place by onPostExecute with clear and addAll, so the instance
     * handed to AudioAdapter in initViews is the one that holds the loaded rows.
     */
    private final List<AudioEntity> audioList = new ArrayList<>();
    private ProgressBar progressBar;
    private TextView emptyView;

    @Override
    public void onAudioClick(int position) {
        // Ignores NO_POSITION and any index past the end, so a click on a stale row after the list has
        // shrunk cannot throw.
        if (position != RecyclerView.NO_POSITION && position <= audioList.size() - 1) {
            if (isAdded()) {
                // The entity is captured before the probe starts, so the callback works on this
                // row even if audioList is refilled before it returns.
                AudioEntity audioEntity = audioList.get(position);
                // Runs with only an input argument, so the useful result is the probe text in the
                // message, which onAudioProbed parses.
                ConvertService.execute((resultCode, output) -> onAudioProbed(audioEntity, resultCode, output), new String[]{"-i", audioEntity.getPath()});
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio, container, false);
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, as when the view was never created and initViews never ran.
        try {
            requireContext().unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void initViews() {
        emptyView = (TextView) findView(R.id.tv_no_file);
        progressBar = (ProgressBar) findView(R.id.progress_bar);

        RecyclerView recyclerView = (RecyclerView) findView(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LayoutMangager(getContext()));
        this.adapter = new AudioAdapter(requireContext(), audioList, this, false);
        recyclerView.setAdapter(adapter);
        // Both filters go to the same receiver object, and unregistering a receiver removes all of
        // its filters, so the one call in onDestroy covers both.
        requireContext().registerReceiver(this.updateReceiver, new IntentFilter("update_data"));
        requireContext().registerReceiver(this.updateReceiver, new IntentFilter("action_finish_encode"));
        loadAudioList();
    }

    private void loadAudioList() {
        new LoadAudioTask().execute();
    }

    @Override
    public void onItemPlay(int position) {

    }

    @Override
    public void onAudioMoreClick(int position) {

    }

    private void onAudioProbed(AudioEntity audioEntity, int resultCode, String message) {
        // Result codes 0 and 255 end here and nothing opens; any other code goes on to parse the
        // message.
        if (resultCode == 0 || resultCode == 255) return;
        // Pull codec, sample rate, bitrate and channel layout out of the probe output
        String codec = RegexUtils.getAudioCodec(message);
        String sampleRate = RegexUtils.findFirstMatch(message, " ([\\d]+) Hz");
        String bitRate = RegexUtils.findFirstMatch(message, ", ([\\w]+) kb/s");
        String stereo = RegexUtils.findFirstMatch(message, "Hz, ([\\w]+),");
        AppLog.log("xxx codec= " + codec + "  bit=" + bitRate.replace(",", "") + " " + sampleRate + " stereo=" + stereo.replace(",", "").replace("Hz", ""));
        // With codec "mp3", sampleRate "44100", stereo "stereo" and bitRate "128" this gives "mp3,
        // 44100, stereo, 128"; an empty bitRate drops its whole segment, giving "mp3, 44100,
        // stereo", while an empty sampleRate keeps both commas, giving "mp3, , stereo, 128".
        String info = codec + ", " + (TextUtils.isEmpty(sampleRate) ? "" : sampleRate) + ", " + (TextUtils.isEmpty(stereo) ? "" : stereo.replace(",", "").replace("Hz", "")) + (!TextUtils.isEmpty(bitRate) ? ", " + bitRate.replace(",", "") : "");
        // Stored on the entity before it is parceled, so ConvertFragment receives the duration
        // with the rest.
        audioEntity.setDuration(String.valueOf(MediaUtils.getMediaDuration(audioEntity.getPath())));
        ConvertFragment convertFragment = new ConvertFragment();
        Bundle bundle = new Bundle();
        // AUDIO_SOURCE (1) under key "audio" tells ConvertFragment the source is an audio file.
        bundle.putInt("audio", AUDIO_SOURCE);
        bundle.putString("extra_info", info);
        bundle.putParcelable("audio_enity", audioEntity);
        convertFragment.setArguments(bundle);
        // The new fragment is stacked over this one in lnMain and put on the back stack, so Back
        // returns to the list as it was left.
        addFragment(convertFragment);
        AdManager.getInstance().showInterstitialAd(getActivity());
    }

    private void refresh() {
        loadAudioList();
    }

    private class LoadAudioTask extends AsyncTask<Void, Void, Void> {
        private List<AudioEntity> list;

        @Override
        protected Void doInBackground(Void... params) {
            // When detached, list stays null and onPostExecute keeps the old rows, though it still
            // hides the progress bar and notifies the adapter.
            if (isAdded()) {
                // Only queries off the main thread; the shared list the adapter reads is refilled
                // in onPostExecute, right before the adapter is notified.
                list = MediaUtils.queryAudioFiles(requireContext());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (list != null) {
                audioList.clear();
                audioList.addAll(list);
            }
            progressBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            // Checked after the refill: a query that returns an empty list clears audioList to
            // size 0 and shows the no-file text.
            emptyView.setVisibility(audioList.size() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action, and any that arrive after the fragment is detached, are
            // dropped before refresh would start a new query.
            if (intent == null || intent.getAction() == null || !isAdded())
                return;
            if ("action_finish_encode".equals(intent.getAction())) {
                refresh();
            } else if ("update_data".equals(intent.getAction())) {
                refresh();
            }
        }
    };

}
