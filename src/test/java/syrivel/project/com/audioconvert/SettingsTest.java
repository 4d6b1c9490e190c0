/*
 * Drives the settings screen in Robolectric. The test installs the media host on a temporary
 * folder, builds MainActivity and opens settings from the toolbar menu. It then checks the folder
 * and version texts and clicks each row, reading back the intent the activity started or the
 * dialog it showed. Each click is followed by draining the main looper, so the click's posted work
 * has run before the check. Started intents are taken from the shadow activity in order, so each
 * check reads the one its own click produced.
 */
package syrivel.project.com.audioconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import syrivel.project.com.audioconvert.host.MediaHost;
import syrivel.project.com.audioconvert.utils.StorageHelper;
import syrivel.project.com.audioconvert.view.activity.MainActivity;

/** Job 11: the settings screen, opened from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsFolderAndVersionAndStartsTheStoreMailShareAndMoreApps() throws Exception {
        // Runs before the activity is built, so the media store, permissions and counted AsyncTask
        // executor are already in place when the activity starts.
        MediaHost.install(RuntimeEnvironment.getApplication(), tmp.getRoot());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for any AsyncTasks handed to the pool during start-up and for the main looper to
        // drain, so the menu action meets a settled screen.
        MediaHost.idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        String pkg = activity.getPackageName();
        // The expected version is read from the package manager rather than written into the test,
        // so the test keeps passing when the version changes.
        String version = activity.getPackageManager().getPackageInfo(pkg, 0).versionName;

        TextView folder = activity.findViewById(R.id.source_save_file);
        assertEquals(StorageHelper.getAudioDirectory(), folder.getText().toString());
        assertEquals(activity.getString(R.string.convert) + " :" + version,
                ((TextView) activity.findViewById(R.id.current_version)).getText().toString());
        // A SavePath broadcast with a path extra is how a newly chosen folder reaches the screen;
        // once the looper has run the receiver, the folder view must show that path.
        activity.sendBroadcast(new Intent("SavePath").putExtra("path", "/storage/X/Music/"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a newly chosen folder is shown", "/storage/X/Music/", folder.getText().toString());

        click(activity, R.id.rate_app);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=" + pkg), rate.getData());

        click(activity, R.id.feedback);
        // The feedback row starts a chooser, so the mail intent is read from the chooser's
        // EXTRA_INTENT rather than from the started intent itself.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(activity.getString(R.string.app_name)));

        click(activity, R.id.other);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + pkg));

        click(activity, R.id.more_app);
        // The more-apps row shows an AlertDialog instead of starting an activity; the store search
        // starts only from its positive button.
        AlertDialog more = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.more_apps), ((TextView) more.findViewById(R.id.alertTitle)).getText().toString());
        more.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://search?q=" + pkg), shadowOf(activity).getNextStartedActivity().getData());

        click(activity, R.id.version);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.version) + ": " + version,
                ((TextView) about.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Clicks the view with the given id and drains the main looper, so any intent or dialog the
     * click posts is ready for the next assertion.
     */
    private static void click(MainActivity activity, int id) {
        View v = activity.findViewById(id);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
