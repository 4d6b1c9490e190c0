/*
 * Lets code under test read metadata from real files. setDataSource remembers the path, and the
 * duration and frame methods probe it with ffprobe through MediaHost. They fall back to the stock
 * shadow when no path is set or ffprobe gives nothing.
 */
package syrivel.project.com.audioconvert.host;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.Map;

/**
 * MediaMetadataRetriever for any file path: the duration from ffprobe, and frames as blank bitmaps
 * of the video's size. Listed in robolectric.properties.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowRetriever extends ShadowMediaMetadataRetriever {
    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        this.path = path;
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected String extractMetadata(int key) {
        // Only the duration key is answered here, and only when ffprobe read the file; -1 sends
        // every other key and failure to the stock shadow.
        long ms = key == MediaMetadataRetriever.METADATA_KEY_DURATION && path != null ? MediaHost.duration(path) : -1;
        return ms >= 0 ? String.valueOf(ms) : super.extractMetadata(key);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Map<String, String> p = path == null ? Map.of() : MediaHost.probe(path);
        if (!p.containsKey("width")) return super.getFrameAtTime(timeUs, option);
        // A blank bitmap of the first video stream's probed width and height.
        return Bitmap.createBitmap(Integer.parseInt(p.get("width")), Integer.parseInt(p.get("height")), Bitmap.Config.ARGB_8888);
    }
}
