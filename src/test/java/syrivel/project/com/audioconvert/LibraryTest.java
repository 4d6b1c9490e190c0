/*
 * Exercises the library of saved conversions that MainActivity's toolbar opens: the newest-first
 * list, search, playback, the options sheet, rename, delete and multi-select delete. Each test
 * first calls open, which saves files into the audio directory under a temporary folder, registers
 * them with the media store and the database, and then shows the library. Results are checked
 * three ways over the same data: rows for what the list shows, saved for the database rows and
 * store for the media store's audio entries. The dialog helpers act on the latest dialog shown,
 * and idle drains the main looper after each tap so that its effects can be asserted.
 */
package syrivel.project.com.audioconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import syrivel.project.com.audioconvert.host.MediaHost;
import syrivel.project.com.audioconvert.model.AudioSave;
import syrivel.project.com.audioconvert.utils.DatabaseHelper;
import syrivel.project.com.audioconvert.utils.MediaUtils;
import syrivel.project.com.audioconvert.utils.StorageHelper;
import syrivel.project.com.audioconvert.view.activity.MainActivity;
import syrivel.project.com.audioconvert.view.fragment.HistoryFragment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 9: the library of saved conversions, opened from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private MainActivity activity;
    /**
     * The HistoryFragment found after the library action; find looks up views under its root.
     */
    private HistoryFragment library;
    private DatabaseHelper db;
    /**
     * The audio directory StorageHelper gives after the install; open writes files here and path
     * builds expected paths from it.
     */
    private File dir;

    /** Saves the named files in this order (file, media-store row, library row) and opens the library. */
    private void open(String... names) throws Exception {
        app = RuntimeEnvironment.getApplication();
        // MediaHost is installed on the test's temporary folder before the audio directory is read
        // and before any file is made.
        MediaHost.install(app, tmp.getRoot());
        dir = new File(StorageHelper.getAudioDirectory());
        db = DatabaseHelper.getInstance(app);
        // Files are saved in argument order, and the list shows them newest first, so
        // open("alpha.mp3", "beta.mp3", "gamma.mp3") lists gamma, beta, alpha.
        for (String name : names) {
            File f = MediaHost.make(new File(dir, name));
            MediaHost.add(app, f);
            // The database row gets the name, path, duration as MediaHost measures it and the
            // formatted size; the last two fields are left empty.
            db.insertAudio(name, f.getPath(), MediaHost.duration(f.getPath()), MediaUtils.formatSize(f.length()), "", "");
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MediaHost.idle();
        MediaHost.untilBackgroundDone(() -> ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.action_library, 0));
        // When several HistoryFragment instances exist, the last one in the manager's list wins;
        // if none exists, library stays null and find throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof HistoryFragment) library = (HistoryFragment) f;
        }
        // the rows reach the list the adapter reads only on the main thread, with the notice
        assertEquals(0, ((RecyclerView) find(R.id.recycle_view)).getAdapter().getItemCount());
        MediaHost.idle();
    }

    private <T extends View> T find(int id) {
        // requireView throws while the fragment has no view, so find only works once open has
        // shown the library.
        return library.requireView().findViewById(id);
    }

    /** The names the list shows, top to bottom. */
    private List<String> rows() {
        RecyclerView list = find(R.id.recycle_view);
        // The list is measured and laid out at 480 by 2000 pixels so that the RecyclerView creates
        // its row children; rows that fall below that height are not read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> names = new ArrayList<>();
        // After layout, child order is top-to-bottom order, so each child's name_song text goes
        // into names in display order.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name_song)).getText().toString());
        }
        return names;
    }

    private View row(int position) {
        // rows is called for its layout pass alone; without it the holder may not exist, and
        // findViewHolderForAdapterPosition would return null and throw here.
        rows();
        return ((RecyclerView) find(R.id.recycle_view)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the row's options sheet and taps the button with id there. */
    private void option(int position, int id) {
        // The more icon opens the row's options sheet, which is then the latest dialog, and the
        // button is looked up there.
        row(position).findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        // Drains the main looper so anything the tap posted has run before the caller checks the
        // result.
        idle();
    }

    private void rename(int position, String name) {
        option(position, R.id.btn_rename);
        // The field is filled with setText, which still goes through its input filters, so the
        // rename test can show a dotted name being emptied.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtRename)).setText(name);
        dialog.findViewById(R.id.btnYes).performClick();
        idle();
    }

    /**
     * Presses the positive button of the latest dialog, which must be an AlertDialog; callers
     * drain the looper themselves afterwards.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper; it does not move the clock, unlike
        // the idleFor calls in the playback test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The media-store audio rows' files. */
    private List<String> store() {
        List<String> paths = new ArrayList<>();
        // Only the DATA column of the external audio rows is read, sorted by _data, so the result
        // is alphabetical whatever the insertion order, e.g. beta before delta.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, null, null, "_data")) {
            while (c.moveToNext()) paths.add(c.getString(0));
        }
        return paths;
    }

    private List<String> saved() {
        List<String> paths = new ArrayList<>();
        // Each database row becomes "name path" in getAllAudio's order; the rename test expects a
        // renamed row to keep its place ahead of beta.
        for (AudioSave save : db.getAllAudio()) paths.add(save.getName() + " " + save.getPath());
        return paths;
    }

    private String path(String name) {
        // The expected path of a file in the audio directory; the file need not exist.
        return new File(dir, name).getPath();
    }

    @Test
    public void listsNewestFirstSearchesAndPlays() throws Exception {
        open("alpha.mp3", "beta.mp3", "gamma.mp3");
        // The three saves, made alpha first, are listed in reverse.
        assertEquals(Arrays.asList("gamma.mp3", "beta.mp3", "alpha.mp3"), rows());

        SearchView search = (SearchView) ((Toolbar) find(R.id.toolbar)).getMenu().findItem(R.id.itemSearch).getActionView();
        // The query matches regardless of case: "BET" keeps only beta.mp3, and an empty query
        // brings all three rows back.
        search.setQuery("BET", false);
        assertEquals(Arrays.asList("beta.mp3"), rows());
        search.setQuery("", false);
        assertEquals(3, rows().size());

        // A tap on the top row, gamma.mp3, opens the playback dialog fragment under the tag
        // "dialog_playback".
        row(0).performClick();
        idle();
        DialogFragment playback = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_playback");
        assertNotNull(playback);
        android.app.Dialog dialog = playback.requireDialog();
        assertEquals("gamma.mp3", ((TextView) dialog.findViewById(R.id.file_name_text_view)).getText().toString());
        SeekBar bar = dialog.findViewById(R.id.seekbar);
        // The bar's maximum is the file's duration as MediaHost measures it, so progress is
        // counted in the same unit.
        assertEquals(MediaHost.duration(path("gamma.mp3")), bar.getMax());
        // Advances the main looper's clock by 1100 ms; progress only has to reach 900, leaving
        // slack, to show that playback started by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        int played = bar.getProgress();
        assertTrue("plays: " + played, played >= 900);

        // The play button now pauses, and over another 1100 ms progress must stay within 150 of
        // the paused value.
        dialog.findViewById(R.id.fab_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("paused", played, bar.getProgress(), 150);

        // Six right-arrow presses step the bar; only a total jump of more than 500 past the paused
        // point is required.
        for (int i = 0; i < 6; i++) bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int target = bar.getProgress();
        assertTrue(target > played + 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Exact equality after another 1100 ms shows that the player stays paused at the sought
        // point, and the current-time label shows that point through formatDuration.
        assertEquals("seeks", target, bar.getProgress());
        assertEquals(MediaUtils.formatDuration(target), ((TextView) dialog.findViewById(R.id.current_progress_text_view)).getText().toString());

        // a file gone since the list was read, which the player refuses as a device's does:
        // nothing plays, and the button offers play, also after a drag of the bar
        playback.dismiss();
        idle();
        assertTrue(new File(path("alpha.mp3")).delete());
        ShadowMediaPlayer.addException(DataSource.toDataSource(path("alpha.mp3")), new IOException("setDataSource failed."));
        // alpha.mp3, the oldest save, is the bottom row at index 2.
        row(2).performClick();
        idle();
        dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_playback")).requireDialog();
        ImageView play = dialog.findViewById(R.id.fab_play);
        // getCreatedFromResId tells which drawable the button shows; it must remain the play icon
        // before and after both the drag and the tap.
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        ((SeekBar) dialog.findViewById(R.id.seekbar)).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        play.performClick();
        idle();
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void optionsSheetSharesOpensAndShowsDetails() throws Exception {
        open("alpha.mp3");
        // The sheet's title repeats the row's file name.
        row(0).findViewById(R.id.iv_more).performClick();
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("alpha.mp3", ((TextView) sheet.findViewById(R.id.btn_title)).getText().toString());
        assertEquals("no ringtone under scoped storage", View.GONE, sheet.findViewById(R.id.btn_set_ringtone).getVisibility());
        sheet.findViewById(R.id.btn_share).performClick();
        assertFalse(sheet.isShowing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/*", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".provider", stream.getAuthority());

        option(0, R.id.btn_open_file);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(stream, open.getData());
        assertEquals("audio/*", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Detail values carry labels in front, so only the ": value" endings are compared.
        option(0, R.id.btn_detail);
        android.app.Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) details.findViewById(R.id.tvTitle)).getText().toString().endsWith(": alpha.mp3"));
        assertTrue(((TextView) details.findViewById(R.id.tvFilePath)).getText().toString().endsWith(": " + path("alpha.mp3")));
    }

    @Test
    public void renameRefusesBadOrTakenNamesThenMovesFileRowAndStoreEntry() throws Exception {
        open("alpha.mp3", "beta.mp3");
        // Row 1 is alpha.mp3, because the newer beta.mp3 sits at row 0.
        row(1).findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_rename).performClick();
        EditText field = ShadowDialog.getLatestDialog().findViewById(R.id.edtRename);
        assertEquals("extension left out", "alpha", field.getText().toString());
        // The field's filter drops a typed chunk containing a dot as a whole, so "my.song" leaves
        // it empty, and submitting that gives the empty-name toast.
        field.setText("my.song");
        assertEquals("typed chunk with a dot dropped", "", field.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertEquals(activity.getString(R.string.input_name_record_again), ShadowToast.getTextOfLatestToast());

        // Blank input, a hyphen and the taken base name "beta" are each refused with their own
        // toast, and in the taken-name case both files remain.
        rename(1, "   ");
        assertEquals(activity.getString(R.string.input_name_record_again), ShadowToast.getTextOfLatestToast());
        rename(1, "my-song");
        assertEquals(activity.getString(R.string.name_file_can_not_contain_character), ShadowToast.getTextOfLatestToast());
        rename(1, "beta");
        assertEquals(activity.getString(R.string.same_name_file), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(path("alpha.mp3")).exists());
        assertTrue(new File(path("beta.mp3")).exists());

        // ".mp3" is added to the typed base name; the file is moved, the database row keeps its
        // position with the new name and path, and the store entry changes from alpha to delta.
        rename(1, "delta");
        assertEquals(activity.getString(R.string.rename_success), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(path("alpha.mp3")).exists());
        assertTrue(new File(path("delta.mp3")).exists());
        assertEquals(Arrays.asList("delta.mp3 " + path("delta.mp3"), "beta.mp3 " + path("beta.mp3")), saved());
        assertEquals(Arrays.asList(path("beta.mp3"), path("delta.mp3")), store());
        assertEquals(Arrays.asList("beta.mp3", "delta.mp3"), rows());

        // the file went away after the list was read: the rename fails, says so, and moves nothing
        assertTrue(new File(path("beta.mp3")).delete());
        // Row 0 still names beta.mp3 even though its file has been deleted.
        rename(0, "gamma");
        assertEquals(activity.getString(R.string.fail_rename), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(path("beta.mp3"), path("delta.mp3")), store());
    }

    @Test
    public void deleteRemovesFileRowAndStoreEntry() throws Exception {
        open("alpha.mp3", "beta.mp3");
        // Row 0 is beta.mp3, the newer save, and the delete waits for the confirmation pressed
        // next.
        option(0, R.id.btn_delete);
        confirm();
        // confirm does not drain the looper, so the confirmed delete runs only here.
        idle();
        assertEquals(activity.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(path("beta.mp3")).exists());
        assertEquals(Arrays.asList("alpha.mp3 " + path("alpha.mp3")), saved());
        assertEquals(Arrays.asList(path("alpha.mp3")), store());
        assertEquals(Arrays.asList("alpha.mp3"), rows());
    }

    /** Clicks the selection bar's action with id. */
    private void action(int id) {
        // The selection bar belongs to the activity window rather than the library's view, so the
        // search starts at the decor view.
        View item = findView(activity.getWindow().getDecorView(), ActionMenuItemView.class, id);
        item.performClick();
        idle();
    }

    private CharSequence selectedCount() {
        // An id of 0 matches the first ActionBarContextView found; its title holds the selection
        // count as text.
        return ((ActionBarContextView) findView(activity.getWindow().getDecorView(), ActionBarContextView.class, 0)).getTitle();
    }

    private static View findView(View v, Class<?> type, int id) {
        // Depth first, first match wins; with a non-zero id the cast assumes type is
        // ActionMenuItemView, and an id of 0 accepts any instance of type.
        if (type.isInstance(v) && (id == 0 || ((ActionMenuItemView) v).getItemData().getItemId() == id)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findView(((ViewGroup) v).getChildAt(i), type, id);
                if (found != null) return found;
            }
        }
        // null when nothing matches, which makes action and selectedCount throw.
        return null;
    }

    @Test
    public void multiSelectCountsSelectAllAndDeletesTheSelection() throws Exception {
        open("a.mp3", "b.mp3", "c.mp3");
        ((Toolbar) find(R.id.toolbar)).getMenu().performIdentifierAction(R.id.itemDeleteAll, 0);
        idle();
        assertEquals("0", selectedCount().toString());
        // In selection mode a row tap selects instead of playing, and the other rows show their
        // checkboxes.
        row(0).performClick();
        assertEquals("1", selectedCount().toString());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.checkbox).getVisibility());
        // Select-all with one row already chosen gives 3, not 4; pressed again with all chosen, it
        // clears back to 0.
        action(R.id.item_check_all);
        assertEquals("checked one counted once", "3", selectedCount().toString());
        action(R.id.item_check_all);
        assertEquals("all checked: cleared", "0", selectedCount().toString());
        // Row 2 is a.mp3, the oldest, so only its file and store entry are removed and the list
        // keeps c then b.
        row(2).performClick();
        action(R.id.item_delete);
        confirm();
        MediaHost.idle();
        assertFalse(new File(path("a.mp3")).exists());
        assertEquals(Arrays.asList(path("b.mp3"), path("c.mp3")), store());
        assertEquals(Arrays.asList("c.mp3", "b.mp3"), rows());

        ((Toolbar) find(R.id.toolbar)).getMenu().performIdentifierAction(R.id.itemDeleteAll, 0);
        idle();
        action(R.id.item_check_all);
        assertEquals("2", selectedCount().toString());
        action(R.id.item_delete);
        confirm();
        MediaHost.idle();
        assertTrue(saved().isEmpty());
        assertTrue(store().isEmpty());
        assertFalse(new File(path("b.mp3")).exists() || new File(path("c.mp3")).exists());
        assertEquals(View.VISIBLE, find(R.id.tv_no_audio).getVisibility());
    }
}
