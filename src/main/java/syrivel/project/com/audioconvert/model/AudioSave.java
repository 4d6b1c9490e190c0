/*
 * Mutable record that starts empty, is filled through setters, and is passed between screens as a
 * Parcelable. The Parcel reads mirror the writes field for field. checked is not written, so a
 * rebuilt item always starts unchecked. Some getters have names that differ from their fields:
 * getName returns title and getDate returns dateTime.
 */
package syrivel.project.com.audioconvert.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One converted file as recorded by DatabaseHelper. Duration and dateTime are in milliseconds;
 * documentTree is the SAF tree URI the file was saved through, empty when saved as a plain file.
 * The checked flag is list selection state and does not travel in the parcel.
 */
public class AudioSave implements Parcelable {
    private int id;
    private String title;
    private String path;
    private long duration;
    private String size;
    private String documentTree;
    /**
     * Has a setter but no getter, so it is read back only through the parcel.
     */
    private String uriAdded;
    private long dateTime;
    /**
     * Stays false in a rebuilt item because the Parcel constructor never sets it.
     */
    private boolean checked = false;

    public AudioSave() {
    }

    /**
     * Order: int id, title, path, long duration, size, documentTree, uriAdded, long dateTime. This
     * must match writeToParcel exactly, or every later field reads the wrong bytes.
     */
    protected AudioSave(Parcel in) {
        id = in.readInt();
        title = in.readString();
        path = in.readString();
        duration = in.readLong();
        size = in.readString();
        documentTree = in.readString();
        uriAdded = in.readString();
        dateTime = in.readLong();
    }

    /**
     * The factory that Parcelable requires; newArray serves typed arrays of this class.
     */
    public static final Creator<AudioSave> CREATOR = new Creator<AudioSave>() {
        @Override
        public AudioSave createFromParcel(Parcel in) {
            return new AudioSave(in);
        }

        @Override
        public AudioSave[] newArray(int size) {
            return new AudioSave[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDocumentTree() {
        return documentTree;
    }

    public void setDocumentTree(String documentTree) {
        this.documentTree = documentTree;
    }

    public void setUriAdded(String uriAdded) {
        this.uriAdded = uriAdded;
    }

    public long getDate() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a field means writing it here and reading it at the same position in the Parcel
        // constructor.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(path);
        dest.writeLong(duration);
        dest.writeString(size);
        dest.writeString(documentTree);
        dest.writeString(uriAdded);
        dest.writeLong(dateTime);
    }
}
