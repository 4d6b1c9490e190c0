/*
 * Robolectric tests that run the convert screen the way a user reaches it. Each test first makes
 * media files in a temporary folder with MediaHost.make, then installs the host over that folder,
 * and only then calls open, so the tab lists contain the new files. open starts MainActivity, taps
 * the first row of a tab, and waits for ConvertFragment to replace the main container. The small
 * helpers (view, text, tap, icon, menu, drag, dialog) all read the screen field or the latest
 * window or dialog, so they only work after open has returned.
 */
package syrivel.project.com.audioconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.halilibo.bettervideoplayer.BetterVideoPlayer;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import syrivel.project.com.audioconvert.custom.RangeSeekBar;
import syrivel.project.com.audioconvert.host.MediaHost;
import syrivel.project.com.audioconvert.model.AudioSave;
import syrivel.project.com.audioconvert.model.Data;
import syrivel.project.com.audioconvert.service.ConvertService;
import syrivel.project.com.audioconvert.utils.DatabaseHelper;
import syrivel.project.com.audioconvert.utils.StorageHelper;
import syrivel.project.com.audioconvert.view.activity.MainActivity;
import syrivel.project.com.audioconvert.view.fragment.ConvertFragment;
import syrivel.project.com.audioconvert.view.video.VideoTimelineView;

