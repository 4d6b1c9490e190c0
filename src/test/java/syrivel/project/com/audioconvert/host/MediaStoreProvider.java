package syrivel.project.com.audioconvert.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's media store for authority "media": one in-memory table answering
 * content://media/{external,external_primary}/{audio,video}/media[/ID] and .../file[/ID].
 * media_type keeps each row's kind, so the audio and video collections list only their own.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path makes an in-memory database, so the rows live only as long as this provider.
        db = SQLiteDatabase.create(null);
        // One table for both kinds, as on a device; media_type tells them apart.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER,"
                + " _data TEXT, _display_name TEXT, relative_path TEXT, title TEXT, artist TEXT,"
                + " album TEXT, album_id INTEGER, duration INTEGER, resolution TEXT, _size INTEGER,"
                + " mime_type TEXT, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
                + " is_pending INTEGER, is_music INTEGER, is_ringtone INTEGER)");
        return true;
    }

    /** "2" for the audio collection, "3" for video, null for files. */
    private static String type(Uri uri) {
        List<String> s = uri.getPathSegments();
        String kind = s.size() > 1 ? s.get(1) : "";
        return kind.equals("audio") ? "2" : kind.equals("video") ? "3" : null;
    }

    /** The row id a .../media/ID or .../file/ID uri ends with, else null. */
    private static String id(Uri uri) {
        List<String> s = uri.getPathSegments();
        int n = s.size();
        // The example above gives "5". A bare collection uri, or a last segment that is not all
        // digits, gives null.
        return n > 2 && s.get(n - 1).matches("\\d+") && (s.get(n - 2).equals("media") || s.get(n - 2).equals("file"))
                ? s.get(n - 1) : null;
    }

    /** The selection narrowed to the uri's kind and id; values receives the arguments in order. */
    private static String where(Uri uri, String selection, String[] args, List<String> values) {
        List<String> parts = new ArrayList<>();
        if (type(uri) != null) {
            parts.add("media_type = ?");
            // Values are added in the same order as the placeholders: kind, then id, then the
            // caller's args.
            values.add(type(uri));
        }
        if (id(uri) != null) {
            parts.add("_id = ?");
            values.add(id(uri));
        }
        if (selection != null && !selection.isEmpty()) {
            // Parenthesised, so an OR in the caller's selection cannot escape the AND with kind
            // and id.
            parts.add("(" + selection + ")");
            if (args != null) values.addAll(Arrays.asList(args));
        }
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> values = new ArrayList<>();
        String where = where(uri, selection, args, values);
        // As on a device, a collection's query leaves out rows still pending.
        if (id(uri) == null) where = where == null ? "is_pending IS NOT 1" : where + " AND is_pending IS NOT 1";
        return db.query("files", projection, where, values.toArray(new String[0]), null, null, sortOrder);
    }

    /**
     * A row given RELATIVE_PATH and DISPLAY_NAME but no _data gets the file under external storage,
     * and a title from the name, as the device's store does. Returns null when the row is refused.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A copy, so the caller's values are left unchanged.
        ContentValues row = new ContentValues(values);
        // The uri's kind overrides any given media_type; a files uri keeps whatever was given.
        if (type(uri) != null) row.put("media_type", Integer.valueOf(type(uri)));
        String name = row.getAsString("_display_name");
        if (!row.containsKey("_data") && name != null && row.containsKey("relative_path")) {
            File dir = new File(Environment.getExternalStorageDirectory(), row.getAsString("relative_path"));
            row.put("_data", new File(dir, name).getAbsolutePath());
        }
        // Drops only the last extension: "a.b.mp3" gives "a.b".
        if (!row.containsKey("title") && name != null) row.put("title", name.replaceFirst("\\.[^.]*$", ""));
        long id = db.insert("files", null, row);
        // db.insert returns -1 on failure. The id is appended to the uri inserted into, e.g.
        // .../audio/media/1.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<String> list = new ArrayList<>();
        String where = where(uri, selection, args, list);
        // Unlike query, update and delete do not skip pending rows.
        return db.update("files", values, where, list.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<String> list = new ArrayList<>();
        String where = where(uri, selection, args, list);
        return db.delete("files", where, list.toArray(new String[0]));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Opens the row's _data file, creating its folder, so output streams write the real file. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        if (id(uri) != null) {
            // Looked up by id, so a pending row is found too.
            try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
                if (c.moveToFirst()) path = c.getString(0);
            }
        }
        if (path == null) throw new FileNotFoundException(uri.toString());
        File file = new File(path);
        // Makes the folder first, so a write mode can create the file under a relative_path that
        // does not exist yet.
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
