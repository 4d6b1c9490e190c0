/*
 * Sets up the toolbar menu, builds the Video and Audio pager once the media read permission has
 * been answered, and stacks other screens over the lnMain container. It works with ConvertService
 * in three ways: a registered receiver opens or closes the progress dialog, the static mainHandler
 * carries progress values back, and the static cancelState plus an action_stop_convert intent ask
 * the service to stop. A chosen SAF folder is kept as a persistable grant, saved in
 * PreferenceStore as a tree URI and a file path, and broadcast as SavePath.
 */
package syrivel.project.com.audioconvert.view.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.service.ConvertService;
import syrivel.project.com.audioconvert.utils.PreferenceStore;
import syrivel.project.com.audioconvert.view.adapter.MainPagerAdapter;
import syrivel.project.com.audioconvert.view.fragment.HistoryFragment;
import syrivel.project.com.audioconvert.view.fragment.ProgressDialogHelper;
import syrivel.project.com.audioconvert.view.fragment.SearchFragment;
import syrivel.project.com.audioconvert.view.fragment.SettingsFragment;

import java.io.File;

/**
 * The start: Video and Audio tabs, the menu into search, library and settings, the container
 * (lnMain) the other screens are added to, and the conversion progress dialog.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * These request codes keep the permission callback and the folder-picker callback apart.
     */
    private static final int REQUEST_READ_MEDIA = 1;
    private static final int REQUEST_SAVE_FOLDER = 2;
    /**
     * onProgressMessage ignores any message whose what differs from this value.
     */
    public static final int MSG_PROGRESS = 21;

    /**
     * Set to 1 when the user cancels a conversion; ConvertService reads it and resets it to 0.
     */
    public static int cancelState = 0;
    public static int convertState = 0;
    /**
     * ConvertService posts message 21 here with the progress (0-100) as obj; null while no
     * MainActivity exists.
     */
    public static Handler mainHandler;

    /**
     * Runs on the main looper, so the dialog is updated on the UI thread whichever thread posts
     * the progress.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper(), this::onProgressMessage);
    private ViewPager viewPager;
    private ProgressDialogHelper progressDialog;

    private final BroadcastReceiver convertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each dialog_decode broadcast shows the dialog again from 0; FAIL only closes it, and
            // only if it has been created.
            if ("dialog_decode".equals(intent.getAction())) {
                showProgressDialog();
            } else if ("FAIL".equals(intent.getAction()) && progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);
        viewPager = findViewById(R.id.view_pager);

        // Each new MainActivity takes over the static handler; onDestroy clears it only if it
        // still points to this one.
        mainHandler = progressHandler;
        IntentFilter filter = new IntentFilter("dialog_decode");
        filter.addAction("FAIL");
        // Registered here and unregistered in onDestroy; the two must stay paired, or the receiver
        // leaks or unregistering throws.
        registerReceiver(convertReceiver, filter);

        // The lists query the media store as soon as they are created, so the pager waits for
        // the answer to the read permission (granted or not).
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        // The first missing permission sends a request for the whole set and returns; the pager is
        // then built in onRequestPermissionsResult instead.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_READ_MEDIA);
                return;
            }
        }
        setupPager();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_MEDIA) {
            setupPager();
        }
    }

    private void setupPager() {
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // The adapter has no page titles, so the tabs are named here, in its order.
        tabLayout.getTabAt(0).setText(R.string.video);
        tabLayout.getTabAt(1).setText(R.string.audio);
    }

    private boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                // "enity": 0 searches videos, 1 audio, following the open tab.
                Bundle bundle = new Bundle();
                bundle.putInt("enity", viewPager.getCurrentItem());
                SearchFragment searchFragment = new SearchFragment();
                searchFragment.setArguments(bundle);
                addFragment(searchFragment);
                return true;
            case R.id.action_library:
                addFragment(new HistoryFragment());
                return true;
            case R.id.action_settings:
                addFragment(new SettingsFragment());
                return true;
        }
        return false;
    }

    private void addFragment(Fragment fragment) {
        // add, rather than replace, keeps the pager and its fragments alive under the new screen,
        // and the back stack entry lets Back remove it. The four animations cover enter, exit, pop
        // enter and pop exit.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.animation_left_to_right, R.anim.animation_right_to_left, R.anim.animation_left_to_right, R.anim.animation_right_to_left)
                .add(R.id.lnMain, fragment).addToBackStack(null).commit();
    }

    private void showProgressDialog() {
        // Created once and reused; each show resets it to 0, so a second conversion does not start
        // at the previous value.
        if (progressDialog == null) {
            progressDialog = new ProgressDialogHelper(this, this::cancelConvert);
        }
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    private void cancelConvert() {
        // Set before the stop intent is sent, so the service sees the cancel when it handles
        // action_stop_convert.
        cancelState = 1;
        Intent intent = new Intent(this, ConvertService.class);
        intent.setAction("action_stop_convert");
        startService(intent);
    }

    private boolean onProgressMessage(Message msg) {
        // Returning false for other messages, or before any dialog exists, passes them on to the
        // handler itself, which does nothing more with them.
        if (msg.what != MSG_PROGRESS || progressDialog == null) {
            return false;
        }
        // obj must be an Integer; any other type throws ClassCastException here, on the main
        // thread.
        int progress = (Integer) msg.obj;
        progressDialog.setProgress(progress);
        // A value of 100 or more closes the dialog; lower values only move the bar.
        if (progress >= 100) {
            progressDialog.dismiss();
        }
        return true;
    }

    /**
     * Opens the system folder picker; the chosen folder becomes the save folder.
     */
    public void openLocalSaveFile() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_SAVE_FOLDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled picker, and a result that carries no URI.
        if (requestCode != REQUEST_SAVE_FOLDER || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri treeUri = data.getData();
        // Persisting the read and write grant keeps the folder usable after the app restarts.
        getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // A tree id is "<volume>:<folder>", e.g. "primary:Music/X"; the path ends with a slash
        // because ConvertService appends the file name to it.
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        int colon = documentId.indexOf(':');
        String volume = documentId.substring(0, colon);
        // Example: the tree id "1234-ABCD:Music" is not primary, so it becomes
        // "/storage/1234-ABCD/Music/"; a primary id is rooted at the external storage directory
        // instead.
        String root = "primary".equals(volume)
                ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : "/storage/" + volume;
        String path = root + File.separator + documentId.substring(colon + 1);
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        PreferenceStore store = PreferenceStore.getInstance(this);
        // Both keys are written together, so the stored tree URI and the stored path always
        // describe the same folder.
        store.put("treeUri", treeUri.toString());
        store.put("local_save_file", path);
        // Sends the new path in the extra "path" to any receiver registered for SavePath.
        Intent intent = new Intent("SavePath");
        intent.putExtra("path", path);
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(convertReceiver);
        // Closing the dialog here keeps it from outliving the activity's window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // A newer MainActivity (the notification restarts it) may already have set its own.
        if (mainHandler == progressHandler) {
            mainHandler = null;
        }
        super.onDestroy();
    }
}