/**
 * The convert screen as the app opens it: MainActivity over the host's media, a tapped row probed
 * and opened in ConvertFragment (jobs 5 to 8).
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertScreenTest {
    /**
     * A fresh root per test holds the made media and the files the tests create, and JUnit deletes
     * it when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Both fields are set by open, and the view helpers read screen, so a test must call open
     * before it uses them.
     */
    private MainActivity activity;
    private ConvertFragment screen;

    /** Starts the app over the media made so far and taps the first row of tab (0 video, 1 audio). */
    private void open(int tab) throws Exception {
        // setup() drives the activity through create, start and resume, so the view pager and its
        // tab fragments exist before the lists are read.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs pending loopers and background work once, so the tab lists are filled before their
        // first row is read.
        MediaHost.idle();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // requireView throws if the tab fragment has no view yet, so this relies on setup having
        // laid out the chosen tab.
        RecyclerView list = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).requireView().findViewById(R.id.recycle_view);
        // The click does not open the fragment within this call, so until keeps polling rather
        // than idling the looper once.
        list.getChildAt(0).performClick();
        until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.lnMain) instanceof ConvertFragment);
        screen = (ConvertFragment) activity.getSupportFragmentManager().findFragmentById(R.id.lnMain);
    }

    /** Runs the app's loopers and background work until done holds, for at most about 30 s. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // 600 rounds with a 50 ms sleep give the bound of about 30 s. The condition is checked
        // before each round, so a condition that already holds costs no wait.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            MediaHost.idle();
            Thread.sleep(50);
        }
        // When time runs out, this assertion fails the test instead of letting it continue on a
        // screen that is not ready.
        assertTrue(done.getAsBoolean());
    }

    private <T extends View> T view(int id) {
        // The lookup is scoped to the fragment's view, so ids that also exist in the activity
        // layout resolve to the convert screen.
        return screen.requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tap(int id) {
        view(id).performClick();
        // Idling after the click runs the work the click posted, such as popups and toasts, before
        // the test makes its assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int icon(int id) {
        // The shadow records which resource a drawable was created from, so the play and pause
        // states are compared by their R.drawable ids.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private String toast(int id) {
        return activity.getString(id);
    }

    /** The titles of the popup menu on screen; picks the one titled pick, if given. */
    private static List<String> menu(String pick) {
        // mViews holds the window roots in the order they were added, so the popup menu is taken
        // to be the last root.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView list = find(roots.get(roots.size() - 1));
        List<String> titles = new ArrayList<>();
        // If no ListView is found, the loop never runs and an empty list is returned; the tests
        // read that as no menu having opened.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            titles.add(String.valueOf(list.getAdapter().getItem(i)));
            // The item is clicked as soon as it matches, but the loop still goes on to collect
            // every title.
            if (titles.get(i).equals(pick)) list.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return titles;
    }

    private static ListView find(View v) {
        // The search is depth-first and returns the first ListView it meets, or null when the tree
        // holds none.
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView list = find(((ViewGroup) v).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /** A finger pressed at x, moved to toX and lifted there. */
    private static void drag(View v, float x, float toX) {
        // All three events share down time t, and their event times step by 10 ms. Only x changes;
        // y stays at 5 pixels from the view's top.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog dialog(int field, String value) {
        // This takes the most recently shown dialog, so it must be called after the tap that opens
        // it. It only sets the text; the caller presses OK.
        Dialog d = ShadowDialog.getLatestDialog();
        EditText edit = d.findViewById(field);
        edit.setText(value);
        return d;
    }

    /** Job 5: the bar spans the clip, play stops at the selection's end, and a zero-second selection is refused. */
    @Test
    public void audioModePlaysTheSelection() throws Exception {
        // Called with only a path, make produces the host's default media. install has to come
        // after make so the host lists the new file.
        File song = MediaHost.make(new File(tmp.getRoot(), "song.mp3"));
        MediaHost.install(RuntimeEnvironment.getApplication(), tmp.getRoot());
        open(1);
        RangeSeekBar bar = view(R.id.range_seek_bar);
        assertEquals(View.VISIBLE, view(R.id.viewAudio).getVisibility());
        assertEquals(View.GONE, view(R.id.video_timeline).getVisibility());
        assertEquals(MediaHost.duration(song.getPath()), (long) bar.getAbsoluteMaxValue());
        // The thumbs travel from start to start plus width, so a value v maps to x = start + width
        // * v / max. With a 10000 ms maximum, 2000 ms lands one fifth of the way along the track.
        float start = bar.getPaddingLeft() + bar.getHeight() / 2f;
        float width = bar.getWidth() - bar.getPaddingRight() - bar.getHeight() / 2f - start;
        // Pressing at the right edge grabs the max thumb and moves it down to 2000 ms; the 20 ms
        // tolerance absorbs pixel rounding.
        drag(bar, bar.getWidth(), start + width * 2000f / bar.getAbsoluteMaxValue());
        assertEquals(2000, bar.getSelectedMaxValue(), 20);

        tap(R.id.iv_play_pause);
        MediaPlayer player = ReflectionHelpers.getField(screen, "audioPlayer");
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_pause_video, icon(R.id.iv_play_pause));
        // 2600 ms of looper time runs past the 2000 ms end of the selection. Playback then stops,
        // the icon returns to play and the position rewinds to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play_video, icon(R.id.iv_play_pause));
        assertEquals(0, player.getCurrentPosition());

        // The min thumb, pushed past the max, stops at it and leaves a zero-length selection. The
        // drag, play and convert are then refused: a time_fail toast and no started service.
        drag(bar, start, bar.getWidth());
        assertEquals(bar.getSelectedMaxValue(), bar.getSelectedMinValue());
        assertEquals(toast(R.string.time_fail), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        tap(R.id.iv_play_pause);
        assertEquals(toast(R.string.time_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(player.isPlaying());
        tap(R.id.convert);
        assertNull(shadowOf(activity).getNextStartedService());
    }

    /** Job 6: frames and handles of the timeline; the preview loops inside the selection. */
    @Test
    public void videoModeLoopsThePreviewInTheSelection() throws Exception {
        // The extra arguments are ffmpeg options that generate a 5 s, 320x240 test pattern clip.
        File clip = MediaHost.make(new File(tmp.getRoot(), "clip.mp4"), "-f", "lavfi", "-i", "testsrc=d=5:s=320x240", "-t", "5");
        MediaHost.install(RuntimeEnvironment.getApplication(), tmp.getRoot());
        open(0);
        VideoTimelineView timeline = view(R.id.video_timeline);
        BetterVideoPlayer player = view(R.id.bvp);
        assertEquals(View.GONE, view(R.id.viewAudio).getVisibility());
        assertEquals(MediaHost.duration(clip.getPath()), timeline.getVideoLength());
        // The timeline is drawn once; the test then waits until frames holds one more entry than
        // frameCount.
        timeline.draw(new Canvas(Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888)));
        List<Bitmap> frames = ReflectionHelpers.getField(timeline, "frames");
        int count = ReflectionHelpers.getField(timeline, "frameCount");
        until(() -> frames.size() == count + 1);
        assertTrue(count > 0 && frames.stream().allMatch(b -> b != null && !b.isRecycled()));

        // The handles are inset 16 dp on each side, so the track is the width minus 32 dp and
        // progress is (x - left) / track.
        float left = 16 * activity.getResources().getDisplayMetrics().density;
        float track = timeline.getWidth() - 2 * left;
        // The right handle is dragged from the end to 40%, then the left handle from the start to
        // 10%.
        drag(timeline, left + track, left + track * 0.4f);
        drag(timeline, left, left + track * 0.1f);
        assertEquals(0.1f, timeline.getLeftProgress(), 0.01f);
        assertEquals(0.4f, timeline.getRightProgress(), 0.01f);

        tap(R.id.iv_play);
        assertTrue(player.isPlaying());
        // The 10% to 40% selection of the 5 s clip is about 1500 ms, so 1700 ms of looper time
        // passes its end and playback stops. The second play repeats this from the selection
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play_video, icon(R.id.iv_play));
        tap(R.id.iv_play);
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        assertFalse(player.isPlaying());

        // The left handle is moved to 45%, past the right handle at 40%, after which play is
        // refused with time_fail.
        drag(timeline, left + track * 0.1f, left + track * 0.45f);
        ShadowToast.reset();
        tap(R.id.iv_play);
        assertEquals(toast(R.string.time_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(player.isPlaying());
    }

    /** Job 7 on an MP4 video: format and bitrate menus, metadata, file name and details dialogs. */
    @Test
    public void optionsMenusAndDialogs() throws Exception {
        File clip = MediaHost.make(new File(tmp.getRoot(), "clip.mp4"), "-f", "lavfi", "-i", "testsrc=d=5:s=320x240", "-t", "5");
        MediaHost.install(RuntimeEnvironment.getApplication(), tmp.getRoot());
        // Recording taken.mp3 in the database is what lets the name dialog report the name "taken"
        // as existing.
        File taken = tmp.newFile("taken.mp3");
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertAudio(taken.getName(), taken.getPath(), 3000L, "1 KB", "", null);
        open(0);
        // An MP4 source starts on AAC (Copy). That format offers no bitrate items and refuses
        // metadata, which the next steps check.
        assertEquals("AAC (Copy)", text(R.id.tv_format));
        tap(R.id.spin_bitrate);
        assertTrue(menu(null).isEmpty());
        tap(R.id.btn_info);
        assertEquals("AAC " + toast(R.string.msg_cannot_add_meta_data), ShadowToast.getTextOfLatestToast());

        tap(R.id.spin_format);
        // Picking M4A also sets its default bitrate of 128kbps, which the next line checks.
        assertEquals(List.of("AAC (Copy)", "MP3", "WAV", "M4A", "AAC"), menu("M4A"));
        assertEquals("M4A", text(R.id.tv_format));
        assertEquals("128kbps", text(R.id.tv_bitrate));
        tap(R.id.spin_bitrate);
        assertEquals(List.of("128kbps", "192kbps", "256kbps"), menu("256kbps"));
        assertEquals("256kbps", text(R.id.tv_bitrate));
        tap(R.id.spin_format);
        menu("WAV");
        tap(R.id.btn_info);
        assertEquals("WAV " + toast(R.string.msg_cannot_add_meta_data), ShadowToast.getTextOfLatestToast());
        tap(R.id.spin_format);
        menu("MP3");
        tap(R.id.spin_bitrate);
        assertEquals(List.of("128kbps", "160kbps", "192kbps", "256kbps", "320kbps"), menu("320kbps"));
        assertEquals("320kbps", text(R.id.tv_bitrate));

        tap(R.id.btn_info);
        Dialog info = ShadowDialog.getLatestDialog();
        // Each pass fills all three fields and then blanks one. OK is refused with
        // cannot_empty_name and the dialog stays open; the field's name labels any failure.
        for (int field : new int[]{R.id.edt_title, R.id.edt_artist, R.id.edt_album}) {
            ShadowToast.reset();
            dialog(R.id.edt_title, "T");
            dialog(R.id.edt_artist, "A");
            dialog(R.id.edt_album, "B");
            dialog(field, "");
            info.findViewById(R.id.btn_ok).performClick();
            assertEquals(activity.getResources().getResourceEntryName(field), toast(R.string.cannot_empty_name), ShadowToast.getTextOfLatestToast());
            assertTrue(info.isShowing());
        }
        // The last pass left the album blank, so refilling it makes all three fields valid, and OK
        // closes the dialog and stores the title.
        dialog(R.id.edt_album, "B").findViewById(R.id.btn_ok).performClick();
        assertFalse(info.isShowing());
        assertEquals("T", screen.title);

        tap(R.id.btn_save);
        Dialog name = ShadowDialog.getLatestDialog();
        // Each pair holds a refused name and its expected toast: empty, containing a slash, and
        // already saved.
        String[][] refused = {{"", toast(R.string.path_not_empty)}, {"a/b", toast(R.string.name_file_can_not_contain_character)},
                {"taken", toast(R.string.name_file_exist)}};
        for (String[] c : refused) {
            ShadowToast.reset();
            dialog(R.id.edt_name_file, c[0]).findViewById(R.id.btn_local_ok).performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertTrue(name.isShowing());
        }
        // only a whole saved name is taken: "taken.mp3" merely holds "aken.mp3"
        dialog(R.id.edt_name_file, "aken").findViewById(R.id.btn_local_ok).performClick();
        assertFalse(name.isShowing());

        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_info, 0);
        shadowOf(Looper.getMainLooper()).idle();
        String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(details, details.contains(clip.getPath()) && details.contains("h264, 320x240") && details.contains("aac"));

        // AAC (Copy) picked after M4A leaves M4A mode: an .aac is asked for
        tap(R.id.spin_format);
        menu("M4A");
        tap(R.id.spin_format);
        menu("AAC (Copy)");
        tap(R.id.convert);
        // The service intent carries the task under "DATA"; its output path joins the chosen name
        // to the extension of the current format.
        Data task = shadowOf(activity).getNextStartedService().getParcelableExtra("DATA");
        assertTrue(task.getOutputPath(), task.getOutputPath().endsWith("/aken.aac"));
    }

    /** Job 8: the selection of the tapped clip converted for real by the service, stored and listed. */
    @Test
    public void convertRunsTheServiceAndStoresTheFile() throws Exception {
        MediaHost.make(new File(tmp.getRoot(), "song.mp3"));
        MediaHost.install(RuntimeEnvironment.getApplication(), tmp.getRoot());
        open(1);
        ((RangeSeekBar) view(R.id.range_seek_bar)).setSelectedMinValue(1000);
        tap(R.id.btn_save);
        dialog(R.id.edt_name_file, "made").findViewById(R.id.btn_local_ok).performClick();
        tap(R.id.convert);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals("action_start_convert", start.getAction());
        // The started intent is only recorded, so the service is built from it and startCommand
        // runs the conversion.
        ServiceController<ConvertService> service = Robolectric.buildService(ConvertService.class, start).create().startCommand(0, 1);
        File out = new File(StorageHelper.getAudioDirectory(), "made.mp3");
        // A row in the database shows the conversion has finished and the file has been stored.
        until(() -> !DatabaseHelper.getInstance(activity).getAllAudio().isEmpty());

        assertEquals(2000, MediaHost.duration(out.getPath()), 100);
        List<AudioSave> saved = DatabaseHelper.getInstance(activity).getAllAudio();
        assertEquals(1, saved.size());
        assertEquals(out.getPath(), saved.get(0).getPath());
        assertEquals("made.mp3", saved.get(0).getName());
        // The MediaStore row for the output path must be published (is_pending 0) with a size
        // equal to the file's length.
        try (Cursor row = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"is_pending", "_size"}, "_data = ?", new String[]{out.getPath()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(0, row.getInt(0));
            assertEquals(out.length(), row.getLong(1));
        }
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "action_finish_encode".equals(i.getAction())));
        assertEquals("100%", ((TextView) progress.findViewById(R.id.tv_percent)).getText().toString());
        assertFalse(progress.isShowing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // After the file moves to the audio directory, no copy of it remains in the temp
        // directory.
        assertFalse(new File(StorageHelper.getTempDirectory(activity), "made.mp3").exists());
    }
}
