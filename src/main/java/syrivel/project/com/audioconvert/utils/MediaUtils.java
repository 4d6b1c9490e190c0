/*
 * Static helpers for an Android media app. They scan the device media index into lists of audio
 * and video entities, filter those lists by accent- and case-insensitive substring search, turn
 * durations and byte counts into display text, resolve MIME types, find secondary storage roots
 * and read elapsed time from progress log lines. queryAudioFiles and queryVideoFiles run each row
 * through getMimeType, and call getMediaDuration when the index reports a zero duration. Every
 * search method normalizes both sides with removeAccents. No method writes to any field, so calls
 * can come in any order.
 */
package syrivel.project.com.audioconvert.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import syrivel.project.com.audioconvert.model.AudioEntity;
import syrivel.project.com.audioconvert.model.AudioSave;
import syrivel.project.com.audioconvert.model.VideoEntity;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaUtils {

    //audio
    public static final String MP3_EXT = ".mp3";
    public static final String M4A_EXT = ".m4a";
    public static final String OGG_EXT = ".ogg";
    public static final String WAV_EXT = ".wav";
    public static final String AAC_EXT = ".aac";
    public static final String FLAC_EXT = ".flac";

    //video file
    public static final String AVI_EXT = ".avi";
    public static final String FLV_EXT = ".flv";

    public static final String COPY_FOLDER_NAME = "copy_utils";

    public static final String KEY_PATH = "path";
    public static final String KEY_TREE_URI = "treeUri";
    public static final String KEY_SAVE_PATH = "SavePath";

    /**
     * These wildcard types select a branch in getMimeType and are also what it returns when only
     * the extension list recognizes the file.
     */
    private static final String AUDIO_MIME = "audio/*";
    private static final String VIDEO_MIME = "video/*";
    private static final String IMAGE_MIME = "image/*";

    /**
     * Does nothing when the activity is null, when no view has focus, or when the focused view has
     * no window token; the flag 0 passes no extra hide options.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Truncates to whole seconds, pads minutes and seconds to two digits and shows hours,
     * unpadded, only when nonzero. Example: 3,725,000 ms gives 3725 s, so s=5, m=62%60=2 and h=1,
     * which is "1:02:05"; 65,400 ms gives "01:05".
     */
    public static String formatDuration(long durationMs) {
        String secondsText;
        String minutesText;
        long duration = durationMs / 1000;
        long s = (duration) % 60;
        long m = (duration / 60) % 60;
        long h = (duration / 60) / 60;
        if (s < 10) {
            secondsText = "0" + s;
        } else {
            secondsText = "" + s;
        }
        if (m < 10) {
            minutesText = "0" + m;
        } else {
            minutesText = "" + m;
        }
        String hoursText = h + "";
        if (h > 0) {
            return hoursText + ":" + minutesText + ":" + secondsText;
        } else {
            return minutesText + ":" + secondsText;
        }
    }

    /**
     * Matches rows of the external files table whose DATA column equals the path exactly; passing
     * the path as a selection argument keeps quotes or other characters in it from being read as
     * SQL.
     */
    public static void deleteFromMediaStore(Context context, String path) {
        Uri uri = MediaStore.Files.getContentUri("external");
        context.getContentResolver()
                .delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{path});
    }

    /**
     * Returns a new list in input order. An empty query keeps every entry because contains("") is
     * true. Titles must be non-null, since each one is lowercased.
     */
    public static List<AudioEntity> searchAudio(List<AudioEntity> list, String text) {
        text = removeAccents(text.toLowerCase());
        List<AudioEntity> temp = new ArrayList<>();
        for (AudioEntity audioEntity : list) {
            String audioName = audioEntity.getTitle().toLowerCase();
            audioName = removeAccents(audioName);
            if (audioName.contains(text)) {
                temp.add(audioEntity);
            }
        }
        return temp;
    }

    /**
     * Same matching as searchAudio, but it matches on getName.
     */
    public static List<AudioSave> searchAudioSaves(List<AudioSave> list, String text) {
        text = removeAccents(text.toLowerCase());
        List<AudioSave> temp = new ArrayList<>();
        for (AudioSave audioEntity : list) {
            // An empty query keeps every entry without reading its name, so null names are
            // tolerated only in that case.
            if (text.equals("")) {
                temp.add(audioEntity);
            } else {
                String audioName = audioEntity.getName().toLowerCase();
                audioName = removeAccents(audioName);
                if (audioName.contains(text)) {
                    temp.add(audioEntity);
                }
            }
        }
        return temp;
    }

    /**
     * Same rules as searchAudio, applied to video titles.
     */
    public static List<VideoEntity> searchVideo(List<VideoEntity> list, String text) {
        text = removeAccents(text.toLowerCase());
        List<VideoEntity> temp = new ArrayList<>();
        for (VideoEntity videoEntity : list) {
            String videoName = videoEntity.getTitle().toLowerCase();
            videoName = removeAccents(videoName);
            if (videoName.contains(text)) {
                temp.add(videoEntity);
            }
        }
        return temp;
    }

    /**
     * Returns the first root whose text prefixes the file's canonical path. It returns null below
     * KitKat, when nothing matches, or when resolving the canonical path throws.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getStorageRootOf(File file, Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return null;
        }
        try {
            for (String str : getExternalStorageRoots(context)) {
                // Roots are canonicalized in getExternalStorageRoots, so comparing canonical paths
                // puts both sides in the same form even through symlinks.
                if (file.getCanonicalPath().startsWith(str)) {
                    return str;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String[] getExternalStorageRoots(Context context) {
        List<String> list = new ArrayList<>();
        File[] externalFilesDirs = context.getExternalFilesDirs("external");
        for (File file : externalFilesDirs) {
            // Entries are null for volumes that are not available. The primary directory is
            // excluded, so only secondary volumes become roots.
            if (!(file == null || file.equals(context.getExternalFilesDir("external")))) {
                int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                if (index >= 0) {
                    String path = file.getAbsolutePath().substring(0, index);
                    try {
                        // If canonicalizing fails, the path is kept in its uncanonicalized form.
                        path = new File(path).getCanonicalPath();
                    } catch (IOException iOException) {
                    }
                    list.add(path);
                }
            }
        }
        // The fixed fallback keeps the array from ever being empty, so getStorageRootOf still has
        // one prefix to try.
        if (list.isEmpty()) {
            list.add("/storage/sdcard1");
        }
        return list.toArray(new String[0]);
    }

    /**
     * Sums byte lengths recursively over the whole tree; a plain file returns its own length. A
     * path that does not exist is not a directory and has length 0, so it yields 0.
     */
    public static double getFileSize(File folder) {
        double foldersize = 0;
        if (folder.isDirectory()) {
            // null when the folder cannot be listed; it then adds nothing
            File[] files = folder.listFiles();
            for (File file : files == null ? new File[0] : files) {
                foldersize += getFileSize(file);
            }
        } else {
            foldersize = folder.length();
        }
        return foldersize;
    }

    /**
     * Returns the duration metadata in milliseconds, or -1 on any failure. Missing metadata makes
     * parseInt receive null and throw, which lands in the catch. The finally block releases the
     * retriever on both paths.
     */
    public static int getMediaDuration(String url) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(url);
            return Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getMimeType(String url, String mimeType0) {
        String mimeType = "<unknow_mime_type>";
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                return mimeType;
            }
        }
        switch (mimeType0) {
            case AUDIO_MIME:
                if (url.toLowerCase().endsWith(".mp3") || url.toLowerCase().endsWith(".flac") || url.toLowerCase().endsWith(".wav") || url.toLowerCase().endsWith(".aac") || url.toLowerCase().endsWith(".m4a") || url.toLowerCase().endsWith(".ogg"))
                    return AUDIO_MIME;
                break;
            case VIDEO_MIME:
                if (url.toLowerCase().endsWith(".mp4") || url.toLowerCase().endsWith(".3gp") || url.toLowerCase().endsWith(".avi"))
                    return VIDEO_MIME;
                break;
            case IMAGE_MIME:
                if (url.toLowerCase().endsWith(".jpg") || url.toLowerCase().endsWith(".png"))
                    return IMAGE_MIME;
                break;
        }
        // By this point mimeType is either the placeholder (no extension found) or null (extension
        // not mapped), so both paths return the placeholder, which fails the callers' "audio/" and
        // "video/" prefix tests.
        if (mimeType != null) return mimeType;
        else return "<unknow_mime_type>";
    }

    /**
     * The character class has no '.', so "time=00:01:05.23" captures only "00:01:05", and
     * "time=N/A" captures nothing.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("time=([\\d:]+)");
    // parses the elapsed seconds from a progress log line
    public static long parseProgressTime(String realTimeLog, long duration) {
        // Lines without "speed" or a time field return 0. A captured time must have exactly three
        // colon-separated parts or indexing throws. For example, "time=00:01:05 … speed=1x" gives
        // 0*3600 + 1*60 + 5 = 65. duration must be nonzero, because the percentage division runs
        // whenever a time matches.
        long result = 0;
        if (realTimeLog.contains("speed")) {
            final Matcher timeMatcher = TIME_PATTERN.matcher(realTimeLog);
            if (timeMatcher.find()) {
                final String timeText = timeMatcher.group(1);
                final String[] arrDuration = timeText.split(":");
                long elapsedSeconds = TimeUnit.HOURS.toSeconds(Long.parseLong(arrDuration[0]));
                elapsedSeconds += TimeUnit.MINUTES.toSeconds(Long.parseLong(arrDuration[1]));
                elapsedSeconds += Long.parseLong(arrDuration[2]);
                result = elapsedSeconds;
                long progress = (elapsedSeconds * 100) / duration;
            }
        }
        return result;
    }



    /**
     * Queries external audio newest-modified first and keeps rows that have an audio-typed path,
     * an existing file and more than 1000 ms of play time. The artwork string is the album id
     * appended to the album-art content URI; whether art exists is not checked.
     */
    public static List<AudioEntity> queryAudioFiles(Context context) {
        Uri audioMedia = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri artWorkuri = Uri.parse("content://media/external/audio/albumart");
        List<AudioEntity> list = new ArrayList<>();
        String[] projection = new String[]{MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.AudioColumns.DATE_MODIFIED,
                MediaStore.Audio.AudioColumns.MIME_TYPE};
        String sortOrder = MediaStore.Audio.AudioColumns.DATE_MODIFIED + " DESC";
        Cursor cursor = context
                .getContentResolver()
                .query(audioMedia, projection, null, null, sortOrder);
        // The first moveToNext positions on row one; on an empty cursor it returns false, the loop
        // is skipped and an empty list is returned.
        if (cursor != null && cursor.moveToNext()) {
            do {
                String id = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                String name = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                String album = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
                String artist = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
                String path = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                long duration = cursor.getLong(
                        cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
                long albumId = cursor.getLong(
                        cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
                long dateModified = cursor.getLong(
                        cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_MODIFIED));

                Uri picuri = ContentUris.withAppendedId(artWorkuri, albumId);
                String picPath = picuri.toString();

                cursor.getString(
                        cursor.getColumnIndex(MediaStore.Audio.AudioColumns.MIME_TYPE));

                try {
                    String musicMime = getMimeType(path, AUDIO_MIME);
                    if ((path != null &&
                            musicMime.startsWith("audio/")) || (path != null && musicMime.contains("ogg"))) {
                        // A zero indexed duration is re-read from the file; a failed read gives
                        // -1, which the length check below then rejects.
                        if (duration == 0) {
                            duration = MediaUtils.getMediaDuration(path);
                        }
                        String durationStr = String.valueOf(duration);
                        // skip missing files and very short clips
                        if (!(new File(path)).exists() || duration <= 1000) {
                            // Inside a do-while, continue jumps to the while condition, so the
                            // cursor still advances to the next row.
                            continue;
                        }
                        // Null or empty metadata becomes a placeholder so entities never carry
                        // blank titles, artists or albums.
                        if (TextUtils.isEmpty(name)) {
                            name = "<unknown>";
                        }
                        if (TextUtils.isEmpty(artist)) {
                            artist = "<unknown>";
                        }
                        if (TextUtils.isEmpty(album)) {
                            album = "<unknown>";
                        }
                        AudioEntity audioFileEntity = new AudioEntity(id, name, artist, album,
                                durationStr, path, albumId, picPath, dateModified + "");
                        list.add(audioFileEntity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Uses binary units and two decimals, e.g. 1,572,864 bytes is "1.50 Mb" and 512 bytes is "0.50
     * Kb". DecimalFormat follows the default locale, so the separator may be a comma. Sizes of
     * 1024^4 bytes or more return an empty string.
     */
    public static String formatFileSize(long size) {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        float temp = (float) size;
        String hrSize = null;
        if (temp < 1024 * 1024) {
            temp = temp / 1024;
            hrSize = decimalFormat.format(temp) + " Kb";
        } else if (temp >= 1024 * 1024 && temp < 1024 * 1024 * 1024) {
            temp = temp / (1024 * 1024);
            hrSize = decimalFormat.format(temp) + " Mb";
        } else if (temp >= 1024 * 1024 * 1024 && temp < 1024L * 1024 * 1024 * 1024) {
            temp = temp / (1024 * 1024 * 1024);
            hrSize = decimalFormat.format(temp) + " Gb";
        } else {
            hrSize = "";
        }
        return hrSize;
    }

    /**
     * The pattern has no groups, so a match returns the literal ": Audio: " itself. The result
     * works as a presence test for that marker, with an empty string when it is absent.
     */
    public static String extractAudioInfo(String line) {
        String match = "";
        Pattern pattern = Pattern.compile(": Audio: ");
        Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
            match = matcher.group(0);
        }
        return match;
    }

    /**
     * Works like queryAudioFiles, with these differences: it rejects .mpg, .flv, .mkv and .webm by
     * extension, turns null text to empty strings rather than a placeholder, does not check that
     * the file exists, and has no per-row catch, so one failing row ends the whole scan with an
     * exception.
     */
    public static List<VideoEntity> queryVideoFiles(Context context) {
        Uri videoMedia = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        List<VideoEntity> list = new ArrayList<>();
        String[] projection = new String[]{MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.TITLE,
                MediaStore.Video.VideoColumns.ARTIST,
                MediaStore.Video.VideoColumns.ALBUM,
                MediaStore.Video.VideoColumns.DURATION,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.RESOLUTION,
                MediaStore.Video.VideoColumns.SIZE};

        Cursor cursor = context
                .getContentResolver()
                .query(videoMedia, projection, null, null, MediaStore.Video.VideoColumns.DATE_MODIFIED + " DESC");
        if (cursor != null && cursor.moveToNext()) {
            do {
                String id = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                String name = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE));
                String album = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Video.VideoColumns.ALBUM));
                String artist = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Video.VideoColumns.ARTIST));
                String path = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                long duration = cursor.getLong(
                        cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                String resolution = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Video.VideoColumns.RESOLUTION));
                long fileSize = cursor.getLong(
                        cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE));

                String mimeType = MediaUtils.getMimeType(path, VIDEO_MIME);

                if (mimeType.startsWith("video/") && path != null &&
                        !path.toLowerCase().endsWith(".mpg") && !path.toLowerCase().endsWith(".flv")
                        && !path.toLowerCase().endsWith(".mkv") && !path.toLowerCase().endsWith(".webm")
                ) {
                    if (duration == 0) {
                        //request get duration
                        duration = MediaUtils.getMediaDuration(path);
                    }
                    String durationStr = String.valueOf(duration);
                    if (name == null) {
                        name = "";
                    }
                    if (artist == null) {
                        artist = "";
                    }
                    if (album == null) {
                        album = "";
                    }
                    if (resolution == null) {
                        resolution = "";
                    }
                    // This also drops rows whose duration read failed with -1; continue moves on
                    // to the while condition and the next row.
                    if (duration <= 1000) {
                        continue;
                    }

                    VideoEntity videoEntity = new VideoEntity(id, name, artist, album,
                            durationStr, path, resolution, fileSize);
                    list.add(videoEntity);
                }

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Matches on the fully qualified class name. On recent Android versions getRunningServices
     * reports only the caller's own services, which is enough for checking this app's own service.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;

    }

    /**
     * Entries are plain substrings for String.contains, not regex. "." and "-" are included, so
     * any name with an extension or a hyphen counts as illegal.
     */
    public static final String[] ILLEGAL_CHARS = {"%", "/", "#", "^", ":", "?",
            ",", "{", "}", "]", "[", "<", ">", "~", "-", "\\", "."};

    /**
     * True when the file lies under a detected secondary root or the fallback path; below KitKat
     * it is always false.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isOnExternalStorage(File file, Context context) {
        return getStorageRootOf(file, context) != null;
    }

    /**
     * Returns at the first listed character found; an empty name contains none and yields false.
     */
    public static boolean containsIllegalChar(String name) {
        for (int i = 0, length = ILLEGAL_CHARS.length; i < length; i++) {
            String c = ILLEGAL_CHARS[i];
            if (name.contains(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Divides by 1024 once but switches to Mb at 1000 Kb rather than 1024. For example, 1,024,000
     * bytes is 1000 Kb, which becomes 0.9765625 and rounds half-even to "0.98 Mb". BigDecimal text
     * always uses '.', whatever the locale.
     */
    public static String formatSize(double size) {
        size = size / 1024;
        if (size >= 1000) {
            size = size / 1024;
            return (new BigDecimal(size).setScale(2, BigDecimal.ROUND_HALF_EVEN)) + " Mb";
        } else {
            return (new BigDecimal(size).setScale(2, BigDecimal.ROUND_HALF_EVEN)) + " Kb";
        }
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the marks are then
     * deleted, so "é" becomes "e". Đ and đ have no such decomposition, so they are replaced
     * explicitly. Callers lowercase first, which turns "Đ" into "đ" before this runs.
     */
    public static String removeAccents(String s) {
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        s = pattern.matcher(s).replaceAll("");
        s = s.replaceAll("Đ", "D");
        s = s.replaceAll("đ", "d");
        return s;
    }
}
