/*
 * Shows the save directory and the app version, and turns its rows into actions: other apps, a
 * feedback email, a store rating, sharing the app and a version dialog. initViews sets up the
 * toolbar, binds the views, sets click listeners and shows the save path. It then registers a
 * receiver for the "SavePath" action, which onDetach unregisters. onClick routes each row by its
 * view id.
 */
package syrivel.project.com.audioconvert.view.fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dallavan.core.MoreAppsHelper;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.utils.StorageHelper;
import syrivel.project.com.audioconvert.view.activity.MainActivity;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {
    private TextView localSaveFile;
    private View otherAppView, moreAppsView, sendFeedbackView, rateAppView, versionView;
    private MainActivity mainActivity;
    /**
     * Shows the new save path when it is broadcast.
     */
    private final BroadcastReceiver savePathReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("SavePath".equals(action)) {
                final String savePath = intent.getStringExtra("path");

                // localSaveFile is bound in bindViews, which initViews runs before registering
                // this receiver.
                localSaveFile.setText(savePath);
            }
        }
    };

    private void bindViews() {
        // The host must be a MainActivity, or this cast throws; openLocalSave calls into it.
        mainActivity = (MainActivity) getActivity();
        localSaveFile = (TextView) findView(R.id.source_save_file);
        TextView currentVersionView = (TextView) findView(R.id.current_version);
        otherAppView = findView(R.id.other);
        moreAppsView = findView(R.id.more_app);
        sendFeedbackView = findView(R.id.feedback);
        rateAppView = findView(R.id.rate_app);
        versionView = findView(R.id.version);
        // If the package lookup fails, the trace is printed and the version label keeps its layout
        // text.
        try {
            String versionText = getString(R.string.convert) + " :" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            currentVersionView.setText(versionText);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showVersionDialog() {
        // Any exception, a failed package lookup included, is printed and no dialog appears.
        try {
            String versionText = getString(R.string.version) + ": " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getResources().getString(R.string.audio));
            builder.setMessage(versionText);
            builder.setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> dismissDialog(dialog, which));
            builder.create().show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setClickListeners() {
        findView(R.id.iv_more_local).setVisibility(View.GONE);
        otherAppView.setOnClickListener(this);
        moreAppsView.setOnClickListener(this);
        sendFeedbackView.setOnClickListener(this);
        rateAppView.setOnClickListener(this);
        versionView.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    private void openPlayStore() {
        // The market scheme targets the store app. If no activity handles it, the catch opens the
        // web store page for the same package.
        Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store out of the back stack once left, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it as a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            getContext().startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + getContext().getPackageName())));
        }

    }

    private void sendFeedback() {
        // SENDTO with a mailto URI limits the chooser to apps that handle mail, with the subject
        // built from the app name and feedback label.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "feedback@mail.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + ": " + getString(R.string.feed_back));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.feed_back)));
    }

    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findView(R.id.toolbar);
        toolbar.setTitle(getString(R.string.setting));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onBackClicked(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void showSavePath() {
        localSaveFile.setText(StorageHelper.getAudioDirectory());
    }

    private void openMoreApps() {
        MoreAppsHelper.show(getActivity().getSupportFragmentManager());
    }

    @Override
    public void onDetach() {
        try {
            // unregisterReceiver throws if the receiver is not registered, for example when
            // initViews never ran, so the failure is caught and printed.
            requireContext().unregisterReceiver(savePathReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDetach();
    }

    @Override
    public void initViews() {
        // bindViews must run before setClickListeners and showSavePath, which use the fields it
        // sets. The receiver is registered last, once localSaveFile is bound.
        setupToolbar();
        bindViews();
        setClickListeners();
        showSavePath();
        getContext().registerReceiver(savePathReceiver, new IntentFilter("SavePath"));
    }

    private void openLocalSave() {
        mainActivity.openLocalSaveFile();
    }

    /**
     * Shares the message, a colon and this package's store link as plain text through a chooser.
     */
    public void shareApp(Context context, String message) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message + ": " + "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        sendIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(sendIntent, getString(R.string.menu_tell_a_friend)));
    }

    @Override
    public void onClick(View v) {
        // Any id not listed here does nothing.
        switch (v.getId()) {
            case R.id.more_app:
                openMoreApps();
                break;
            case R.id.feedback:
                sendFeedback();
                break;
            case R.id.rate_app:
                openPlayStore();
                break;
            case R.id.other:
                shareApp(getContext(), getString(R.string.app_name));
                break;
            case R.id.local_save_file:
                openLocalSave();
                break;
            case R.id.version:
                showVersionDialog();
                break;
        }
    }
}
