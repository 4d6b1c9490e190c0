/*
 * Starts MainActivity under Robolectric over a folder of media files and prints each tab's label
 * followed by the visible texts of that tab's page. print walks the page's views depth first and
 * hands each RecyclerView row to collect, so one row's texts come out on one line joined by " | ".
 */
package syrivel.project.com.audioconvert;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syrivel.project.com.audioconvert.host.MediaHost;
import syrivel.project.com.audioconvert.view.activity.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app over the media files in -Dlaunch.media and prints what the screen shows.
 * Left out of the normal test run; run with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        // The folder is the launch.media system property, or the relative path "media" when it is
        // unset, and it is installed before the activity is built.
        MediaHost.install(RuntimeEnvironment.getApplication(), new File(System.getProperty("launch.media", "media")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MediaHost.idle();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("[" + tabs.getTabAt(i).getText() + "]");
            // Pages are fetched from the pager's adapter by tab index, so tab i must be page i; a
            // page with no view yields null, which print skips.
            print(((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView());
        }
    }

    /** Prints the visible texts under v: a list's rows one a line, other texts on their own. */
    private static void print(View v) {
        // A view that is null, INVISIBLE or GONE ends the walk for its whole branch, so the
        // children of a hidden group are never printed.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        } else if (v instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) v;
            // Only rows laid out as children are printed, not every adapter item; a row with no
            // visible text still prints a bare "  - ".
            for (int i = 0; i < list.getChildCount(); i++) {
                List<CharSequence> texts = new ArrayList<>();
                collect(list.getChildAt(i), texts);
                System.out.println("  - " + String.join(" | ", texts));
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }

    /**
     * Unlike print, this expects a non-null view and keeps descending after a text, gathering
     * every visible non-empty text in child order.
     */
    private static void collect(View v, List<CharSequence> texts) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
