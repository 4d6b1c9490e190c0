/*
 * Lists saved conversions in a RecyclerView, with a multi-select mode controlled by the owning
 * HistoryFragment. Binding reads the fragment's public isSelectionMode and isAllSelected fields,
 * and the row handlers write them. Every check change is reported back through
 * fragment.onItemChecked. Each AudioSave keeps its own checked flag, and the checkbox is redrawn
 * from that flag. Some positions get the ad layout and are filled from the shared native ad list;
 * ordinary taps outside selection mode and taps on the more button go to a SaveClickListener.
 */
package syrivel.project.com.audioconvert.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.core.MoreAppsHelper;
import com.dallavan.core.NativeAdManager;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.model.AudioSave;
import syrivel.project.com.audioconvert.utils.AppLog;
import syrivel.project.com.audioconvert.utils.MediaUtils;
import syrivel.project.com.audioconvert.view.fragment.HistoryFragment;

import java.util.ArrayList;
import java.util.List;

public class AudioSaveAdapter extends RecyclerView.Adapter<AudioSaveAdapter.SaveViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_AD = 1;

    /**
     * setSaves replaces this with a copy; the checked flags are stored on its elements.
     */
    private List<AudioSave> saves;
    private final SaveClickListener listener;
    /**
     * Its selection fields are shared, changeable state: binding and the click handlers both read
     * and write them.
     */
    private final HistoryFragment fragment;
    private final List<NativeAd> nativeAds;


    public AudioSaveAdapter(HistoryFragment fragment,
                            List<AudioSave> saves,
                            SaveClickListener listener) {
        this.fragment = fragment;
        this.saves = saves;
        this.listener = listener;
        nativeAds = NativeAdManager.getInstance().getNativeAds();
    }

    private void populateNativeAd(NativeAd nativeAd,
                                  NativeAdView adView) {
        MoreAppsHelper.populateNativeAdView(nativeAd, adView, false);
    }

    @Override
    public void onBindViewHolder(@NonNull SaveViewHolder holder, int position) {
        // Skipped when no ads are loaded, so the modulo never divides by zero; with 2 ads,
        // position 15 picks index 1.
        if (getItemViewType(position) == TYPE_AD && !nativeAds.isEmpty()) {
            NativeAd nativeAd = nativeAds.get(position % nativeAds.size());
            populateNativeAd(nativeAd, ((SaveAdViewHolder) holder).adView);
        }

        // Ad rows also bind the save at the same position.
        AudioSave save = saves.get(position);
        holder.songName.setText(save.getName());
        holder.artistName.setText(MediaUtils.formatDuration(save.getDuration()));
        holder.durationText.setVisibility(View.GONE);
        // If binding changes the checkbox state, CompoundButton fires onCheckedChanged, so in
        // selection mode a bind can write back to the save and notify the fragment.
        holder.checkBox.setChecked(saves.get(holder.getAdapterPosition()).isChecked());
        if (fragment.isSelectionMode) {
            AppLog.log("xxxx onChecked: " + holder.getAdapterPosition() + "___" + saves.get(holder.getAdapterPosition()).isChecked());
            // Sets the same stored flag again, so the box matches the save whether or not all rows
            // are selected.
            if (fragment.isAllSelected)
                holder.checkBox.setChecked(saves.get(holder.getAdapterPosition()).isChecked());
            // Selection mode swaps the more button for the checkbox, and normal mode does the
            // reverse, which resets recycled holders.
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.moreButton.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.moreButton.setVisibility(View.VISIBLE);
        }
    }
    @NonNull
    @Override
    public SaveViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_AD) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_audio_ad, parent, false);
            return new SaveAdViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_audio, parent, false);
        return new SaveViewHolder(view);
    }

    /**
     * Copies the list, so later edits to the caller's list are not seen until the next call; a
     * null list throws. Redraws every row.
     */
    public void setSaves(List<AudioSave> saveList ) {
        this.saves = new ArrayList<>();
        saves.addAll(saveList);

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return saves.size();
    }

    // Every seventh row, starting at position 1, is a native ad row
    @Override
    public int getItemViewType(int position) {
        return position % 7 == 1 ? TYPE_AD : TYPE_ITEM;
    }

    public class SaveViewHolder extends RecyclerView.ViewHolder {
        private final TextView songName;
        private final TextView artistName;
        private final TextView durationText;
        private final ImageView moreButton;
        private final CheckBox checkBox;

        public SaveViewHolder(View itemView) {
            super(itemView);
            songName = itemView.findViewById(R.id.name_song);
            artistName = itemView.findViewById(R.id.name_artist);
            durationText = itemView.findViewById(R.id.duration);
            moreButton = itemView.findViewById(R.id.iv_more);
            checkBox = itemView.findViewById(me.zhanghai.android.materialprogressbar.R.id.checkbox);

            checkBox.setOnCheckedChangeListener(this::onCheckedChanged);
            itemView.setOnClickListener(this::onItemClicked);
            moreButton.setOnClickListener(this::onMoreClicked);
        }

        /**
         * Acts only in selection mode. Checking marks the item and scans every save, and sets
         * isAllSelected only if all are checked: with 3 saves of which 2 are checked, checking the
         * third sets it true. Unchecking always clears it.
         */
        private void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (fragment.isSelectionMode) {
                if (isChecked) {
                    saves.get(getAdapterPosition()).setChecked(true);
                    boolean isAll = true;
                    for (AudioSave save : saves) {
                        if (!save.isChecked())
                            isAll = false;
                    }
                    if (isAll)
                        fragment.isAllSelected = true;
                } else {
                    fragment.isAllSelected = false;
                    saves.get(getAdapterPosition()).setChecked(false);
                }

                // Reports the checkbox and position to the fragment for both checking and
                // unchecking.
                fragment.onItemChecked(checkBox, getAdapterPosition());
            }
        }

        /**
         * In selection mode a tap toggles the stored flag and copies it to the checkbox. That
         * setChecked fires onCheckedChanged, which runs the scan again and notifies the fragment
         * before the call below.
         */
        private void onItemClicked(View view) {
            if (fragment.isSelectionMode) {
                AudioSave save = saves.get(getAdapterPosition());
                fragment.isAllSelected = false;
                if (save.isChecked()) {
                    save.setChecked(false);
                    checkBox.setChecked(save.isChecked());
                } else {
                    save.setChecked(true);
                    checkBox.setChecked(save.isChecked());
                }

                fragment.onItemChecked(checkBox, getAdapterPosition());
            } else {
                // Outside selection mode the tap goes to the listener with the adapter position.
                listener.onItemClick(getAdapterPosition());
            }
            // Runs in both modes and after onCheckedChanged, so it clears any true value that scan
            // set.
            fragment.isAllSelected = false;
        }

        private void onMoreClicked(View view) {
            listener.onMoreClick(getAdapterPosition());
        }
    }

    /**
     * Adds the native ad view to the shared holder's lookups and click wiring.
     */
    class SaveAdViewHolder extends SaveViewHolder {
        NativeAdView adView;

        SaveAdViewHolder(@NonNull View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.ad_view);
        }
    }

    public interface SaveClickListener {
        void onItemClick(int position);

        void onMoreClick(int position);
    }
}
