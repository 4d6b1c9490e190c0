/*
 * Base for the app's fragments: it keeps the attached Context, tracks whether the fragment is
 * stopped, calls the subclass's initViews once the view exists, and pushes other fragments into
 * the lnMain container on the back stack with slide animations.
 */
package syrivel.project.com.audioconvert.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

public abstract class BaseFragment extends Fragment {
    /**
     * Set in onAttach and never cleared, so getContext keeps returning the last attached context
     * after detach, where Fragment.getContext would return null.
     */
    private Context hostContext = null;
    /**
     * True from onStop until the next onResume; the two navigation methods read it to choose how
     * to commit.
     */
    public boolean stopped = false;

    @Override
    public Context getContext() {
        if (hostContext != null) {
            return hostContext;
        }

        return super.getContext();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hostContext = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        stopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    public abstract void initViews();

    public void replaceFragment(BaseFragment fragment) {
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.animation_left_to_right, R.anim.animation_right_to_left, R.anim.animation_left_to_right, R.anim.animation_right_to_left)
                .replace(R.id.lnMain, fragment).addToBackStack(null);

        // A plain commit after the state has been saved throws IllegalStateException, so while
        // stopped the transaction is committed allowing state loss.
        if (stopped) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    public View findView(@IdRes int id) {
        // Only valid while the view exists, from onViewCreated until the view is destroyed;
        // outside that getView is null and this throws.
        return getView().findViewById(id);
    }

    public void addFragment(BaseFragment fragment) {
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.animation_left_to_right, R.anim.animation_right_to_left, R.anim.animation_left_to_right, R.anim.animation_right_to_left)
                .add(R.id.lnMain, fragment).addToBackStack(null);

        if (stopped) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }
}
