/*
 * Drives MainActivity under Robolectric over media files made in a temporary folder, covering the
 * two tabs, reloads on broadcasts, the outcome of tapping a file, the search screen and the MIME
 * type fallback. clip and sound make files through MediaHost.make and give each a fixed
 * modification minute, so the newest-first order is known in advance. start installs MediaHost on
 * the folder and launch builds the activity and waits with MediaHost.idle. Pages are read from the
 * pager's adapter, the screen on top from the lnMain container, and a row as its visible texts
 * joined by " | ".
 */
package syrivel.project.com.audioconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dallavan.core.adv2.AdController;
import com.dallavan.core.adv2.AdManager;
import com.google.android.material.tabs.TabLayout;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import syrivel.project.com.audioconvert.host.MediaHost;
import syrivel.project.com.audioconvert.model.VideoEntity;
import syrivel.project.com.audioconvert.utils.MediaUtils;
import syrivel.project.com.audioconvert.view.activity.MainActivity;
import syrivel.project.com.audioconvert.view.adapter.AudioAdapter;
import syrivel.project.com.audioconvert.view.fragment.AudioListFragment;
import syrivel.project.com.audioconvert.view.fragment.ConvertFragment;
import syrivel.project.com.audioconvert.view.fragment.HistoryFragment;
import syrivel.project.com.audioconvert.view.fragment.SearchFragment;
import syrivel.project.com.audioconvert.view.fragment.SettingsFragment;
import syrivel.project.com.audioconvert.view.fragment.VideoFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The start, the Video and Audio tabs, the probe of a tapped file, and search (jobs 1-4, 10). */
@RunWith(RobolectricTestRunner.class)
public class MainFlowTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit creates a new instance for every test, so this is read once per test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsTabsAndWaysIn() throws Exception {
        MainActivity a = start();
        assertNotNull(AdManager.getInstance());
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        // Exactly two tabs, Video then Audio, backed by VideoFragment and AudioListFragment at
        // pager positions 0 and 1.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Video", tabs.getTabAt(0).getText());
        assertEquals("Audio", tabs.getTabAt(1).getText());
        assertTrue(page(a, 0) instanceof VideoFragment);
        assertTrue(page(a, 1) instanceof AudioListFragment);
        // search follows the open tab
        tabs.getTabAt(1).select();
        menu(a, R.id.action_search);
        MediaHost.idle();
        RecyclerView results = top(a).getView().findViewById(R.id.rv_audio);
        assertTrue(top(a) instanceof SearchFragment && results.getAdapter() instanceof AudioAdapter);
        // Library and then settings each become the fragment in lnMain in turn.
        menu(a, R.id.action_library);
        assertTrue(top(a) instanceof HistoryFragment);
        menu(a, R.id.action_settings);
        assertTrue(top(a) instanceof SettingsFragment);
    }

    @Test
    public void videoTabListsNewestFirst() throws Exception {
        // Started while the folder is empty, so the Video page shows its "No file" label.
        MainActivity empty = start();
        TextView none = page(empty, 0).getView().findViewById(R.id.tv_no_file);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals("No file", none.getText().toString());

        // The modification minutes 1 to 4 set the order: my clip (minute 2) is newer than old
        // (minute 1).
        File old = clip("old.mp4", 1, "160x120");
        // a space defeats the extension lookup: the "video/*" fallback keeps it
        File recent = clip("my clip.mp4", 2, "176x144");
        clip("short.mp4", 3, "160x120", "-t", "0.5");
        clip("other.mkv", 4, "160x120");
        // Only after every file is registered is a new activity launched; MediaHost is already
        // installed, so launch alone is used.
        for (File f : tmp.getRoot().listFiles()) MediaHost.add(app, f);
        MainActivity a = launch();
        RecyclerView list = list(a, 0);
        // Of the four files only two are listed; short.mp4, cut to 0.5 s by -t, and other.mkv are
        // left out.
        assertEquals(2, list.getAdapter().getItemCount());
        // A row reads name, resolution, formatted size and a 00:03 duration, with the newer clip
        // at row 0.
        assertEquals("my clip.mp4 | 176x144 | " + MediaUtils.formatFileSize(recent.length()) + " | 00:03", row(list, 0));
        assertEquals("old.mp4 | 160x120 | " + MediaUtils.formatFileSize(old.length()) + " | 00:03", row(list, 1));
        assertEquals(View.GONE, page(a, 0).getView().findViewById(R.id.tv_no_file).getVisibility());
    }

    @Test
    public void audioTabReloadsOnBroadcasts() throws Exception {
        // a1.mp3 exists before start, so the first load lists it, with <unknown> in its second
        // column.
        sound("a1.mp3", 1);
        MainActivity a = start();
        RecyclerView list = list(a, 1);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("a1.mp3 | <unknown> | 00:03", row(list, 0));
        // a2.m4a is AAC-encoded at minute 2, newer than a1, so after the reload it is the top row.
        MediaHost.add(app, sound("a2.m4a", 2, "-c:a", "aac"));
        // the list the adapter reads changes only on the main thread, with the notice
        MediaHost.untilBackgroundDone(() -> app.sendBroadcast(new Intent("update_data")));
        assertEquals(1, list.getAdapter().getItemCount());
        MediaHost.idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("a2.m4a | <unknown> | 00:03", row(list, 0));
        MediaHost.add(app, sound("a3.wav", 3));
        // The action_finish_encode broadcast also reloads the list, bringing the count to 3.
        app.sendBroadcast(new Intent("action_finish_encode"));
        MediaHost.idle();
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void tapProbesAndOpensConvertScreen() throws Exception {
        // a space in the name: the player is given an encoded file: address
        clip("my movie.mp4", 1, "160x120", "-c:a", "aac", "-shortest");
        clip("voice.mp4", 2, null, "-c:a", "aac");
        clip("silent.mp4", 3, "160x120", "-map", "1:v");
        sound("song.mp3", 1);
        MainActivity a = start();
        // the interval (20 s) has passed since any ad, and the interstitial is loaded
        AdManager ads = AdManager.getInstance();
        // Setting lastShownTime to 0 puts the last ad far in the past, so the interval counts as
        // passed.
        ReflectionHelpers.setField(ads, "lastShownTime", 0L);
        ads.loadAds();
        List<Object> dismissed = new ArrayList<>();
        // Only dismissals are recorded; every other callback stays empty through Ads.
        ads.setAdListener(new Ads() {
            @Override
            public void onAdDismissed(Object ad) {
                dismissed.add(ad);
            }
        });
        try {
            RecyclerView videos = list(a, 0);
            // Newest first: row 0 is silent.mp4 (minute 3), refused as not supported; row 1 is
            // voice.mp4 (minute 2), which has audio but no video and cannot be converted; row 2 is
            // my movie.mp4 (minute 1).
            tap(videos, 0);
            assertEquals(app.getString(R.string.not_support), ShadowToast.getTextOfLatestToast());
            tap(videos, 1);
            assertEquals(app.getString(R.string.cannot_convert_this_file), ShadowToast.getTextOfLatestToast());
            // After the two refusals nothing has been placed in lnMain.
            assertNull(top(a));
            tap(videos, 2);
            Bundle args = top(a).getArguments();
            assertTrue(top(a) instanceof ConvertFragment);
            String info = args.getString("extra_info");
            // The summary has one line per stream; bitrates vary, so only digits are matched for
            // them, while the doubled spaces are part of the expected text.
            assertTrue(info, info.matches("Video: mpeg4, 160x120, \\d+ kb/s,  25 fps\nAudio: aac,  44100 Hz,  mono,  \\d+ kb/s"));
            // audio is 2 for this video source and 1 for the mp3 tapped later.
            assertEquals(2, args.getInt("audio"));
            assertTrue(args.getBoolean("extra_mp4_video"));
            assertEquals("my movie", args.<VideoEntity>getParcelable("video_enity").getTitle());
            // Exactly one ad has been dismissed by the time the convert screen is up.
            assertEquals(1, dismissed.size());

            // an audio: its own summary; the next ad waits for the interval
            a.getSupportFragmentManager().popBackStackImmediate();
            tap(list(a, 1), 0);
            args = top(a).getArguments();
            info = args.getString("extra_info");
            assertTrue(info, info.matches("Audio: mp3,  44100 Hz,  mono,  \\d+ kb/s"));
            assertEquals(1, args.getInt("audio"));
            // Still one, because the second tap falls within the interval.
            assertEquals(1, dismissed.size());
        } finally {
            // Removed in finally so that a failing assertion does not leave the listener set on
            // the shared manager instance.
            ads.setAdListener(null);
        }
    }

    @Test
    public void searchIgnoresAccentsAndTapOpensConvert() throws Exception {
        File dan = clip("dan.mp4", 1, "160x120", "-c:a", "aac", "-shortest");
        clip("other.mp4", 2, "160x120", "-c:a", "aac", "-shortest");
        MainActivity a = start();
        ContentValues title = new ContentValues();
        title.put("title", "Đàn Bầu");
        // The new title, with diacritics, is written into dan.mp4's video-store row by matching
        // _data, after the activity has started.
        app.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, title, "_data = ?",
                new String[]{dan.getAbsolutePath()});
        MediaHost.untilBackgroundDone(() -> ((Toolbar) a.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.action_search, 0));
        Fragment search = top(a);
        Toolbar toolbar = search.getView().findViewById(R.id.toolbar);
        SearchView field = (SearchView) toolbar.getMenu().findItem(R.id.itemSearch).getActionView();
        RecyclerView results = search.getView().findViewById(R.id.rv_audio);
        // The results are empty until MediaHost.idle delivers the load, and then both videos are
        // listed.
        assertEquals(0, results.getAdapter().getItemCount());
        MediaHost.idle();
        assertEquals(2, results.getAdapter().getItemCount());
        // Submitted with true; "zzz" matches nothing, which shows tv_no_file.
        field.setQuery("zzz", true);
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.tv_no_file).getVisibility());
        // "dan bau" finds "Đàn Bầu" once accents and case are set aside, and only that video
        // remains.
        field.setQuery("dan bau", true);
        MediaHost.idle();
        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals(View.GONE, search.getView().findViewById(R.id.tv_no_file).getVisibility());
        tap(results, 0);
        assertTrue(top(a) instanceof ConvertFragment);
        // The convert screen receives the entity that carries the updated title.
        assertEquals("Đàn Bầu", top(a).getArguments().<VideoEntity>getParcelable("video_enity").getTitle());
    }

    @Test
    public void mimeTypeFallsBackForNamesTheLookupRefuses() {
        // Plain names resolve through the extension lookup; with a space the given fallback is
        // returned, except that the mkv name yields "<unknow_mime_type>" despite its fallback.
        assertEquals("audio/mpeg", MediaUtils.getMimeType("/m/song.mp3", "audio/*"));
        assertEquals("video/mp4", MediaUtils.getMimeType("/m/clip.mp4", "video/*"));
        assertEquals("audio/*", MediaUtils.getMimeType("/m/my song.m4a", "audio/*"));
        assertEquals("video/*", MediaUtils.getMimeType("/m/my clip.3gp", "video/*"));
        assertEquals("<unknow_mime_type>", MediaUtils.getMimeType("/m/my clip.mkv", "video/*"));
    }

    private MainActivity start() throws Exception {
        MediaHost.install(app, tmp.getRoot());
        return launch();
    }

    private static MainActivity launch() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MediaHost.idle();
        return a;
    }

    /** A 3 s video (testsrc at size, or none when null) over the host's sine tone, modified at minute n. */
    private File clip(String name, int n, String size, String... args) throws Exception {
        List<String> all = new ArrayList<>();
        // With a size, the input is a 3 s, 25 fps testsrc pattern at that size encoded as MPEG-4;
        // the caller's extra arguments are appended after these.
        if (size != null) all.addAll(List.of("-f", "lavfi", "-i", "testsrc=d=3:r=25:s=" + size, "-c:v", "mpeg4"));
        all.addAll(List.of(args));
        return modified(MediaHost.make(new File(tmp.getRoot(), name), all.toArray(new String[0])), n);
    }

    private File sound(String name, int n, String... args) throws Exception {
        return modified(MediaHost.make(new File(tmp.getRoot(), name), args), n);
    }

    private static File modified(File f, int n) {
        // Base time plus n minutes: n = 2 gives 1_600_000_120_000 ms, one minute after n = 1, so a
        // larger n means a newer file.
        f.setLastModified(1_600_000_000_000L + n * 60_000L);
        return f;
    }

    private static Fragment page(MainActivity a, int i) {
        return ((FragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.view_pager)).getAdapter()).getItem(i);
    }

    private static RecyclerView list(MainActivity a, int i) {
        return page(a, i).getView().findViewById(R.id.recycle_view);
    }

    private static Fragment top(MainActivity a) {
        // The fragment in the lnMain container where search, library, settings and convert are
        // shown, or null when none has been placed.
        return a.getSupportFragmentManager().findFragmentById(R.id.lnMain);
    }

    private static void menu(MainActivity a, int id) throws Exception {
        // performIdentifierAction returns false when no item handled the id, which fails the test.
        assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        MediaHost.idle();
    }

    private static void tap(RecyclerView list, int position) throws Exception {
        // Draining first lets the list bind its holders before the lookup; MediaHost.idle after
        // the click waits for the work the tap started.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        MediaHost.idle();
    }

    /** The visible texts of a row, joined with " | ". */
    private static String row(RecyclerView list, int position) {
        List<String> texts = new ArrayList<>();
        // Collects the visible non-empty texts in depth-first order.
        collect(list.findViewHolderForAdapterPosition(position).itemView, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    /** An ads listener that ignores every event. */
    private static class Ads implements AdController.AdListener {
        /**
         * Every callback is empty, so a subclass overrides only what it checks, as the tap test
         * does with onAdDismissed.
         */
        public void onUserEarnedReward() {
        }

        public void onAdLoaded(Object ad) {
        }

        public void onAdDismissed(Object ad) {
        }

        public void onAdShown(Object ad) {
        }

        public void onAdFailedToLoad(Object ad, int error) {
        }

        public void onAdFailedToShow(String error) {
        }
    }
}
