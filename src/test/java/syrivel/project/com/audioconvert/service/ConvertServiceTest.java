/*
 * Runs ConvertService against a real ffmpeg, started with the same intent extras ConvertFragment
 * sends, and polls with ConvertScreenTest.until for the service to stop itself. The first test
 * checks that a failing run and a cancelled run both remove the temp output, hide the progress
 * dialog and add no database row, and that a later run still finishes. The other two check
 * DatabaseHelper's date units and pruning, and formatFileSize's strings.
 */
package syrivel.project.com.audioconvert.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.TextView;

import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import syrivel.project.com.audioconvert.ConvertScreenTest;
import syrivel.project.com.audioconvert.host.MediaHost;
import syrivel.project.com.audioconvert.model.AudioSave;
import syrivel.project.com.audioconvert.model.Data;
import syrivel.project.com.audioconvert.utils.DatabaseHelper;
import syrivel.project.com.audioconvert.utils.StorageHelper;
import syrivel.project.com.audioconvert.view.activity.MainActivity;

/**
 * ConvertService's failure and cancel paths (job 8), with the commands ConvertFragment builds, and
 * the rules of DatabaseHelper and formatFileSize.
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as ConvertFragment does: ffmpeg writes the temp file (OUT), name is the final one. */
    private ServiceController<ConvertService> convert(String name, int seconds, String... command) {
        // ffmpeg writes into the app's temp folder, while the Data extra carries the final path
        // under the audio directory, where a finished run is expected to appear.
        String temp = new File(StorageHelper.getTempDirectory(app), name).getPath();
        // Each argument containing the OUT placeholder gets the temp path, and the caller's array
        // is changed in place.
        for (int i = 0; i < command.length; i++) command[i] = command[i].replace("OUT", temp);
        Intent intent = new Intent(app, ConvertService.class).setAction("action_start_convert")
                .putExtra("DATA", new Data(command, "t", new File(StorageHelper.getAudioDirectory(), name).getPath(), 1, seconds, "a", "b"))
                .putExtra("extra_temp_output_path", temp);
        // Sent before the service starts; the test afterwards takes ShadowDialog's latest dialog
        // as the progress dialog.
        app.sendBroadcast(new Intent("dialog_decode"));
        return Robolectric.buildService(ConvertService.class, intent).create().startCommand(0, 1);
    }

    private boolean sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    /** A failed run and a cancelled one leave no partial file and no row; the next run after a cancel completes. */
    @Test
    public void failureAndCancelDeleteThePartialFile() throws Exception {
        MediaHost.install(app, tmp.getRoot());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File temp = new File(StorageHelper.getTempDirectory(app), "bad.mp3");
        // ffmpeg creates the first output, then fails on the second one.
        ServiceController<ConvertService> failed = convert("bad.mp3", 3, "-f", "lavfi", "-i", "sine=d=3", "OUT", "/nonexistent/bad.mp3");
        // Polls until the service calls stopSelf, the point at which the failure path is checked.
        ConvertScreenTest.until(() -> shadowOf(failed.get()).isStoppedBySelf());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(sent("FAIL"));
        assertFalse(temp.exists());
        assertFalse(progress.isShowing());

        File partial = new File(StorageHelper.getTempDirectory(app), "long.mp3");
        // -re makes ffmpeg read the 30 s tone at real speed, so the run lasts long enough for
        // progress to show and for the cancel to land midway.
        ServiceController<ConvertService> service = convert("long.mp3", 30, "-re", "-f", "lavfi", "-i", "sine=d=30", "OUT");
        TextView percent = progress.findViewById(R.id.tv_percent);
        ConvertScreenTest.until(() -> !percent.getText().toString().equals("0%"));
        assertTrue(progress.isShowing());
        NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 2222's text must show the total length as 00:30 and the same percent the
        // dialog shows.
        String note = shadowOf(notes).getNotification(2222).extras.getString("android.text");
        assertTrue(note, note.contains(" / 00:30 (") && note.contains(percent.getText()));
        assertTrue(partial.exists());

        progress.findViewById(R.id.tv_cancel).performClick();
        Intent stop = shadowOf(activity).getNextStartedService();
        assertEquals("action_stop_convert", stop.getAction());
        // The stop intent the dialog started is handed to the running service by hand with startId
        // 2, since Robolectric only records started services.
        service.withIntent(stop).startCommand(0, 2);
        long started = System.currentTimeMillis();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits for the pool to have no active task as well as for stopSelf, so the file and
        // database checks run after the conversion thread has ended.
        ConvertScreenTest.until(() -> pool.getActiveCount() == 0 && shadowOf(service.get()).isStoppedBySelf());
        // Ten seconds is well under the 30 s the tone would take, so passing shows the cancel
        // stopped ffmpeg early.
        assertTrue(System.currentTimeMillis() - started < 10000);
        assertFalse(partial.exists());
        assertFalse(progress.isShowing());
        assertTrue(DatabaseHelper.getInstance(app).getAllAudio().isEmpty());

        convert("next.mp3", 3, "-f", "lavfi", "-i", "sine=d=3", "OUT");
        ConvertScreenTest.until(() -> !DatabaseHelper.getInstance(app).getAllAudio().isEmpty());
        assertTrue(new File(StorageHelper.getAudioDirectory(), "next.mp3").exists());
    }

    /** Dates are stored in seconds and read back in ms; rows whose file is gone are dropped. */
    @Test
    public void databaseKeepsRowsOfExistingFiles() throws Exception {
        File kept = tmp.newFile("kept.mp3");
        File gone = tmp.newFile("gone.mp3");
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        long before = System.currentTimeMillis() / 1000;
        db.insertAudio(kept.getName(), kept.getPath(), 3000L, "1.00 KB", "", null);
        db.insertAudio(gone.getName(), gone.getPath(), 3000L, "1.00 KB", "", null);
        long after = System.currentTimeMillis() / 1000;
        assertTrue(gone.delete());

        List<AudioSave> rows = db.getAllAudio();
        assertEquals(1, rows.size());
        assertEquals(kept.getPath(), rows.get(0).getPath());
        assertEquals(3000L, rows.get(0).getDuration());
        long date = rows.get(0).getDate();
        // Read back in ms but as whole seconds: a row stored as 1700 s reads as 1700000 ms, within
        // the seconds taken before and after the inserts.
        assertTrue(date % 1000 == 0 && date >= before * 1000 && date <= after * 1000);
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT DateTime FROM ConvertAudio", null)) {
            // A count of 1 shows that the deleted file's row was removed from the table, not only
            // left out of the list.
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(date / 1000, c.getLong(0));
        }
    }

    /** 1024-based units, two decimals, the largest unit whose value is above 1. */
    @Test
    public void formatFileSize() {
        assertEquals("0.00 Bytes", ConvertService.formatFileSize(0));
        // 1024 stays in Bytes because a larger unit is chosen only when the value in it is
        // strictly above 1.
        assertEquals("1024.00 Bytes", ConvertService.formatFileSize(1024));
        assertEquals("1.50 KB", ConvertService.formatFileSize(1536));
        // 3 << 19 is 1572864 bytes, 1.5 × 1024², hence 1.50 MB; 3L << 39 below is likewise 1.5 ×
        // 1024⁴.
        assertEquals("1.50 MB", ConvertService.formatFileSize(3 << 19));
        assertEquals("2.00 GB", ConvertService.formatFileSize(2L << 30));
        assertEquals("1.50 TB", ConvertService.formatFileSize(3L << 39));
    }
}
