/*
 * Runs one ffmpeg audio conversion inside a foreground service, reports its progress, and then
 * files the result. onStartCommand copies a Data parcel into the per-run fields and, on Android 11
 * and above, creates a MediaStore entry for the output. It then starts FFmpegTask with
 * onExecutionComplete as the callback. Statistics lines from the library reach onStatistics and
 * drive updateNotification, which updates both the notification and MainActivity's handler. On
 * completion the result is copied into a user folder or into the MediaStore entry, or recorded in
 * place, and finishConversion stops the service; a second start overwrites the same fields.
 */
package syrivel.project.com.audioconvert.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.util.SingleExecuteCallback;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.model.Data;
import syrivel.project.com.audioconvert.utils.DatabaseHelper;
import syrivel.project.com.audioconvert.utils.FFmpegTask;
import syrivel.project.com.audioconvert.utils.FileUtils;
import syrivel.project.com.audioconvert.utils.MediaUtils;
import syrivel.project.com.audioconvert.utils.MyApplication;
import syrivel.project.com.audioconvert.utils.PreferenceStore;
import syrivel.project.com.audioconvert.utils.StorageHelper;
import syrivel.project.com.audioconvert.utils.AppLog;
import syrivel.project.com.audioconvert.utils.file.FileCopyTask;
import syrivel.project.com.audioconvert.utils.file.FileInfo;
import syrivel.project.com.audioconvert.view.activity.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ConvertService extends Service {
    /**
     * One id serves startForeground and every later notify call, so each progress update replaces
     * the foreground notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 2222;
    private static final String FORMAT_KEY = "Format";
    private Notification notification;
    private NotificationManager notificationManager;
    /**
     * Used for the channel created on Android O and above, and passed to the builder on every
     * version.
     */
    private String channelId = "chanel_id_convert";
    private NotificationCompat.Builder notificationBuilder;
    private DatabaseHelper database;
    private String[] command;
    private String outputPath = null;
    private String title = null;
    /**
     * totalSeconds is the input length and the divisor for every percentage; progress holds the
     * last computed value. A zero totalSeconds makes the integer division throw, which
     * updateNotification catches.
     */
    private int totalSeconds, progress = 0;
    /**
     * Set by the completion callback, while cancelled is set by the stop action; both gate
     * onStatistics and are reset at each start.
     */
    private boolean finished = false;
    private String artist;
    private String album;
    private boolean cancelled = false;
    /**
     * Read from preferences again on each copy, so a tree chosen after onCreate is still used; it
     * is also stored with the database row.
     */
    private String treeUri;
    /**
     * On Android 11 and above this is the entry created at start. On older versions
     * openCopyOutputStream sets it to the document it creates.
     */
    private Uri outputUri;
    /**
     * The file ffmpeg writes on Android 11 and above, taken from the start intent's extra.
     */
    private String tempOutputPath;
    /**
     * Created in onCreate; it is only ever cleared of pending callbacks here.
     */
    private Handler handler;
    private static final String CHANNEL_DESCRIPTION = "convert_description";
    private static final String CHANNEL_NAME = "convert";

    /**
     * Wraps the file as a single non-directory FileInfo labelled with the format and hands it to
     * FileCopyTask for the target outputPath. Only the failure callback acts, by showing a toast.
     */
    private void moveFile(String pathFileConvert, String outputPath, String format) {
        ArrayList<FileInfo> arrayList = new ArrayList<>();
        FileInfo fileInfo = new FileInfo(pathFileConvert);
        fileInfo.setLabel(format);
        fileInfo.setDirectory(false);
        arrayList.add(fileInfo);
        FileCopyTask fileCopyTask = new FileCopyTask(getApplicationContext(), arrayList, outputPath, 18);
        fileCopyTask.setListener(new FileCopyTask.CopyListener() {
                                     @Override
                                     public void onTotalCount(int i) {

                                     }

                                     @Override
                                     public void onDuplicates(String str, ArrayList<FileInfo> arrayList) {

                                     }

                                     @Override
                                     public void onFailedFiles(String str) {
                                         Toast.makeText(getApplicationContext(), getString(R.string.cannot_convert_this_file), Toast.LENGTH_SHORT).show();
                                     }

                                     @Override
                                     public void onProgress(String str) {

                                     }

                                     @Override
                                     public void onFolderOverlap(FileInfo fileInfo) {

                                     }

                                     @Override
                                     public void onInsufficientSpace() {

                                     }

                                     @Override
                                     public void onCompleted() {

                                     }
                                 }
        );
        // The shared thread pool lets the copy run beside other AsyncTasks instead of queuing on
        // the serial default executor.
        fileCopyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Returns false without touching MediaStore when the file at path does not exist. date_added
     * and date_modified are in seconds, while datetaken is in milliseconds.
     */
    private boolean addToMediaStore(Context context, String path) {
        if (new File(path).exists()) {
            ContentValues contentValues = new ContentValues();
            // Raw MediaStore column names are used, so the same values serve both the update and
            // the insert below.
            contentValues.put("mime_type", "audio/*");
            contentValues.put("title", title);
            contentValues.put("artist", artist);
            contentValues.put("album", album);
            contentValues.put("is_music", Boolean.TRUE);
            contentValues.put("_data", path);
            contentValues.put("duration", Integer.valueOf(MediaUtils.getMediaDuration(path)));
            contentValues.put("date_added", Long.valueOf(System.currentTimeMillis() / 1000));
            contentValues.put("date_modified", Long.valueOf(System.currentTimeMillis() / 1000));
            contentValues.put("datetaken", Long.valueOf(System.currentTimeMillis()));
            ContentResolver contentResolver = context.getContentResolver();
            // If a MediaStore row already exists for this path it is updated. Otherwise a new row
            // is inserted and a scan is requested for the returned URI.
            Cursor query = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{path}, null);
            if (query != null && query.getCount() > 0) {
                contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues, "_data = ?", new String[]{path});
                query.close();
            } else {
                if (query != null) query.close();
                try {
                    // The URI returned by insert becomes the scan intent's data; if the insert
                    // throws, the exception is only printed.
                    context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // True is returned whether the row was updated, inserted, or the insert threw.
            return true;
        }
        return false;
    }

    /**
     * Streams src through a 1 KB buffer into whatever openCopyOutputStream returns, and reports
     * success only if the whole copy and close complete. Any exception is logged and turns into
     * false.
     */
    private boolean copyFile(String src, String outputPath) {
        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = openCopyOutputStream(outputPath);
            // Null means the SAF document could not be created or opened, so nothing is written
            // and the caller shows its failure toast.
            if (out == null) {
                return false;
            }
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            in.close();
            out.flush();
            out.close();
            return true;
        } catch (FileNotFoundException e) {
            Log.e("xxx tag", e.getMessage());
        } catch (Exception e) {
            Log.e("xxx tag", e.getMessage());
        }
        return false;
    }

    /**
     * With a stored tree on Lollipop and above, a document is created in that tree and its stream
     * returned. Any failure there yields null rather than a fallback to a plain file. Without a
     * tree, a plain FileOutputStream is opened at filename and outputUri is left untouched.
     */
    private FileOutputStream openCopyOutputStream(String filename) throws FileNotFoundException {
        treeUri = PreferenceStore.getInstance(getApplicationContext())
                .get("treeUri", String.class, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (treeUri != null) {
                try {
                    DocumentFile mediaFile = DocumentFile.fromTreeUri(this, Uri.parse(treeUri)).createFile("audio/*", new File(filename).getName());
                    if (mediaFile != null) {
                        // If the resolver's stream is not a FileOutputStream, the cast throws and
                        // the catch below returns null.
                        FileOutputStream outputStream = (FileOutputStream) MyApplication.getAppContext().getContentResolver().openOutputStream(mediaFile.getUri());
                        outputUri = mediaFile.getUri();
                        if (outputStream != null) {
                            return outputStream;
                        } else {
                            throw new Exception("outputStream null: Create new file");
                        }
                    } else {
                        throw new Exception("mediaFile null: Create new file");
                    }

                } catch (Exception e) {
                    return null;
                }
            }
        }
        return new FileOutputStream(new File(filename));
    }

    /**
     * Builds the low-importance channel and the notification, then enters the foreground. The
     * builder and manager stay in fields so updateNotification can reuse them. An update that
     * arrives before this runs fails inside updateNotification's try and is dropped.
     */
    private void startForegroundNotification() {
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription(CHANNEL_DESCRIPTION);
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        Intent contentIntent = new Intent(getApplicationContext(), MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses an
        // existing MainActivity instead of stacking another.
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent and
        // refreshes its extras.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setSmallIcon(R.drawable.ic_music);
        notificationBuilder.setContentTitle(getString(R.string.convert));
        notificationBuilder.setContentText(getString(R.string.convert_is_running));
        notificationBuilder.setOngoing(false);
        notificationBuilder.setContentIntent(contentPendingIntent);
        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Passes onExecutionComplete as the SingleExecuteCallback, so that method receives the return
     * code and output when the task ends.
     */
    private void runConversion(final String[] command) {
        execute(this::onExecutionComplete, command);
    }

    /**
     * Returns at once; FFmpegTask runs on the thread pool and calls executeCallback when it
     * finishes.
     */
    public static void execute(final SingleExecuteCallback executeCallback,
                               final String[] command) {

        FFmpegTask task = new FFmpegTask(command, executeCallback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Divides by 1024 at each step and picks the largest unit whose value is above 1.0, formatted
     * to two decimals. For example, 1572864 gives 1536 KB and 1.5 MB, so "1.50 MB". Exactly 1024
     * gives sizeKb 1.0, which is not above 1.0, so "1024.00 Bytes". DecimalFormat follows the
     * default locale, so the decimal mark can be a comma.
     */
    public static String formatFileSize(long size) {
        double sizeBytes = size;
        double sizeKb = sizeBytes / 1024.0;
        double sizeMb = sizeKb / 1024.0;
        double sizeGb = sizeMb / 1024.0;
        double sizeTerra = sizeGb / 1024.0;
        DecimalFormat df = new DecimalFormat("0.00");

        if (sizeTerra > 1.0) {
            return df.format(sizeTerra) + " TB";
        } else if (sizeGb > 1.0) {
            return df.format(sizeGb) + " GB";
        } else if (sizeMb > 1.0) {
            return df.format(sizeMb) + " MB";
        } else if (sizeKb > 1.0) {
            return df.format(sizeKb) + " KB";
        }
        return df.format(sizeBytes) + " Bytes";
    }

    /**
     * Lines that arrive after completion or cancel are ignored, so they cannot overwrite the final
     * notification.
     */
    private void onStatistics(final Statistics statistics) {
        if (statistics != null && statistics.getLine() != null) {
            if (!finished && !cancelled) {
                updateNotification(false, statistics.getLine());
            }
        }
    }

    private void onExecutionComplete(final int returnCode, final String output) {
        AppLog.log("xxx execute output: " + output);
        Log.d("nnnnnn", "333333333");
        // Set first so that statistics lines still arriving during the cleanup below are ignored.
        finished = true;
        if (returnCode == 0) {
            // A zero cancelState means MainActivity asked for no cancel; any other value takes the
            // cancel branch further down.
            if (MainActivity.cancelState == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String path = PreferenceStore.getInstance(getApplicationContext())
                            .get("local_save_file", String.class, null);
                    // The stored path is joined directly to the file name, so it must end with a
                    // separator: "/x/Out/" plus "a.mp3" gives "/x/Out/a.mp3".
                    if (path != null && !StorageHelper.isAndroid11OrAbove()) {
                        // Lưu trong doclist chọn bởi user
                        File fileConvert = new File(outputPath);
                        File fileCopy = new File(path + fileConvert.getName());
                        // If the directory cannot be written, control falls through to the final
                        // branch, which records outputPath in place.
                        if (FileUtils.canWriteDirectory(new File(path)) || StorageHelper.isAndroid11OrAbove()) {
                            // copyFile creates the target itself, through the SAF tree when a
                            // treeUri is stored, and it records outputUri as a side effect. The
                            // insertAudio call below stores it, or null when the copy used a plain
                            // file stream.
                            if (copyFile(fileConvert.getAbsolutePath(), fileCopy.getAbsolutePath())) { // copy tự tạo file
                                // The source file and its MediaStore row are removed, so only the
                                // copy stays listed.
                                fileConvert.delete();
                                MediaUtils.deleteFromMediaStore(getApplicationContext(), fileConvert.getAbsolutePath());
                                if (!StorageHelper.isAndroid11OrAbove()) {
                                    addToMediaStore(getApplicationContext(), fileCopy.getAbsolutePath());
                                }
                                database.insertAudio(fileCopy.getName(),
                                        fileCopy.getAbsolutePath(),
                                        (long) MediaUtils.getMediaDuration(fileCopy.getAbsolutePath()),
                                        formatFileSize(fileCopy.length()),
                                        treeUri,
                                        outputUri == null ? null : outputUri.toString());
                                sendBroadcast(new Intent("action_finish_encode"));
                                sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + fileCopy.getAbsolutePath())));
                                Toast.makeText(getApplicationContext(), getString(R.string.complete_convert), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(this, getString(R.string.cannot_convert_this_file), Toast.LENGTH_SHORT).show();
                            }
                            // Runs after both success and failure of the copy; the return skips
                            // the shared finishConversion at the end.
                            finishConversion();
                            return;
                        }
                    }
                    // Android 11 and above: copy the temp output into the MediaStore entry
                    if (StorageHelper.isAndroid11OrAbove()) {
                        File file = new File(tempOutputPath);
                        if (StorageHelper.copyFileToUri(this, outputUri, file)) {
                            try {
                                ContentValues contentValues = new ContentValues();
                                // Size and duration are read from outputPath, the path the entry
                                // stands for, rather than from the temp file.
                                contentValues.put(MediaStore.Audio.Media.SIZE, new File(outputPath).length());
                                contentValues.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                                contentValues.put(MediaStore.Audio.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                                contentValues.put(MediaStore.Audio.Media.DATE_TAKEN, System.currentTimeMillis());
                                contentValues.put(MediaStore.Audio.Media.DURATION, MediaUtils.getMediaDuration(outputPath));
                                // Clearing IS_PENDING publishes the entry so other apps can see
                                // it.
                                contentValues.put(MediaStore.Audio.Media.IS_PENDING, 0);
                                contentValues.put(MediaStore.Audio.Media.DATA, outputPath);
                                getContentResolver().update(outputUri, contentValues, null, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The temp file is deleted whether or not the entry update succeeded.
                            if (file.exists()) {
                                file.delete();
                            }
                            // An empty string is stored in the tree column here, while the copy
                            // branch above stores treeUri.
                            database.insertAudio(new File(outputPath).getName(),
                                    outputPath,
                                    (long) MediaUtils.getMediaDuration(outputPath),
                                    getFileSizeText(outputPath),
                                    "",
                                    outputUri.toString());
                            sendBroadcast(new Intent("action_finish_encode"));
                            Toast.makeText(getApplicationContext(), getString(R.string.complete_convert), Toast.LENGTH_SHORT).show();
                        } else {
                            // The temp file and the pending entry are removed, and the user told.
                            file.delete();
                            deletePendingEntry();
                            Toast.makeText(getApplicationContext(), getString(R.string.cannot_convert_this_file), Toast.LENGTH_SHORT).show();
                        }
                        finishConversion();
                        return;
                    }
                }
                // A result of -1 counts as failure, and then no MediaStore row, broadcast or toast
                // follows.
                if (database.insertAudio(new File(outputPath).getName(),
                        outputPath,
                        (long) MediaUtils.getMediaDuration(outputPath),
                        getFileSizeText(outputPath),
                        "",
                        null) != -1) {
                    addToMediaStore(getApplicationContext(), outputPath);
                    sendBroadcast(new Intent("action_finish_encode"));
                    sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + outputPath)));
                    Toast.makeText(getApplicationContext(), getString(R.string.complete_convert), Toast.LENGTH_SHORT).show();
                }
            } else {

                // Reset here so the next run is not treated as cancelled; the file removed is the
                // encoder's own output.
                MainActivity.cancelState = 0;
                handler.removeCallbacksAndMessages(null);
                com.arthenica.mobileffmpeg.FFmpeg.cancel();
                File file = new File(encoderOutputPath());
                if (file.exists()) {
                    file.delete();
                }
                deletePendingEntry();
                Toast.makeText(getApplicationContext(), getString(R.string.cancel_convert), Toast.LENGTH_SHORT).show();
            }
            finishConversion();
        } else if (returnCode == 255) {
            // Return code 255 resets cancelState, removes the pending entry and stops without a
            // toast.
            MainActivity.cancelState = 0;
            deletePendingEntry();
            finishConversion();
        } else {
            // Every other return code deletes the encoder output when a run was started,
            // broadcasts "FAIL" and stops the service.
            if (outputPath != null) {
                File file = new File(encoderOutputPath());
                if (file.exists()) {
                    file.delete();
                }
            }
            sendBroadcast(new Intent("FAIL"));
            stopSelf();
            Toast.makeText(getApplicationContext(), getString(R.string.cannot_convert_this_file), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches to megabytes at 1000 KB rather than 1024, so 1010 KB gives 1010 / 1024 ≈ 0.986,
     * which is "0.99 Mb", while 500 KB gives "500.00 Kb".
     */
    private String getFileSizeText(String path) {
        double sizeInKb = MediaUtils.getFileSize(new File(path)) / 1024;
        if (sizeInKb >= 1000) {
            return new BigDecimal(sizeInKb / 1024).setScale(2, BigDecimal.ROUND_HALF_EVEN) + " Mb";
        } else {
            return new BigDecimal(sizeInKb).setScale(2, BigDecimal.ROUND_HALF_EVEN) + " Kb";
        }
    }

    /**
     * The final update sends 100 to MainActivity before stopForeground(true) removes the
     * notification and stopSelf ends the service.
     */
    private void finishConversion() {
        handler.removeCallbacksAndMessages(null);
        updateNotification(true, "");
        stopForeground(true);
        stopSelf();
    }

    /**
     * The file ffmpeg writes: the temp path on Android 11 and above, otherwise the output path.
     */
    private String encoderOutputPath() {
        return StorageHelper.isAndroid11OrAbove() ? tempOutputPath : outputPath;
    }

    /**
     * On Android 11 and above, removes the MediaStore entry made for this run while it is still
     * pending, that is, when the run ends without its output.
     */
    private void deletePendingEntry() {
        if (StorageHelper.isAndroid11OrAbove() && outputUri != null) {
            getContentResolver().delete(outputUri, null, null);
        }
    }

    /**
     * Only sets cancelled, stops the encoder and deletes its output. The notification is not
     * updated, and the completion callback may still run with finished set.
     */
    private void cancelConversion() {
        cancelled = true;
        com.arthenica.mobileffmpeg.FFmpeg.cancel();
        // outputPath stays null until the first start, so a stop before any start skips the
        // delete.
        if (outputPath != null) {
            File file = new File(encoderOutputPath());
            file.delete();
        }
        stopForeground(true);
        stopSelf();
    }

    public void registerStatisticsListener() {
        // Called from onCreate, so the listener is in place before any start command runs the
        // encoder.
        Config.enableStatisticsCallback(this::onStatistics);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        database = new DatabaseHelper(getApplicationContext());
        handler = new Handler();
        treeUri = PreferenceStore.getInstance(this).get("treeUri", String.class, null);
        registerStatisticsListener();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            Data data;
            switch (action) {
                case "action_start_convert":
                    // A start intent must carry the DATA parcel; without it, the data.getCommand
                    // call below throws.
                    data = intent.getParcelableExtra("DATA");
                    finished = false;
                    cancelled = false;
                    command = data.getCommand();
                    outputPath = data.getOutputPath();
                    title = data.getTitle();
                    artist = data.getArtist();
                    album = data.getAlbum();
                    totalSeconds = data.getTotalSeconds();
                    if (StorageHelper.isAndroid11OrAbove()) {
                        // On Android 11 and above the entry is created in Music/AudioConvert
                        // before encoding, so completion can copy into it or delete it.
                        outputUri = StorageHelper.insertAudioToMediaStore(getApplicationContext(), new File(outputPath), Environment.DIRECTORY_MUSIC + File.separator + "AudioConvert", "audio/*");
                        tempOutputPath = intent.getStringExtra("extra_temp_output_path");
                    }
                    // The encoder starts before the foreground notification, and FFmpegTask runs
                    // asynchronously, so onStartCommand returns quickly.
                    runConversion(command);
                    startForegroundNotification();
                    Toast.makeText(getApplicationContext(), getString(R.string.start_convert), Toast.LENGTH_SHORT).show();
                    break;
                case "action_stop_convert":
                    cancelConversion();
                    break;
                default:
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * When isStop is true, the notification shows the full length at 100% and MainActivity
     * receives 100. Otherwise the time in progressLine becomes a percentage of totalSeconds. For
     * example, 50 of 200 seconds gives 50 * 100 / 200 = 25.
     */
    public void updateNotification(boolean isStop, String progressLine) {
        if (isStop) {
            // Only outputPath is checked here; the MainActivity message below is sent either way.
            if (new File(outputPath).exists()) {
                try {
                    progress = (int) MediaUtils.parseProgressTime(progressLine, totalSeconds) / totalSeconds;
                    notificationBuilder.setContentText(MediaUtils.formatDuration(totalSeconds * 1000) + " / " + MediaUtils.formatDuration(totalSeconds * 1000) + " (100%) ");
                    notification = notificationBuilder.build();
                    notificationManager.notify(NOTIFICATION_ID, notification);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            if (MainActivity.mainHandler != null) {
                Message msg = MainActivity.mainHandler.obtainMessage(MainActivity.MSG_PROGRESS, 100);
                MainActivity.mainHandler.sendMessage(msg);
            }
        } else {
            String filePath;
            // Updates wait until the file ffmpeg is writing exists.
            if (StorageHelper.isAndroid11OrAbove()) {
                filePath = tempOutputPath;
            } else {
                filePath = outputPath;
            }
            if (new File(filePath).exists()) {
                int duration;
                try {

                    duration = (int) (MediaUtils.parseProgressTime(progressLine, totalSeconds));
                    progress = duration * 100 / totalSeconds;
                    // Zero is skipped, so lines before any time has passed leave the text as it
                    // was; values over 100 are skipped too.
                    if (progress > 0 && progress <= 100) {
                        notificationBuilder.setContentText(MediaUtils.formatDuration(duration * 1000) + " / " + MediaUtils.formatDuration(totalSeconds * 1000) + " (" + progress + "%) ");
                        notification = notificationBuilder.build();
                        notificationManager.notify(NOTIFICATION_ID, notification);

                        if (MainActivity.mainHandler != null) {
                            // The message carries the percentage as an Integer object with what
                            // set to MSG_PROGRESS; the handler is static and may be null when no
                            // activity is attached.
                            Message msg = MainActivity.mainHandler.obtainMessage(MainActivity.MSG_PROGRESS, progress);
                            MainActivity.mainHandler.sendMessage(msg);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
