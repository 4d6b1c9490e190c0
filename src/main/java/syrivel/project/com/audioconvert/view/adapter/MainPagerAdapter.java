/*
 * Supplies the two main tabs, video then audio, to a ViewPager. It creates both fragments once in
 * the constructor and returns the same instances on every getItem call.
 */
package syrivel.project.com.audioconvert.view.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import syrivel.project.com.audioconvert.view.fragment.AudioListFragment;
import syrivel.project.com.audioconvert.view.fragment.VideoFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    private final String[] tabTitles = new String[]{VIDEO_TITLE, AUDIO_TITLE};
    private final AudioListFragment audioFragment;
    private final VideoFragment videoFragment;

    private static final String VIDEO_TITLE = "Video";
    private static final String AUDIO_TITLE = "Audio";

    private static final int POSITION_VIDEO = 0;
    private static final int POSITION_AUDIO = 1;

    public MainPagerAdapter(FragmentManager fm) {
        // Only the visible page is resumed; the other page is held at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        audioFragment = new AudioListFragment();
        videoFragment = new VideoFragment();
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Position 0 is video and position 1 is audio, in the same order as tabTitles; any other
        // position returns null.
        switch (position) {
            case POSITION_AUDIO:
                return audioFragment;
            case POSITION_VIDEO:
                return videoFragment;
        }
        return null;
    }

}
