/*
 * Keeps a SQLite table of converted audio files (title, path, duration, size, save time, optional
 * document tree and added URI) in a database file on external storage rather than in the app's
 * private database folder. Callers get the shared helper through getInstance, which first makes
 * sure the app folder exists. insertAudio stamps each row with the current time in seconds.
 * getAllAudio turns that time into milliseconds and also prunes rows whose file is gone, so
 * reading the list can delete rows. Path and title edits address rows by their _id.
 */
package syrivel.project.com.audioconvert.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import syrivel.project.com.audioconvert.model.AudioSave;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "ConvertAudio";
    private static final String DATABASE_NAME = "DbConvert";
    /**
     * Relative part of the database directory, AudioConvert/.db, which getDbDirectory appends to
     * the storage root.
     */
    private static final String DB_DIR_PATH =
            Constants.FOLDER_NAME + File.separator + ".db";
    /**
     * Raising this number runs onUpgrade on existing databases, which adds the Uri_added column.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_TITLE = "Title";
    private static final String COLUMN_PATH = "Path";
    private static final String COLUMN_DURATION = "Duration";
    private static final String COLUMN_SIZE = "Size";
    private static final String COLUMN_DATE_TIME = "DateTime";
    private static final String COLUMN_DOCUMENT_TREE = "DocumentTree";
    private static final String COLUMN_URI_ADDED = "Uri_added";
    private static DatabaseHelper instance;

    private Context context;
    /**
     * New databases get Uri_added directly here, so onUpgrade matters only for database files
     * whose stored version is lower.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + " " + TABLE_NAME + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_TITLE + " TEXT, "
            + COLUMN_PATH + " TEXT, "
            + COLUMN_DURATION + " LONG, "
            + COLUMN_SIZE + " TEXT, "
            + COLUMN_DATE_TIME + " LONG, "
            + COLUMN_DOCUMENT_TREE + " TEXT, "
            + COLUMN_URI_ADDED + " TEXT"
            + ")";
    public DatabaseHelper(Context context) {
        // Passing an absolute path as the name makes SQLiteOpenHelper open
        // <getDbDirectory>/DbConvert instead of a file in the default databases folder.
        super(context, getDbDirectory(context) + File.separator + DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;

    }
    /**
     * Returns the shared helper built on the application context. When this call has to create the
     * AudioConvert folder, a new helper replaces the cached one even if one already exists.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        boolean created = false;
        String path;
        if (StorageHelper.isAndroid11OrAbove()) {
            path = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + Constants.FOLDER_NAME;
        }
        else
            path = Environment.getExternalStorageDirectory() + File.separator + Constants.FOLDER_NAME;
        File file =  new File(path);
        if (!file.exists()) created = file.mkdirs();

        if (instance == null) instance = new DatabaseHelper(context.getApplicationContext());
        else {
            if (created) instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public static String getDbDirectory(Context context) {
        // An SDK above Q is the same test as isAndroid11OrAbove (R or later), so this method and
        // getInstance pick the same storage root.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + DB_DIR_PATH;
        }
        else
            return Environment.getExternalStorageDirectory() + File.separator + DB_DIR_PATH;
    }
    /**
     * Returns the new row id, or -1 if SQLite rejects the insert; the database is closed
     * afterwards.
     */
    public long insertAudio(String title, String path, Long duration, String size, String documentTree, String uriAdded) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_PATH, path);
        values.put(COLUMN_DURATION,duration);
        values.put(COLUMN_SIZE, size);
        // Stored in seconds; getAllAudio scales it back to milliseconds.
        values.put(COLUMN_DATE_TIME, System.currentTimeMillis()/1000);
        values.put(COLUMN_DOCUMENT_TREE, documentTree);
        values.put(COLUMN_URI_ADDED, uriAdded);
        long newRowId = db.insert(TABLE_NAME, null, values);
        db.close();

        return newRowId;
    }

    public void deleteById(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, COLUMN_ID + " = " + id, null);
    }

    public List<AudioSave> getAllAudio() {
        List<AudioSave> listAudio = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String sql = "SELECT * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()){
            do {
                AudioSave audioSave = new AudioSave();
                audioSave.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                audioSave.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                audioSave.setPath(cursor.getString(cursor.getColumnIndex(COLUMN_PATH)));
                audioSave.setDuration(cursor.getLong(cursor.getColumnIndex(COLUMN_DURATION)));
                audioSave.setSize(cursor.getString(cursor.getColumnIndex(COLUMN_SIZE)));
                audioSave.setDocumentTree(cursor.getString(cursor.getColumnIndex(COLUMN_DOCUMENT_TREE)));
                audioSave.setUriAdded(cursor.getString(cursor.getColumnIndex(COLUMN_URI_ADDED)));
                // A value shorter than 13 digits is taken as seconds. A 10-digit value times 1000
                // becomes 13 digits, and a 13-digit millisecond value is left as it is.
                long dateTime = cursor.getLong(cursor.getColumnIndex(COLUMN_DATE_TIME));
                // Values stored in seconds are converted to milliseconds
                if (String.valueOf(dateTime).length() < 13) {
                    dateTime = 1000* dateTime;
                }
                audioSave.setDateTime(dateTime);
                // Rows without a document tree point at a plain file. The row is kept when the
                // file exists and is otherwise deleted from the table during this read.
                if (TextUtils.isEmpty(audioSave.getDocumentTree())) {
                    File file = new File(audioSave.getPath());
                    if (file.exists()) listAudio.add(audioSave);
                    else deleteById(audioSave.getId());
                }
                else {
                    // Tree-backed rows are looked up by the file name of Path inside the tree. If
                    // the tree or the file cannot be resolved, the row is left out of the result
                    // but stays in the table.
                    DocumentFile treeDir = DocumentFile.fromTreeUri(context, Uri.parse(audioSave.getDocumentTree()));
                    if (treeDir != null) {
                        String fileName = new File(audioSave.getPath()).getName();
                        DocumentFile documentFile = treeDir.findFile(fileName);
                        if (documentFile != null) {
                            if (documentFile.exists()) listAudio.add(audioSave);
                            else deleteById(audioSave.getId());
                        }
                    }

                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return listAudio;
    }

    public void updatePath(String newPath, int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_PATH, newPath);
        db.update(TABLE_NAME, values, COLUMN_ID + " = " + id, null);
    }

    public void updateTitle(String newTitle, int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_TITLE, newTitle);
        db.update(TABLE_NAME, values, COLUMN_ID + " = " + id, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase,
                          int oldVersion, int newVersion) {
        // Any version increase runs the same single ALTER, which adds Uri_added as a TEXT column
        // with a default.
        if (newVersion > oldVersion) {
            String alterTableQuery = String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT %s"
                    , TABLE_NAME, COLUMN_URI_ADDED, "empty");
            sqLiteDatabase.execSQL(alterTableQuery);
        }
    }
}
