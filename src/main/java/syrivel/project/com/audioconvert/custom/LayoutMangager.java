package syrivel.project.com.audioconvert.custom;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The vertical LinearLayoutManager the media lists use.
 */
public class LayoutMangager extends LinearLayoutManager {

    public LayoutMangager(Context context) {
        // Keeps LinearLayoutManager's defaults: vertical and not reversed.
        super(context);
    }
}
