/*
 * Shows device videos in a RecyclerView in one of two layouts, chosen by layoutMode at
 * construction. Mode 1 uses the full item layout, with separate fields for resolution, size and
 * time; any other value uses the small layout, which puts size and resolution on one line.
 * Thumbnails are loaded from the video file through Glide. Some positions get the matching ad
 * layout and are filled from the shared native ad list. setVideos swaps in a copied list and
 * redraws, and taps go to a VideoClickListener as adapter positions.
 */
package syrivel.project.com.audioconvert.view.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.core.MoreAppsHelper;
import com.dallavan.core.NativeAdManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.model.VideoEntity;
import syrivel.project.com.audioconvert.utils.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_AD = 1;

    private final Context context;
    private List<VideoEntity> videos;
    private final VideoClickListener listener;
    private final RequestOptions imageOptions;
    /**
     * The value 1 picks the full layouts and any other value picks the small ones; this holds for
     * both inflating and binding.
     */
    private final int layoutMode;

    private final List<NativeAd> nativeAds;

    public VideoAdapter(Context context, List<VideoEntity> videos, VideoClickListener listener, int layoutMode) {
        this.context = context;
        this.videos = videos;
        this.listener = listener;
        this.layoutMode = layoutMode;
        this.nativeAds = NativeAdManager.getInstance().getNativeAds();
        // Shows a music-note placeholder while loading, and decodes each image at 240 by 160
        // pixels, cropped to fill.
        imageOptions = new RequestOptions()
                .placeholder(R.drawable.ic_music_note)
                .override(240, 160).centerCrop();
    }

    private void populateNativeAd(NativeAd nativeAd, NativeAdView adView) {
        MoreAppsHelper.populateNativeAdView(nativeAd, adView, false);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        // Skipped when no ads are loaded, so the modulo never divides by zero; with 4 ads,
        // position 8 uses index 0.
        if (getItemViewType(position) == TYPE_AD && !nativeAds.isEmpty()) {
            NativeAd nativeAd = nativeAds.get(position % nativeAds.size());
            populateNativeAd(nativeAd, ((VideoAdViewHolder) holder).adView);
        }

        // Ad rows also bind the video at this position into their text and image views.
        VideoEntity video = videos.get(position);
        holder.titleText.setText(new File(video.getPath()).getName());
        Glide.with(context)
                .load(Uri.fromFile(new File(video.getPath())))
                .apply(imageOptions)
                .into(holder.thumbnail);

        // In mode 1, durationText gets the file size and timeText gets the duration. File.length
        // gives 0 for a missing file, and parseLong throws on a null or non-numeric duration
        // string.
        if (layoutMode == 1) {
            holder.resolutionText.setText(video.getResolution());
            holder.durationText.setText(MediaUtils.formatFileSize(new File(video.getPath()).length()));
            holder.timeText.setText(MediaUtils.formatDuration(Long.parseLong(video.getDuration())));
        } else {
            // A null resolution becomes empty text, so the line shows the formatted size, four
            // spaces, then the resolution or nothing.
            String resolution = video.getResolution();
            if (resolution == null) resolution = "";
            holder.artistText.setText(MediaUtils.formatFileSize(new File(video.getPath()).length()) + "    " + resolution);
            holder.durationText.setText(MediaUtils.formatDuration(Long.parseLong(video.getDuration())));
        }
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The mode and the view type together pick one of four layouts; ad types get a
        // VideoAdViewHolder in either mode.
        if (layoutMode == 1) {
            if (viewType == TYPE_AD) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_video_ad, parent, false);
                return new VideoAdViewHolder(view);
            }

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_video, parent, false);
            return new VideoViewHolder(view);
        }

        if (viewType == TYPE_AD) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_video_small_ad, parent, false);
            return new VideoAdViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_video_small, parent, false);
        return new VideoViewHolder(view);
    }

    /**
     * Copies the list, so the caller's later edits do not show until the next call; a null list
     * throws.
     */
    public void setVideos(List<VideoEntity> videoList) {
        this.videos = new ArrayList<>();
        videos.addAll(videoList);

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    // Every seventh row, starting at position 1, is a native ad row
    @Override
    public int getItemViewType(int position) {
        // With 10 videos, positions 1 and 8 get the ad layout.
        return position % 7 == 1 ? TYPE_AD : TYPE_ITEM;
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleText;
        private final TextView durationText;
        private final ImageView thumbnail;
        private final TextView artistText;
        private final TextView resolutionText;
        private final TextView timeText;

        /**
         * findViewById returns null for any id a layout lacks, and each binding branch reads only
         * its own subset of these fields.
         */
        public VideoViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.name_song);
            durationText = itemView.findViewById(R.id.duration);
            thumbnail = itemView.findViewById(R.id.thumpnail_video);
            artistText = itemView.findViewById(R.id.name_artist);
            resolutionText = itemView.findViewById(R.id.tv_resolution);
            timeText = itemView.findViewById(R.id.tv_time);

            itemView.setOnClickListener(this::onItemClicked);
        }

        private void onItemClicked(View view) {
            // The position can be NO_POSITION (-1) for a row being removed; ad rows report their
            // position too.
            listener.onItemClick(getAdapterPosition());
        }
    }

    /**
     * Adds the native ad view to the video holder's lookups and click wiring.
     */
    class VideoAdViewHolder extends VideoViewHolder {
        NativeAdView adView;

        VideoAdViewHolder(@NonNull View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.ad_view);
        }
    }

    /**
     * Positions count ad rows as well as videos.
     */
    public interface VideoClickListener {
        void onItemClick(int position);

        void onMoreClick(int position);
    }
}
