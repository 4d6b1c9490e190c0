/*
 * Feeds a RecyclerView with either device audio entries or saved conversions, chosen once by the
 * showSaved flag given at construction. In list mode each row shows the file name, the artist, a
 * mm:ss duration and album art loaded through Glide. In saved mode a row shows a name and a
 * formatted duration, and the art and duration views are hidden. getItemViewType gives some
 * positions the ad layout in both modes, but ads from the shared native ad list are filled in only
 * in list mode. setData swaps in a copied list and redraws, and clicks go to an AudioClickListener
 * as adapter positions.
 */
package syrivel.project.com.audioconvert.view.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.core.MoreAppsHelper;
import com.dallavan.core.NativeAdManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.model.AudioEntity;
import syrivel.project.com.audioconvert.model.AudioSave;
import syrivel.project.com.audioconvert.utils.MediaUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.AudioViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_AD = 1;

    private final Context context;
    /**
     * The pattern shows only minutes and seconds, so for a duration of an hour or more the hour
     * part is dropped: 3,725,000 ms renders as 02:05.
     */
    private final SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss", Locale.US);
    /**
     * Holds the row bound last, not the row clicked.
     */
    private AudioEntity currentAudio;
    /**
     * Device audio read when showSaved is false; setData replaces it with a new list rather than
     * changing it in place.
     */
    private List<AudioEntity> audios;
    /**
     * Saved entries read when showSaved is true; this stays null until setData is called with a
     * null audio list, yet getItemCount reads it in that mode.
     */
    private List<AudioSave> audioSaves;
    private final AudioClickListener listener;
    private final RequestOptions imageOptions;
    /**
     * Fixed for the adapter's life; it decides which list every count and bind reads from.
     */
    private final boolean showSaved;
    /**
     * Fetched once from the shared ad manager; ad rows reuse its ads in turn.
     */
    private final List<NativeAd> nativeAds;


    public AudioAdapter(Context context, List<AudioEntity> audios, AudioClickListener listener, boolean showSaved) {
        this.context = context;
        this.audios = audios;
        this.listener = listener;
        this.showSaved = showSaved;
        // A duration, not a time of day: read in UTC, or zones such as +05:30 shift the minutes.
        durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        nativeAds = NativeAdManager.getInstance().getNativeAds();
        // Glide decodes each image at 240 by 240 pixels and crops it to fill, so each thumbnail
        // has a fixed small size.
        imageOptions = new RequestOptions().override(240, 240).centerCrop();
    }

    /**
     * Appends the album id as the last path segment of the album-art content URI, so id 42 ends in
     * /albumart/42.
     */
    private Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(
                Uri.parse("content://media/external/audio/albumart"),
                albumId
        );
    }

    private void populateNativeAd(NativeAd nativeAd,
                                  NativeAdView adView) {

        MoreAppsHelper.populateNativeAdView(nativeAd, adView, false);
    }

    @Override
    public void onBindViewHolder(@NonNull AudioViewHolder holder, int position) {

        if (!showSaved) {
            // An empty ad list leaves the ad row unfilled, so the modulo below never divides by
            // zero. The ad is picked by position modulo the ad count: with 3 ads, position 8 takes
            // index 8 % 3 = 2.
            if (getItemViewType(position) == TYPE_AD && !nativeAds.isEmpty()) {
                NativeAd nativeAd = nativeAds.get(position % nativeAds.size());
                populateNativeAd(nativeAd, ((AdViewHolder) holder).adView);
            }
            // Ad rows also reach this point, so they read audios at the same position and set
            // their holder's text and image views.
            currentAudio = audios.get(position);
            int durationMs;

            // The duration is a string of milliseconds, and parseInt throws NumberFormatException
            // on non-numeric text. DateFormat.format accepts the Integer as milliseconds, so
            // 125000 gives 02:05.
            if (currentAudio.getDuration() != null) {
                durationMs = Integer.parseInt(currentAudio.getDuration());
                holder.durationText.setText(durationFormat.format(durationMs));
            } else
                holder.durationText.setText("00:00");
            // The title is the last part of the file path, not a metadata title.
            holder.songName.setText(new File(currentAudio.getPath()).getName());
            holder.artistName.setText(currentAudio.getArtist());
            // The more button is hidden for every row in list mode; saved-mode binding never
            // changes its visibility.
            holder.moreButton.setVisibility(View.GONE);
            Glide.with(context)
                    .load(getAlbumArtUri(currentAudio.getAlbumId()))
                    .apply(imageOptions)
                    .into(holder.albumArt);
        } else {
            // Saved mode never fills ad rows, though getItemViewType still gives them the ad
            // layout; the name and duration come from audioSaves at the same position.
            AudioSave audioSave = audioSaves.get(position);
            holder.songName.setText(audioSave.getName());
            holder.artistName.setText(MediaUtils.formatDuration(audioSave.getDuration()));
            // The art and duration views are hidden here and never shown again; this is consistent
            // because showSaved never changes, so recycled holders always come from the same mode.
            holder.albumArt.setVisibility(View.GONE);
            holder.albumArt.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.durationText.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public AudioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type comes from getItemViewType, so ad layouts are inflated in both modes.
        if (viewType == TYPE_AD) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_audio_ad, parent, false);
            return new AdViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_audio, parent, false);
        return new AudioViewHolder(view);
    }

    /**
     * Each call replaces exactly one list. A non-null audio list wins and audioSaves is left
     * alone; otherwise audioSaves is rebuilt from the second argument, which must then be
     * non-null. Because the list is copied, later edits to the caller's list do not reach the
     * adapter until the next call.
     */
    public void setData(List<AudioEntity> audioEntities, List<AudioSave> audioSaves) {
        if (audioEntities != null) {
            this.audios = new ArrayList<>();
            audios.addAll(audioEntities);
        } else {
            this.audioSaves = new ArrayList<>();
            this.audioSaves.addAll(audioSaves);
        }

        // Redraws every row, since no comparison of old and new items is made.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The count follows the mode, so in saved mode audioSaves must be set through setData
        // first, or this throws.
        if (!showSaved)
            return audios.size();
        return audioSaves.size();
    }

    // Every seventh row, starting at position 1, is a native ad row
    @Override
    public int getItemViewType(int position) {
        // With 20 rows (positions 0 to 19), positions 1, 8 and 15 are ads, which makes 3 ad rows.
        return position % 7 == 1 ? TYPE_AD : TYPE_ITEM;
    }

    /**
     * Used for both item rows and ad rows. Each holder looks up its views once and binds its click
     * handlers here; the handlers read the adapter's current lists when a click happens.
     */
    public class AudioViewHolder extends RecyclerView.ViewHolder {
        private final TextView songName;
        private final TextView artistName;
        private final TextView durationText;
        private final ImageView albumArt;
        private final ImageView moreButton;
        private final ImageView defaultIcon;

        public AudioViewHolder(View itemView) {
            super(itemView);
            songName = itemView.findViewById(R.id.name_song);
            artistName = itemView.findViewById(R.id.name_artist);
            durationText = itemView.findViewById(R.id.duration);
            albumArt = itemView.findViewById(R.id.image_audio);
            moreButton = itemView.findViewById(R.id.iv_more);
            defaultIcon = itemView.findViewById(R.id.iv_default);

            itemView.setOnClickListener(this::onItemClicked);
            itemView.setOnLongClickListener(this::onItemLongClicked);
            moreButton.setOnClickListener(this::onMoreClicked);
        }

        /**
         * In list mode, a row with no duration shows a toast instead of reaching the listener;
         * that row showed 00:00 when it was bound.
         */
        private void onItemClicked(View view) {
            if (!showSaved) {
                // Checks the row tapped before deciding whether the file can be opened; a row no
                // longer in place is handed on, and the listener ignores its -1.
                if (getAdapterPosition() == RecyclerView.NO_POSITION || audios.get(getAdapterPosition()).getDuration() != null)
                    listener.onAudioClick(getAdapterPosition());
                else
                    Toast.makeText(context, context.getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
            } else {
                // Saved rows go to the listener without the duration check.
                listener.onAudioClick(getAdapterPosition());
            }
        }

        /**
         * The position can be NO_POSITION (-1) for a row that is being removed.
         */
        private void onMoreClicked(View view) {
            listener.onAudioMoreClick(getAdapterPosition());
        }

        /**
         * Returning false reports the long press as not handled.
         */
        private boolean onItemLongClicked(View view) {
            return false;
        }
    }

    /**
     * Keeps the audio holder's lookups and click wiring and adds the native ad view.
     */
    class AdViewHolder extends AudioViewHolder {
        NativeAdView adView;

        AdViewHolder(@NonNull View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.ad_view);
        }
    }

    /**
     * Positions passed are adapter positions, and they count ad rows as well as items.
     */
    public interface AudioClickListener {
        void onAudioClick(int position);

        void onAudioMoreClick(int position);

        void onItemPlay(int position);
    }
}
