package syrivel.project.com.audioconvert.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One conversion job for ConvertService. command is the whole ffmpeg argument list, mode is 1
 * for an audio source and 2 for a video source, and totalSeconds is the length of the selected
 * range in whole seconds (ConvertService divides ffmpeg's elapsed seconds by it for progress).
 */
public class Data implements Parcelable {
    /**
     * The array is kept as passed, not copied, so later changes by the caller show up here.
     */
    private final String[] command;
    private final String title;
    private final String outputPath;
    private final int mode;
    private final int totalSeconds;
    private final String artist;
    private final String album;

    public Data(String[] command, String title, String outputPath, int mode, int totalSeconds,
                String artist, String album) {
        this.command = command;
        this.title = title;
        this.outputPath = outputPath;
        this.mode = mode;
        this.totalSeconds = totalSeconds;
        this.artist = artist;
        this.album = album;
    }

    protected Data(Parcel in) {
        // createStringArray pairs with writeStringArray, and a null command comes back as null.
        command = in.createStringArray();
        title = in.readString();
        outputPath = in.readString();
        mode = in.readInt();
        totalSeconds = in.readInt();
        artist = in.readString();
        album = in.readString();
    }

    public static final Creator<Data> CREATOR = new Creator<Data>() {
        @Override
        public Data createFromParcel(Parcel in) {
            return new Data(in);
        }

        @Override
        public Data[] newArray(int size) {
            return new Data[size];
        }
    };

    public String[] getCommand() {
        return command;
    }

    public String getTitle() {
        return title;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public int getTotalSeconds() {
        return totalSeconds;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor.
        dest.writeStringArray(command);
        dest.writeString(title);
        dest.writeString(outputPath);
        dest.writeInt(mode);
        dest.writeInt(totalSeconds);
        dest.writeString(artist);
        dest.writeString(album);
    }
}
