/*
 * Chooses and creates storage folders by Android version, copies a file into a content URI,
 * creates pending MediaStore audio entries and finds a video's content URI from its file path.
 * From Android 11 (API 30) on, audio output goes to the public Music folder and temp files go to
 * app-specific storage; older versions use folders at the storage root. The directory getters call
 * ensureDirectory before returning, so callers get an existing folder whenever creation succeeds.
 */
package syrivel.project.com.audioconvert.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;

public class StorageHelper {

    /**
     * Overwrites the target through mode "w" in 1024-byte chunks. Returns true only after the
     * whole file has been written, and false when no stream opens or any read or write throws.
     */
    public static boolean copyFileToUri(Context context, Uri uri, File file) {
        ContentResolver resolver = context.getContentResolver();
        try {
            OutputStream outputStream = resolver.openOutputStream(uri, "w");
            if (outputStream != null) {
                FileInputStream fileInputStream = new FileInputStream(file);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = fileInputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
                outputStream.close();
                fileInputStream.close();
                return true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Creates an entry with its display name from audioFile and the given MIME type and relative
     * path. The entry is marked IS_PENDING 1, so it stays hidden from other apps until that flag
     * is cleared. No bytes are written here, and the returned URI can be null if the insert fails.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static Uri insertAudioToMediaStore(Context context, File audioFile, String path, String mimeType) {
        ContentResolver contentResolver = context.getContentResolver();

        ContentValues audioDetails = new ContentValues();
        audioDetails.put(MediaStore.MediaColumns.DISPLAY_NAME, audioFile.getName());
        audioDetails.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        audioDetails.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
        audioDetails.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri audioCollectionUri;
        // Above Q the primary external volume is named explicitly; on Q the older fixed collection
        // URI is used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            audioCollectionUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            audioCollectionUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        return contentResolver.insert(audioCollectionUri, audioDetails);
    }

    /**
     * True for API 30 (R) and later.
     */
    public static boolean isAndroid11OrAbove() {
         return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static String getAudioDirectory() {
        String path;
        if (isAndroid11OrAbove()) {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + File.separator + Constants.FOLDER_NAME;
        } else {
            path = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + Constants.FOLDER_NAME;
        }
        ensureDirectory(path);
        return path;
    }
    public static String getTempDirectory(Context context) {
        String path;
        // On Android 11+ .temp sits in app-specific storage, but on older versions it sits under
        // the shared storage root.
        if (isAndroid11OrAbove()) {
            path = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                    + File.separator + Constants.FOLDER_NAME + File.separator + ".temp";
        } else {
            path = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + Constants.FOLDER_NAME + File.separator + ".temp";
        }
        ensureDirectory(path);
        return path;
    }
    /**
     * Scans the video table newest-first, so among duplicate DATA paths the most recently modified
     * row wins.
     */
    public static Uri getVideoUriByPath(Context context, String path) {
        // Scans every video row and compares DATA by exact string equality. Returns null when
        // nothing matches or the query returns no cursor.
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[] {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA};
        String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, sortOrder);
        if (cursor != null) {
            int index_id = cursor.getColumnIndex(MediaStore.Video.Media._ID);
            int index_data = cursor.getColumnIndex(MediaStore.Video.Media.DATA);

            while (cursor.moveToNext()) {
                String dataPath = cursor.getString(index_data);
                long id = cursor.getLong(index_id);
                if (dataPath != null && dataPath.equals(path)) {
                    cursor.close();
                    return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                }
            }
            cursor.close();
        }
        return null;
    }
    /**
     * Returns true only when this call created the folder. An existing folder and a failed mkdirs
     * both give false, and the directory getters here ignore the result.
     */
    public static boolean ensureDirectory(String path) {
        boolean result = false;
        File folder = new File(path);
        if (!folder.exists()) {
            result = folder.mkdirs();
        }
        return result;
    }

}
