/*
 * Carries one audio item between screens as a Parcelable. Every field is set once by a
 * constructor, except duration, which setDuration may replace. id and dateModified have no
 * getters, so other code gets them only by going through the parcel.
 */
package syrivel.project.com.audioconvert.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One audio file from MediaStore. Duration is a decimal string of milliseconds and thumbnail is
 * the album-art content URI as a string.
 */
public class AudioEntity implements Parcelable {
    private final String id;
    private final String title;
    private final String artist;
    private final String album;
    /**
     * This is the only non-final field, because setDuration can replace it after construction.
     */
    private String duration;
    private final String path;
    private final long albumId;
    private final String thumbnail;
    private final String dateModified;

    public AudioEntity(String id, String title, String artist, String album, String duration,
                       String path, long albumId, String thumbnail, String dateModified) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.path = path;
        this.albumId = albumId;
        this.thumbnail = thumbnail;
        this.dateModified = dateModified;
    }

    /**
     * Reads in exactly the order writeToParcel writes: title, artist and album after id, then
     * duration, path, the long albumId, thumbnail and dateModified. Moving a single read or write
     * shifts every field after it.
     */
    protected AudioEntity(Parcel in) {
        id = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        duration = in.readString();
        path = in.readString();
        albumId = in.readLong();
        thumbnail = in.readString();
        dateModified = in.readString();
    }

    /**
     * Parcel and Bundle use this to rebuild instances; Parcelable requires a public static field
     * with this name.
     */
    public static final Creator<AudioEntity> CREATOR = new Creator<AudioEntity>() {
        @Override
        public AudioEntity createFromParcel(Parcel in) {
            return new AudioEntity(in);
        }

        @Override
        public AudioEntity[] newArray(int size) {
            return new AudioEntity[size];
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
     * The new value replaces the old one in place, so every holder of this same object sees the
     * change.
     */
    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added here needs a read at the same position in the Parcel constructor, or
        // later fields read the wrong values.
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(duration);
        dest.writeString(path);
        dest.writeLong(albumId);
        dest.writeString(thumbnail);
        dest.writeString(dateModified);
    }
}
