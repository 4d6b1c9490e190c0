/*
 * Carries one video item between screens as a Parcelable. All fields except duration are final and
 * set by a constructor. id and fileSize have no getters, so other code gets them only by going
 * through the parcel.
 */
package syrivel.project.com.audioconvert.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video file from MediaStore. Duration is a decimal string of milliseconds and fileSize is in
 * bytes.
 */
public class VideoEntity implements Parcelable {
    private final String id;
    private final String title;
    private final String artist;
    private final String album;
    /**
     * The one non-final field; setDuration replaces it after construction.
     */
    private String duration;
    private final String path;
    private final String resolution;
    private final long fileSize;

    public VideoEntity(String id, String title, String artist, String album, String duration,
                       String path, String resolution, long fileSize) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.path = path;
        this.resolution = resolution;
        this.fileSize = fileSize;
    }

    /**
     * Reads mirror writeToParcel: seven strings, with the long fileSize last. Reordering either
     * side makes every later field take the wrong value.
     */
    protected VideoEntity(Parcel in) {
        id = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        duration = in.readString();
        path = in.readString();
        resolution = in.readString();
        fileSize = in.readLong();
    }

    /**
     * The factory Parcel uses to rebuild instances; Parcelable requires it as this public static
     * field.
     */
    public static final Creator<VideoEntity> CREATOR = new Creator<VideoEntity>() {
        @Override
        public VideoEntity createFromParcel(Parcel in) {
            return new VideoEntity(in);
        }

        @Override
        public VideoEntity[] newArray(int size) {
            return new VideoEntity[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * The change is made on this object itself, so every holder of the same reference sees the new
     * duration.
     */
    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public String getResolution() {
        return resolution;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any new field needs a read at the same position in the Parcel constructor.
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(duration);
        dest.writeString(path);
        dest.writeString(resolution);
        dest.writeLong(fileSize);
    }
}
