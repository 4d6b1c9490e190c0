/*
 * Shows the device's videos in a list and, when one is tapped, inspects it before opening a
 * ConvertFragment for it. LoadVideosTask queries the videos in the background and then refills
 * videoList, which the adapter shares, on the main thread. A tap passes the chosen entity to
 * ConvertService. Its text result comes back to onVideoProbed, which reads codecs, resolution,
 * rates and channels from it with regular expressions. From these it builds a two-line summary and
 * the format flags placed in the ConvertFragment arguments.
 */
package syrivel.project.com.audioconvert.view.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.core.adv2.AdManager;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.custom.LayoutMangager;
import syrivel.project.com.audioconvert.model.VideoEntity;
import syrivel.project.com.audioconvert.service.ConvertService;
import syrivel.project.com.audioconvert.utils.AppLog;
import syrivel.project.com.audioconvert.utils.MediaUtils;
import syrivel.project.com.audioconvert.utils.RegexUtils;
import syrivel.project.com.audioconvert.view.adapter.VideoAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoFragment extends BaseFragment implements VideoAdapter.VideoClickListener {
    /**
     * Passed both as the probe type and under the "audio" argument key, marking the video source.
     */
    private static final int VIDEO_SOURCE = 2;
    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled in place
     * rather than reassigned.
     */
    private final List<VideoEntity> videoList = new ArrayList<>();
    private VideoAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyView;

    @Override
    public void onItemClick(int position) {
        // isAdded guards the later requireContext and getString calls once the fragment is
        // detached.
        if (position == RecyclerView.NO_POSITION || !isAdded()) return;
        VideoEntity video = videoList.get(position);
        AppLog.log("xxx      " + video.getPath());
        // The duration is set on the entity before probing so the entity later put in the
        // arguments carries it.
        video.setDuration(String.valueOf(MediaUtils.getMediaDuration(video.getPath())));
        // Only "-i <path>" is passed with no output, so the service returns probe output, and
        // onVideoProbed parses its stream lines.
        probeVideo(new String[]{"-i", video.getPath()}, VIDEO_SOURCE, video);
    }

    @Override
    public void onMoreClick(int position) {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void initViews() {
        emptyView = (TextView) findView(R.id.tv_no_file);
        progressBar = (ProgressBar) findView(R.id.progress_bar);
        // The progress bar and empty view are looked up before loadVideoFiles runs, because the
        // task's onPreExecute and onPostExecute use them.
        RecyclerView recycleView = (RecyclerView) findView(R.id.recycle_view);
        recycleView.setHasFixedSize(true);
        recycleView.setLayoutManager(new LayoutMangager(getContext()));
        adapter = new VideoAdapter(requireContext(), videoList, this, 1);
        recycleView.setAdapter(adapter);
        loadVideoFiles();
    }

    private void probeVideo(final String[] cmds, final int type, final VideoEntity entity) {
        // The type argument is not forwarded; only the entity and the service's exit code and text
        // reach onVideoProbed.
        ConvertService.execute((exitCode, extraInfo) -> onVideoProbed(entity, exitCode, extraInfo), cmds);
    }

    private void loadVideoFiles() {
        new LoadVideosTask().execute();
    }

    /**
     * Tìm kiếm chuỗi khớp với mẫu (": Video: h263 ") trong chuỗi đầu vào extraInfo
     * bằng cách sử dụng các biểu thức chính quy.
     * - Dùng để kiểm tra xem video có sử dụng codec H.263 hay không.
     *
     * @param string Chuỗi đầu vào cần tìm kiếm.
     * @return Chuỗi khớp với mẫu (": Video: h263 ") nếu tìm thấy, nếu không, trả về chuỗi rỗng.
     */
    public static String matchH263Video(String string) {
        Matcher matcher = Pattern.compile(": Video: h263 ")
                .matcher(string);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return "";
    }

    /**
     * Returns the whole match, including the prefix, e.g. "Audio: aac " for a matching line, or ""
     * when no audio stream text matches.
     */
    public static String matchAudioCodec(String string) {
        Matcher matcher = Pattern.compile("Audio: ([\\w]+) ")
                .matcher(string);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return "";
    }

    /**
     * Matches only when the video is the first stream and its codec is followed by a comma, e.g.
     * "Stream #0:0: Video: vp9,"; a video at another stream index yields "".
     */
    public static String matchVideoCodec(String string) {
        Matcher matcher = Pattern.compile("Stream #0:0: Video: ([\\w]+),")
                .matcher(string);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return "";
    }

    private void onVideoProbed(VideoEntity entity, int exitCode, String extraInfo) {
        // Processing continues only for exit codes other than 0 and 255.
        if (exitCode == 0 || exitCode == 255)
            return;
        // The callback can arrive after the fragment is detached, and requireContext and getString
        // below would then fail.
        if (!isAdded()) {
            return;
        }

        boolean isSilentVideo = MediaUtils.extractAudioInfo(extraInfo).isEmpty();
        boolean isM4aAudio = matchAudioCodec(extraInfo).toLowerCase().contains("aac");
        boolean isVp9Stream = matchVideoCodec(extraInfo).contains("vp9");
        boolean is3gpFormat = matchH263Video(extraInfo).contains("h263");
        AppLog.log("xxx issilent video: " + isSilentVideo + "___" + extraInfo);

        // A file with no audio information is rejected before any codec parsing, since there is
        // nothing to extract.
        if (isSilentVideo) {
            Toast.makeText(requireContext(), getString(R.string.not_support), Toast.LENGTH_SHORT).show();
            return;
        }

        String codecVideo = RegexUtils.findFirstMatch(extraInfo, "Video: ([\\w]+)");
        String resolution = RegexUtils.findFirstMatch(extraInfo, ", ([\\d]+)x([\\d]+)");
        String bitrateVideo = RegexUtils.findSecondMatch(extraInfo, "([\\w]+) kb/s");

        String FPS = RegexUtils.findFirstMatch(extraInfo, "kb/s, ([\\d]+) fps");
        String codecAudio = RegexUtils.findFirstMatch(extraInfo, "Audio: ([\\w]+)");
        String audioHz = RegexUtils.findFirstMatch(extraInfo, " ([\\d]+) Hz");
        String bitrateAudio = RegexUtils.findLastMatch(extraInfo, ", ([\\w]+) kb/s");
        String stereo = RegexUtils.findFirstMatch(extraInfo, "Hz, ([\\w]+),");

        AppLog.log("xxx codecVideo= " + codecVideo
                + "  bit=" + bitrateVideo
                + " resolution=" + resolution.replace(", ", "")
                + " fps=" + FPS.replace("kb/s,", ""));

        AppLog.log("xxx codecAudio= " + codecAudio
                + "  bit=" + bitrateAudio.replace(",", "")
                + " " + audioHz
                + " stereo=" + stereo.replace(",", "").replace("Hz", ""));

        // Without a video codec there is nothing to summarise, so no ConvertFragment is opened.
        if (TextUtils.isEmpty(codecVideo)) {
            Toast.makeText(requireContext(), getString(R.string.cannot_convert_this_file), Toast.LENGTH_SHORT).show();
            return;
        }

        // Optional parts are added only when found. If resolution is empty, the whole remainder,
        // including the newline and every audio part, is dropped, leaving only the codec. For
        // example, helper results "h264", "1280x720" and "aac", with the other values empty, give
        // "h264, 1280x720" on the first line and "aac" on the second.
        String info = codecVideo
                + (TextUtils.isEmpty(resolution)
                ? ""
                : (", "
                + resolution.replace(", ", "")
                + (TextUtils.isEmpty(bitrateVideo) ? "" : ", " + bitrateVideo)
                + (TextUtils.isEmpty(FPS) ? "" : ", " + FPS.replace("kb/s,", ""))
                + "\n"
                + codecAudio
                + (TextUtils.isEmpty(audioHz) ? "" : ", " + audioHz)
                + (TextUtils.isEmpty(stereo) ? "" : ", " + stereo.replace(",", "").replace("Hz", ""))
                + (TextUtils.isEmpty(bitrateAudio) ? "" : ", " + bitrateAudio.replace(",", ""))));

        ConvertFragment mp3ConvertFragment = new ConvertFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("audio", VIDEO_SOURCE);
        bundle.putString("extra_info", info);
        // The AAC audio check from matchAudioCodec is stored under the mp4 key.
        bundle.putBoolean("extra_mp4_video", isM4aAudio);
        bundle.putBoolean("extra_3gp_video", is3gpFormat);
        bundle.putBoolean("extra_vp9_stream", isVp9Stream);
        bundle.putParcelable("video_enity", entity);
        mp3ConvertFragment.setArguments(bundle);
        addFragment(mp3ConvertFragment);
        // The interstitial is requested after the fragment transaction is queued, using the
        // hosting activity.
        AdManager.getInstance().showInterstitialAd(getActivity());
    }


    private class LoadVideosTask extends AsyncTask<Void, Void, Void> {
        private List<VideoEntity> videos;

        @Override
        protected Void doInBackground(Void... voids) {
            // This runs off the main thread, while the adapter reads the list, so it only queries.
            if (isAdded()) {
                // If the fragment is detached, videos stays null and the existing list is kept.
                videos = MediaUtils.queryVideoFiles(requireContext());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The list is refilled from scratch so a reload never leaves duplicates.
            if (videos != null) {
                videoList.clear();
                videoList.addAll(videos);
            }
            // The progress bar is hidden and the empty view is updated even when no query ran, so
            // a detached load still clears the spinner.
            progressBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            // The empty view follows the list contents after the refill, so zero results show the
            // "no file" text.
            emptyView.setVisibility(videoList.size() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
