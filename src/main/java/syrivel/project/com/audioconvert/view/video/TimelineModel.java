/*
 * Holds the data for a timeline list: an optional header item and an ordered, changeable list of
 * thumbnail items. Both item types extend a base class with a public position field. Callers fill
 * and edit the list through getThumbnails(), which returns the live list. getThumbnailArray()
 * copies the list's current contents into a new array.
 */
package syrivel.project.com.audioconvert.view.video;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class TimelineModel {

    private TimelineHeader header;
    /**
     * Starts empty and is never replaced, so getThumbnails keeps returning this same list; items
     * stay in the order callers add them.
     */
    private List<Thumbnail> thumbnails = new ArrayList<>();

    public TimelineHeader getHeader() {
        return header;
    }

    public Thumbnail[] getThumbnailArray() {
        return thumbnails.toArray(new Thumbnail[0]);
    }

    /**
     * Returns the live list, not a copy: adding or removing through it changes the model, unlike
     * getThumbnailArray.
     */
    public List<Thumbnail> getThumbnails() {
        return thumbnails;
    }

    public void setHeader(TimelineHeader header) {
        this.header = header;
    }

    public static class TimelineHeader extends BaseItem {
        private String name;

        public TimelineHeader(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static class Thumbnail extends BaseItem{
        private boolean selected = false;

        private int index;

        private long timeUs;

        public String caption;

        private String path;

        private String title;

        private Bitmap image;

        private int size;

        public float scale;

        /**
         * selected starts false, and caption and scale keep their default values until set
         * directly; size can only be set here because it has no setter.
         */
        public Thumbnail(int index, long timeUs, String path, Bitmap image, String title, int size) {
            this.index = index;
            this.timeUs = timeUs;
            this.path = path;
            this.image = image;
            this.title = title;
            this.size = size;
        }

        public long getTimeUs() {
            return timeUs;
        }

        public int getIndex() {
            return index;
        }

        public int getSize() {
            return size;
        }

        public String getPath() {
            return path;
        }

        public String getTitle() {
            return title;
        }

        public Bitmap getImage() {
            return image;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setTimeUs(long timeUs) {
            this.timeUs = timeUs;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setImage(Bitmap image) {
            this.image = image;
        }
    }

    /**
     * position is a plain public field with no range check; the code that sets it decides what it
     * holds.
     */
    public static abstract class BaseItem {
        public int position;

    }
}
