/*
 * Checks small helpers on their own: VideoUtils' time strings, colour math and theme lookups
 * against the app theme, TimelineModel's array copy of its thumbnail list, and StorageHelper's
 * folders and MediaStore copying. The storage test installs MediaHost first, so folders resolve
 * inside Robolectric's external storage and media rows go to MediaStoreProvider. Media files are
 * made with a real ffmpeg.
 */
package syrivel.project.com.audioconvert.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;

import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import playerui.VideoUtils;
import syrivel.project.com.audioconvert.host.MediaHost;
import syrivel.project.com.audioconvert.view.video.TimelineModel;

import java.io.File;
import java.nio.file.Files;

/** The helpers other code may call (job 14): VideoUtils, TimelineModel and StorageHelper. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void videoUtilsTimeColourAndTheme() {
        // Milliseconds are cut to whole seconds, so 999 ms shows as 00:00.
        assertEquals("00:00", VideoUtils.formatTime(999, false));
        assertEquals("01:05", VideoUtils.formatTime(65_000, false));
        assertEquals("-01:05", VideoUtils.formatTime(65_000, true));
        // 3725000 ms is 1 h 2 min 5 s, so an hour field is added, where 65000 ms had none.
        assertEquals("01:02:05", VideoUtils.formatTime(3_725_000, false));

        // only the alpha is scaled, and rounded
        assertEquals(Color.argb(100, 0x11, 0x22, 0x33), VideoUtils.withAlpha(Color.argb(200, 0x11, 0x22, 0x33), 0.5f));
        // dark from half darkness up (luma-weighted)
        assertTrue(VideoUtils.isDarkColor(Color.BLACK));
        // In a grey all channels are equal, so the weights drop out: 127/255 counts as dark and
        // 128/255 does not, putting the limit at half.
        assertTrue(VideoUtils.isDarkColor(0xff7f7f7f));
        assertFalse(VideoUtils.isDarkColor(0xff808080));
        assertFalse(VideoUtils.isDarkColor(Color.WHITE));

        // theme values of the app's theme; what it leaves undefined gives the default
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        assertEquals(0xffff4081, VideoUtils.getThemeColor(themed, R.attr.colorAccent));
        assertEquals(0xff3f51b5, VideoUtils.getThemeColorOrDefault(themed, R.attr.colorPrimary, Color.RED));
        // maxLines is not a colour the theme defines, so the lookup fails: the given default comes
        // back, or transparent when no default is given.
        assertEquals(Color.RED, VideoUtils.getThemeColorOrDefault(themed, android.R.attr.maxLines, Color.RED));
        assertEquals(Color.TRANSPARENT, VideoUtils.getThemeColor(themed, android.R.attr.maxLines));
        assertNotNull(VideoUtils.getThemeDrawable(themed, R.attr.selectableItemBackground));
        // The same unanswerable attribute yields a null drawable.
        assertNull(VideoUtils.getThemeDrawable(themed, android.R.attr.maxLines));
    }

    @Test
    public void timelineArrayIsASnapshot() {
        TimelineModel model = new TimelineModel();
        model.getThumbnails().add(new TimelineModel.Thumbnail(0, 0, "/v.mp4", null, "0", 1));
        // Taken before the second thumbnail is added; its length staying 1 shows the array is a
        // copy, not a view of the list.
        TimelineModel.Thumbnail[] before = model.getThumbnailArray();
        model.getThumbnails().add(new TimelineModel.Thumbnail(1, 1_000_000, "/v.mp4", null, "1", 1));
        assertEquals(1, before.length);
        assertArrayEquals(model.getThumbnails().toArray(), model.getThumbnailArray());
    }

    @Test
    public void storageFoldersAndMediaStoreCopy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaHost.install(app, tmp.getRoot());

        // the output and temp folders exist once asked for (Android 11+ places)
        File music = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioConvert");
        assertEquals(music.getPath(), StorageHelper.getAudioDirectory());
        assertTrue(music.isDirectory());
        File temp = new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "AudioConvert/.temp");
        assertEquals(temp.getPath(), StorageHelper.getTempDirectory(app));
        assertTrue(temp.isDirectory());
        // true only when it had to make the folder
        File made = new File(tmp.getRoot(), "a/b");
        // The first call makes a/b and reports true; the second finds it already there and reports
        // false.
        assertTrue(StorageHelper.ensureDirectory(made.getPath()));
        assertFalse(StorageHelper.ensureDirectory(made.getPath()));

        // a pending row under Music/AudioConvert, then the bytes through the store
        File song = MediaHost.make(tmp.newFile("song.mp3"));
        // The row names only a relative path and a display name, so MediaStoreProvider builds
        // _data under external storage. is_pending 1 keeps it out of collection queries.
        Uri uri = StorageHelper.insertAudioToMediaStore(app, song, "Music/AudioConvert", "audio/mpeg");
        File stored;
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"_data", "is_pending", "mime_type"},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            stored = new File(c.getString(0));
            assertEquals(1, c.getInt(1));
            assertEquals("audio/mpeg", c.getString(2));
        }
        assertTrue(stored.getPath(), stored.getPath().endsWith("/Music/AudioConvert/song.mp3"));
        // The bytes go through the provider's openFile to the row's _data file, which is then
        // compared with the source byte for byte.
        assertTrue(StorageHelper.copyFileToUri(app, uri, song));
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(stored.toPath()));

        // no row behind the uri, or no source file: false
        Uri none = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "999");
        // Id 999 matches no row, so openFile throws FileNotFoundException and the copy reports
        // false.
        assertFalse(StorageHelper.copyFileToUri(app, none, song));
        assertFalse(StorageHelper.copyFileToUri(app, uri, new File(tmp.getRoot(), "gone.mp3")));

        // a video's address is found in the video table; an audio file has none
        File clip = MediaHost.make(tmp.newFile("clip.mp4"), "-f", "lavfi", "-i", "testsrc=d=1:s=160x120");
        // The .mp4 extension makes add file it in the video collection; the testsrc input gives it
        // a 160x120 video stream.
        Uri video = MediaHost.add(app, clip);
        assertEquals(video, StorageHelper.getVideoUriByPath(app, clip.getPath()));
        // stored is an audio file, so the video table has no row with its path.
        assertNull(StorageHelper.getVideoUriByPath(app, stored.getPath()));
    }
}
