/*
 * Lists the saved conversions from DatabaseHelper and runs per-row actions on them: play, rename,
 * delete, share, open, show details and set as ringtone, plus search and multi-select delete. Rows
 * are read from the database and reversed into allAudios, then copied or filtered into audioList,
 * which is the list the adapter holds. Because of that, audioList is cleared and refilled in
 * place, followed by notifyDataSetChanged. onMoreClick records selectedIndex and selectedAudio,
 * and the bottom-sheet handlers act on them later. Renames and deletes change the file, then the
 * MediaStore row, then the database row, then send "update_data" and reload.
 */
package syrivel.project.com.audioconvert.view.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.model.AudioSave;
import syrivel.project.com.audioconvert.utils.DatabaseHelper;
import syrivel.project.com.audioconvert.utils.AppLog;
import syrivel.project.com.audioconvert.utils.MediaUtils;
import syrivel.project.com.audioconvert.utils.PermissionUtils;
import syrivel.project.com.audioconvert.utils.StorageHelper;
import syrivel.project.com.audioconvert.view.activity.MainActivity;
import syrivel.project.com.audioconvert.view.adapter.AudioSaveAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The fragment serves as the click listener for the bottom sheet and detail dialog, as the
 * adapter's row callback, and as the EasyPermissions callback target.
 */
public class HistoryFragment extends BaseFragment implements View.OnClickListener, AudioSaveAdapter.SaveClickListener,
        EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    private static final int REQUEST_WRITE_SETTINGS = 45;
    private AlertDialog.Builder dialogBuilder;
        /**
         * Returning "" drops the whole inserted chunk when any character in it is not a letter,
         * digit, underscore, hyphen or space. Returning null keeps the chunk unchanged. Typing
         * "ab_1" is kept. Pasting "a.b" inserts nothing, because the dot rejects all three
         * characters together.
         */
        public InputFilter nameFilter = (source, start, end, destination, destinationStart, destinationEnd) -> {
        for (int i = start; i < end; i++) {
            if (!(Character.isLetterOrDigit(source.charAt(i)) || Character.toString(source.charAt(i)).equals("_")
                    || Character.toString(source.charAt(i)).equals("-") || Character.toString(source.charAt(i)).equals(" "))) {
                return "";
            }
        }
        return null;
    };
    private AlertDialog dialog;
    private ProgressBar progressBar;
    private MainActivity mainActivity;
    private SearchView searchView;
    private Toolbar toolbar;
    /**
     * Index into audioList as it stood when a row was tapped. Rename, delete, open and share read
     * it later, after their dialogs.
     */
    private int selectedIndex;
    private AudioSaveAdapter adapter;
    private DatabaseHelper database;
    private BottomSheetDialog bottomSheetDialog;
    private TextView emptyView;
    /**
     * The row object captured by onMoreClick. setRingtone and showDetailDialog read it instead of
     * indexing audioList.
     */
    private AudioSave selectedAudio;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode. Anything that sets its
     * title must run while selection mode is active.
     */
    private ActionMode actionMode = null;
    public boolean isSelectionMode = false;
    public boolean isAllSelected = false;
    /**
     * Kept in step with selectedAudios by onItemChecked, toggleSelectAll, deleteSelectedAudios and
     * onDestroyActionMode.
     */
    public int selectedCount = 0;
    /**
     * audioList is the adapter's backing list. allAudios is the full reversed database snapshot.
     * selectedAudios holds the rows checked in selection mode.
     */
    private final List<AudioSave> audioList = new ArrayList<>();
    private final List<AudioSave> allAudios = new ArrayList<>();
    private final List<AudioSave> selectedAudios = new ArrayList<>();

    /**
     * Puts the current count in the action-mode title. Both branches yield the same text, so a
     * count of 3 gives "3" and 0 gives "0".
     */
    public void updateSelectedCountText() {
        if (selectedCount == 0) actionMode.setTitle("0");
        else actionMode.setTitle("" + selectedCount);

    }

    /**
     * EasyPermissions calls this method again once the WRITE_SETTINGS request made below with
     * REQUEST_WRITE_SETTINGS is granted.
     */
    @AfterPermissionGranted(REQUEST_WRITE_SETTINGS)
    private void setRingtone() {
        // Nothing to do until onMoreClick has picked a row. This also guards the reruns from the
        // settings screen and from EasyPermissions.
        if (selectedAudio == null) return;
        // Files on removable storage are refused with a toast before any permission check.
        if (MediaUtils.isOnExternalStorage(new File(selectedAudio.getPath()), requireContext())) {
            Toast.makeText(requireContext(), getString(R.string.can_not_save_ringtone_sd_card), Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Below M, WRITE_SETTINGS is checked as an ordinary permission. From M on, it is a
            // special grant that only Settings.System.canWrite reports.
            boolean canWrite;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                canWrite = PermissionUtils.hasPermission(requireContext(), Manifest.permission.WRITE_SETTINGS);
            } else canWrite = Settings.System.canWrite(getContext());

            if (canWrite) {
                // Android 11+ path: create a MediaStore entry under Music/AudioConvert/temp, copy
                // the audio bytes into it, then publish it and point the ringtone at its Uri.
                if (StorageHelper.isAndroid11OrAbove()) {
                    // Copy the audio into a temporary MediaStore entry and use that as the ringtone
                    String dest = StorageHelper.getAudioDirectory() + File.separator + "temp";
                    // Creates the temp folder under the app's audio directory when it is missing.
                    // dest then gains the source file's name and is written into the DATA column.
                    File file = new File(dest);
                    if (!file.exists()) file.mkdirs();
                    dest = dest + File.separator + new File(selectedAudio.getPath()).getName();
                    Uri uri = StorageHelper.insertAudioToMediaStore(requireContext(), new File(dest), Environment.DIRECTORY_MUSIC + File.separator + "AudioConvert" + File.separator + "temp", " video/*");
                    // The columns are updated and the ringtone is set only when the bytes were
                    // copied into the new Uri.
                    boolean ok = StorageHelper.copyFileToUri(requireContext(), uri, new File(selectedAudio.getPath()));
                    if (ok) {
                        ContentValues values = new ContentValues();
                        // Setting IS_PENDING to 0 publishes the entry, so it becomes visible
                        // outside the app.
                        values.put(MediaStore.Audio.Media.IS_PENDING, 0);
                        values.put("is_ringtone", true);
                        values.put(MediaStore.Audio.Media.DATA, dest);
                        values.put(MediaStore.Audio.Media.SIZE, dest.length());
                        // DATE_ADDED and DATE_MODIFIED take seconds, so the milliseconds are
                        // divided by 1000, e.g. 5000 ms becomes 5. DATE_TAKEN stays in
                        // milliseconds.
                        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                        values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                        values.put(MediaStore.Audio.Media.DATE_TAKEN, System.currentTimeMillis());
                        requireContext().getContentResolver().update(uri, values, null, null);
                        try {
                            // This needs the write-settings grant checked above. Any exception
                            // becomes an error toast, and the file at dest is then left in place.
                            RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE, uri);
                            Toast.makeText(getContext(), getString(R.string.default_ringtone_success_message), Toast.LENGTH_SHORT).show();
                            new File(dest).delete();
                        } catch (Exception e) {
                            Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                    // Returning here skips the bottomSheetDialog.dismiss() at the end of the
                    // method.
                    return;
                } else {

                    // Pre-Android-11 path: build a fresh MediaStore row flagged IS_RINGTONE from
                    // the AudioSave's duration, name, size and date.
                    File fl = new File(selectedAudio.getPath());
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Audio.Media.DURATION, selectedAudio.getDuration());
                    values.put(MediaStore.MediaColumns.TITLE, selectedAudio.getName());
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                    values.put(MediaStore.Audio.Media.SIZE, fl.length());
                    values.put(MediaStore.Audio.Media.ARTIST, "<unknow>");
                    values.put(MediaStore.MediaColumns.DATA, fl.getAbsolutePath());
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    // getDate() is in milliseconds, which showDetailDialog also formats, so /1000
                    // gives the seconds these two columns take.
                    values.put(MediaStore.Audio.Media.DATE_ADDED, selectedAudio.getDate() / 1000);
                    values.put(MediaStore.Audio.Media.DATE_MODIFIED, selectedAudio.getDate() / 1000);
                    values.put(MediaStore.Audio.Media.DATE_TAKEN, selectedAudio.getDate());
                    // The temp name is the same folder plus "temp" plus the extension, which has
                    // no dot. For example, /m/a.mp3 gives ext "mp3" and root /m/tempmp3.
                    String root = fl.getAbsolutePath();
                    String ext = getFileExtension(root);
                    // A path with no dot gives an empty extension, so the method stops with an
                    // error toast before anything is moved.
                    if (!TextUtils.isEmpty(ext)) {
                        root = root.substring(0, root.lastIndexOf(File.separator)) + File.separator + "temp" + ext;
                    } else {
                        Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Move the file aside while the MediaStore entry is inserted, then move it back
                    File file = new File(root);
                    // A plain file is moved with File.renameTo. If the move fails, the method
                    // stops before MediaStore is touched.
                    if (TextUtils.isEmpty(selectedAudio.getDocumentTree())) {
                        if (!fl.renameTo(file)) {
                            Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        // Files reached through a saved document tree are renamed through
                        // DocumentFile. A failed rename only shows a toast and the method carries
                        // on.
                        DocumentFile sdCardWithname = DocumentFile.fromTreeUri(requireContext(), Uri.parse(selectedAudio.getDocumentTree()));
                        if (sdCardWithname != null) {
                            DocumentFile f = sdCardWithname.findFile(new File(selectedAudio.getPath()).getName());

                            if (f != null) {
                                if (!f.renameTo(file.getName())) {
                                    Toast.makeText(requireContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                    // The existing row for the original path is removed before the new row, which
                    // carries the same DATA path, is inserted.
                    MediaUtils.deleteFromMediaStore(requireContext(), selectedAudio.getPath());
                    // insert returns null when the provider refuses the row. The error toast then
                    // shows, but the file is still moved back below.
                    Uri newUri = requireContext().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (newUri != null) {
                        try {
                            RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE, newUri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    // result covers only moving the file back to its original name. It alone
                    // decides whether the success or the error toast shows.
                    boolean result;
                    if (TextUtils.isEmpty(selectedAudio.getDocumentTree())) {
                        result = file.renameTo(fl);
                    } else {
                        // Same tree lookup as above, now searching for the temp name so the
                        // document can take back its original name.
                        DocumentFile sdCardWithname = DocumentFile.fromTreeUri(requireContext(), Uri.parse(selectedAudio.getDocumentTree()));
                        DocumentFile f = sdCardWithname.findFile(file.getName());
                        if (f != null) {
                            result = f.renameTo(fl.getName());
                        } else result = false;
                    }
                    if (result) {
                        Toast.makeText(getContext(), getString(R.string.default_ringtone_success_message), Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(requireContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without the grant on M and above, the system write-settings screen opens for
                // this package. onActivityResult checks again and reruns setRingtone.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            } else {
                // Below M, a runtime request is made. Once it is granted, @AfterPermissionGranted
                // calls setRingtone again.
                EasyPermissions.requestPermissions(this, getString(R.string.msg_need_permission), REQUEST_WRITE_SETTINGS, Manifest.permission.WRITE_SETTINGS);
            }
        }
        // Reached after the pre-Android-11 path and after a permission request. The
        // external-storage and Android 11+ branches return before it.
        if (bottomSheetDialog != null) bottomSheetDialog.dismiss();

    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied and the annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Only a permanent denial leads to the app-settings dialog. onActivityResult handles only
        // REQUEST_WRITE_SETTINGS, so returning from that dialog's code 12 triggers nothing here.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setRequestCode(12)
                    .build()
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // The settings screen can return after the fragment has left its activity.
            // requireContext inside setRingtone would then throw.
            if (this.isAdded()) {
                boolean canWrite;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    canWrite = PermissionUtils.hasPermission(requireContext(), Manifest.permission.WRITE_SETTINGS);
                } else canWrite = Settings.System.canWrite(getContext());
                // If the grant is still missing on return, nothing happens and no message is
                // shown.
                if (canWrite) {
                    setRingtone();
                }
            }

        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
    }


    @Override
    public void onRationaleDenied(int requestCode) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, or this cast throws ClassCastException. startActionMode
        // needs it to start the action bar and inflate its menu.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onClick(View v) {
        // The bottom-sheet buttons and the detail dialog's button route here. Most bottom-sheet
        // actions close the sheet themselves.
        switch (v.getId()) {
            case R.id.btnNo:
                dialog.dismiss();
                break;

            case R.id.btn_delete:
                // Only the confirmation dialog opens here. The deletion happens later in
                // deleteSingleConfirmed.
                confirmDeleteSingle();
                bottomSheetDialog.dismiss();
                break;
            case R.id.btn_detail:
                showDetailDialog();
                bottomSheetDialog.dismiss();
                break;
            case R.id.btn_open_file:
                openAudioFile();
                bottomSheetDialog.dismiss();
                break;
            case R.id.btn_rename:
                showRenameDialog();
                bottomSheetDialog.dismiss();
                break;
            case R.id.btn_share:
                // The sheet is closed before the share chooser starts.
                bottomSheetDialog.dismiss();
                shareAudio();
                break;
            case R.id.btn_set_ringtone:
                // The sheet is not closed here. setRingtone closes it on the paths that reach its
                // final line.
                setRingtone();
                break;
            case R.id.btn_yes_detail:
                dialog.dismiss();
                break;

            default:
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout. Views are looked up in initViews.
        return inflater.inflate(R.layout.fragment_history, container, false);
    }


    @Override
    public void onDetach() {
        // The keyboard is hidden while getActivity() still returns the host.
        MediaUtils.hideKeyboard(getActivity());
        super.onDetach();
    }

    private void showRenameDialog() {
        // Nothing opens when the list is empty, the index is past the end, or the name has no dot.
        if (audioList.size() == 0) return;
        if (selectedIndex > (audioList.size() - 1)) return;
        String fullName = audioList.get(selectedIndex).getName();
        String[] stringArray = fullName.split("\\.");
        // For "song.mp3", the split gives ["song","mp3"], the extension is "mp3" and the field
        // shows "song".
        if (stringArray.length < 2) return;
        View view = getLayoutInflater().inflate(R.layout.dialog_rename, null);
        EditText edtRename = view.findViewById(R.id.edtRename);
        edtRename.setFilters(new InputFilter[]{nameFilter});
        String extension = stringArray[stringArray.length - 1];
        // replace removes every ".mp3" in the name, so "a.mp3.mp3" is shown as "a".
        fullName = fullName.replace("." + extension, "");
        edtRename.setText(fullName);
        edtRename.selectAll();
        // The confirm button passes the edit field to onRenameConfirmed, which reads, trims and
        // applies the new name.
        view.findViewById(R.id.btnYes).setOnClickListener(v -> onRenameConfirmed(edtRename, v));
        view.findViewById(R.id.btnNo).setOnClickListener(this::onRenameCancelled);

        dialogBuilder = new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle);
        dialogBuilder.setView(view);
        dialog = dialogBuilder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            // Opens the soft keyboard together with the dialog, with the name already selected for
            // overtyping.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    @Override
    public void initViews() {
        progressBar = (ProgressBar) findView(R.id.progress_bar);
        emptyView = (TextView) findView(R.id.tv_no_audio);

        // The same DatabaseHelper instance is used for loading, searching, deleting and renaming.
        database = DatabaseHelper.getInstance(requireContext());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireContext());
        RecyclerView recyclerView = (RecyclerView) findView(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter receives audioList itself, so clear and addAll on that list followed by
        // notifyDataSetChanged update what is shown.
        adapter = new AudioSaveAdapter(this, audioList, this);
        recyclerView.setAdapter(adapter);

        setupToolbar();
        setupMenu();

        // The first load reads the database on a worker thread through LoadAudiosTask.
        loadAudioAsync();
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        toolbar.setTitle(getString(R.string.library));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        // Back pops the fragment back stack instead of finishing the activity.
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        toolbar.inflateMenu(R.menu.menu_library);
    }

    private void setupMenu() {
        MenuItem itemDeleteAll = toolbar.getMenu().findItem(R.id.itemDeleteAll);
        // This menu item starts multi-select mode. The actual deletion comes from the action bar's
        // delete item.
        itemDeleteAll.setOnMenuItemClickListener(this::onDeleteAllMenuClick);

        MenuItem itemSearchAll = toolbar.getMenu().findItem(R.id.itemSearch);
        searchView = (SearchView) itemSearchAll.getActionView();
        // Lets the expanded search view use the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting and every keystroke both refilter from a fresh database read.
                filterAudios(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterAudios(newText);
                return true;
            }
        });
    }


    @Override
    public void onItemClick(int position) {
        // NO_POSITION is sent when the clicked row is no longer bound.
        if (position == RecyclerView.NO_POSITION) return;
        // Clears focus so the keyboard closes before the player dialog appears.
        if (searchView != null) {
            searchView.clearFocus();
        }
        selectedIndex = position;
        PlaybackFragment fragment = new PlaybackFragment();
        // newInstance is called on a fresh PlaybackFragment, and the dialog it returns is shown
        // under the tag dialog_playback.
        fragment.newInstance(audioList.get(selectedIndex)).show(((FragmentActivity) requireContext()).getSupportFragmentManager().beginTransaction(), "dialog_playback");

    }

    @Override
    public void onMoreClick(int position) {
        if (position == RecyclerView.NO_POSITION) return;
        if (searchView != null) {
            searchView.clearFocus();
        }
        selectedIndex = position;
        // Captures both the index and the row object before the bottom sheet opens.
        selectedAudio = audioList.get(position);
        showOptionsDialog(position);
    }

    /**
     * The contains checks, which use AudioSave.equals, keep the count from drifting. Checking a
     * row that is already in selectedAudios leaves the count unchanged.
     */
    public void onItemChecked(View view, int position) {
        boolean checked = ((CheckBox) view).isChecked();
        if (checked) {
            if (!selectedAudios.contains(audioList.get(position))) {
                selectedAudios.add(audioList.get(position));
                selectedCount++;
                updateSelectedCountText();
            }
        } else {
            if (selectedAudios.contains(audioList.get(position))) {
                selectedAudios.remove(audioList.get(position));
                selectedCount--;
                updateSelectedCountText();
            }
        }
    }

    private void onBackClicked(View view) {
        // Closes this screen the same way as the toolbar back arrow.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private boolean onDeleteAllMenuClick(MenuItem item) {
        // Selection mode starts only when rows exist and it is not already running.
        if (audioList.size() > 0 && !isSelectionMode) startActionMode();
        return true;
    }

    private void loadAudioAsync() {
        // Each call needs a new task, because an AsyncTask instance can run only once.
        new LoadAudiosTask().execute();
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    public void startActionMode() {
        // The action bar lives on the activity. Its callbacks below reset the row check flags when
        // it opens and when it closes.
        mainActivity.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                isSelectionMode = true;

                // Clears check flags left from an earlier selection session before the checkboxes
                // are shown.
                for (AudioSave audio : audioList) audio.setChecked(false);
                refreshAdapter();
                actionMode = mode;
                actionMode.setTitle("0");
                // setting_menu supplies the check-all and delete items handled below.
                mainActivity.getMenuInflater().inflate(R.menu.setting_menu, menu);
                return true;
            }


            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.item_check_all: {
                        toggleSelectAll();
                        break;
                    }
                    case R.id.item_delete: {
                        confirmDeleteSelected(mode);
                        break;
                    }
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                AppLog.log("xxx onDestroy action mode");
                isSelectionMode = false;
                isAllSelected = false;
                selectedCount = 0;
                selectedAudios.clear();
                for (AudioSave audio : audioList) audio.setChecked(false);
                refreshAdapter();
                actionMode = null;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu did not change.
                return false;
            }
        });
    }

    /**
     * Decides from the rows' check flags, not from selectedCount. With 5 rows and 2 checked, all 5
     * become checked and the count is 5. With all 5 checked, every row is unchecked and the count
     * is 0.
     */
    private void toggleSelectAll() {
        if (audioList.size() == 0) {
            return;
        }
        int countSelected = 0;
        for (AudioSave audio : audioList) if (audio.isChecked()) countSelected++;
        if (countSelected == audioList.size()) {
            for (AudioSave audio : audioList) audio.setChecked(false);
            refreshAdapter();
            isAllSelected = false;
            selectedCount = 0;
            actionMode.setTitle("" + selectedCount);
            selectedAudios.clear();
        } else {
            for (AudioSave audio : audioList) audio.setChecked(true);
            refreshAdapter();
            isAllSelected = true;
            selectedCount = audioList.size();
            actionMode.setTitle("" + selectedCount);
            // Cleared before addAll so rows that were already selected are not listed twice.
            selectedAudios.clear();
            selectedAudios.addAll(audioList);
        }
    }

    /**
     * Does nothing when nothing is checked. On yes, the rows are deleted and mode.finish() runs
     * onDestroyActionMode, which resets the remaining selection state.
     */
    private void confirmDeleteSelected(ActionMode mode) {
        if (selectedAudios.size() == 0) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(getResources().getString(R.string.sure_delete_audio));
        builder.setNegativeButton(android.R.string.no, HistoryFragment::dismissDialog
        );
        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
            deleteSelectedAudios();
            refreshAdapter();
            isSelectionMode = false;
            isAllSelected = false;
            mode.finish();
        });
        builder.create().show();
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Handles each selected row. With a document tree, the matching document is deleted, or the
     * plain file when no document matches. Without a tree, the plain file, MediaStore row and
     * database row are removed directly.
     */
    private void deleteSelectedAudios() {
        if (selectedAudios.size() == 0) {
            return;
        }
        for (AudioSave audio : selectedAudios) {
            String treeUri = audio.getDocumentTree();
            if (!TextUtils.isEmpty(treeUri)) {
                Uri uri = Uri.parse(treeUri);
                DocumentFile sdCardWithNane = DocumentFile.fromTreeUri(requireContext(), uri);
                // When fromTreeUri returns null, nothing is deleted for that row, but
                // selectedCount is still lowered below.
                if (sdCardWithNane != null) {
                    DocumentFile file = sdCardWithNane.findFile(new File(audio.getPath()).getName());
                    if (file != null) {
                        database.deleteById(audio.getId());
                        MediaUtils.deleteFromMediaStore(requireContext(), audio.getPath());
                        file.delete();
                    } else {
                        database.deleteById(audio.getId());
                        MediaUtils.deleteFromMediaStore(requireContext(), audio.getPath());
                        new File(audio.getPath()).delete();
                    }
                }
            } else {
                File file = new File(audio.getPath());
                file.delete();
                MediaUtils.deleteFromMediaStore(requireContext(), audio.getPath());
                database.deleteById(audio.getId());
            }
            // After the loop, the count is 0 if it started equal to selectedAudios.size().
            selectedCount--;
        }
        // The reload is asynchronous, so the refreshAdapter call below runs on the old list.
        // LoadAudiosTask notifies the adapter again when the new rows arrive.
        refreshAudioList();
        updateSelectedCountText();
        refreshAdapter();
        // A custom action string, sent so any receiver registered for "update_data" can reload its
        // own view of the data.
        requireContext().sendBroadcast(new Intent("update_data"));
    }


    private void refreshAudioList() {
        loadAudioAsync();
        MediaUtils.hideKeyboard(getActivity());
    }

    /**
     * Asks for confirmation. Yes runs deleteAllConfirmed, and no just closes the dialog.
     */
    private void confirmDeleteAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getResources().getString(R.string.sure_delete_all));
        builder.setPositiveButton(getResources().getString(R.string.yes), this::deleteAllConfirmed);
        builder.setNegativeButton(android.R.string.no, HistoryFragment::dismissDeleteAllDialog);
        builder.create().show();
    }

    private static void dismissDeleteAllDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Iterates audioList, the rows currently shown, which after a search may be only part of
     * allAudios.
     */
    private void deleteAllConfirmed(DialogInterface dialog, int id) {
        for (AudioSave audio : audioList) {
            String treeUri = audio.getDocumentTree();
            // equals("") needs getDocumentTree to be non-null here; a null value throws
            // NullPointerException.
            if (!treeUri.equals("")) {
                // A non-empty tree is resolved to a DocumentFile. A plain File delete is used when
                // no document matches the file name.
                Uri uri = Uri.parse(treeUri);
                DocumentFile sdCardWithNane = DocumentFile.fromTreeUri(requireContext(), uri);

                DocumentFile file = sdCardWithNane.findFile(new File(audio.getPath()).getName());
                if (file != null) {
                    MediaUtils.deleteFromMediaStore(requireContext(), audio.getPath());
                    file.delete();
                } else {
                    MediaUtils.deleteFromMediaStore(requireContext(), audio.getPath());
                    new File(audio.getPath()).delete();
                }
            } else {
                MediaUtils.deleteFromMediaStore(requireContext(), audio.getPath());
                new File(audio.getPath()).delete();
            }
            // Each row's database entry is removed whatever the file deletion returned.
            database.deleteById(audio.getId());
        }
        Toast.makeText(requireContext(), getString(R.string.delete_all_success), Toast.LENGTH_SHORT).show();
        requireContext().sendBroadcast(new Intent("update_data"));
        // A synchronous reload, so the list and the empty state are current before the dialog
        // closes.
        loadAudiosFromDb();
        dialog.dismiss();
    }

    /**
     * Each call rereads the database and reverses it in the same way as LoadAudiosTask. allAudios
     * then stays the full set, and audioList receives the matches from
     * MediaUtils.searchAudioSaves.
     */
    private void filterAudios(String query) {
        audioList.clear();
        allAudios.clear();
        allAudios.addAll(database.getAllAudio());
        Collections.reverse(allAudios);
        audioList.addAll(MediaUtils.searchAudioSaves(allAudios, query));
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks before deleting the row at selectedIndex. OK runs deleteSingleConfirmed.
     */
    private void confirmDeleteSingle() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(getResources().getString(R.string.sure_delete_audio));
        builder.setPositiveButton(android.R.string.ok, this::deleteSingleConfirmed);
        builder.setNegativeButton(android.R.string.no, HistoryFragment::dismissDeleteDialog);
        builder.create().show();
    }

    private void deleteSingleConfirmed(DialogInterface dialog, int id) {
        // The row is taken by selectedIndex at confirm time, not from selectedAudio.
        AudioSave audio = audioList.get(selectedIndex);
        boolean result;
        String treeUri = audio.getDocumentTree();
        // When the tree has no matching document, the database row, MediaStore row and plain file
        // path are still removed, but result stays false and no success toast shows.
        if (!treeUri.equals("")) {
            Uri uri = Uri.parse(treeUri);
            DocumentFile sdCardWithNane = DocumentFile.fromTreeUri(requireContext(), uri);
            DocumentFile file = sdCardWithNane.findFile(new File(audio.getPath()).getName());
            if (file != null) {
                database.deleteById(audio.getId());
                MediaUtils.deleteFromMediaStore(requireContext(), audio.getPath());
                file.delete();
                result = true;
            } else {
                result = false;
                database.deleteById(audio.getId());
                MediaUtils.deleteFromMediaStore(requireContext(), audio.getPath());
                new File(audio.getPath()).delete();
            }
        } else {
            database.deleteById(audio.getId());
            MediaUtils.deleteFromMediaStore(requireContext(), audio.getPath());
            new File(audio.getPath()).delete();
            result = true;
        }
        if (result) {
            Toast.makeText(requireContext(), getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
        }
        // The list is reloaded synchronously before the search is reset.
        loadAudiosFromDb();
        requireContext().sendBroadcast(new Intent("update_data"));
        if (searchView != null) {
            // Passing true submits the empty query, so the query listener refilters from the
            // database too.
            searchView.setQuery("", true);
            searchView.clearFocus();
        }
        // Closes the options sheet as well, since this runs from the confirmation dialog.
        bottomSheetDialog.dismiss();
        dialog.dismiss();
    }

    private static void dismissDeleteDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Returns false when the source or its parent folder is missing. Otherwise it returns what
     * File.renameTo reports.
     */
    private boolean renameFile(File source, File target) {
        if (!source.getParentFile().exists()) return false;
        if (!source.exists()) return false;
        return source.renameTo(target);
    }

    /**
     * The file is renamed first, then MediaStore, then the database; when the file cannot be
     * renamed it returns false and touches neither. The database updates use the row at
     * selectedIndex, not audioSave.
     */
    private boolean renameAudioFile(File file, File newData, String exten, AudioSave audioSave, String nameAddExten) {
        if (!renameFile(file, newData)) return false;
        updateMediaStoreEntry(nameAddExten, exten, audioSave);
        // Title and path are stored by the id of audioList at selectedIndex, with the title
        // including the extension.
        database.updateTitle(nameAddExten + exten, audioList.get(selectedIndex).getId());
        database.updatePath(newData.getPath(), audioList.get(selectedIndex).getId());
        // Asks the media scanner to index the file at its new path.
        requireContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + newData.getPath())));
        return true;
    }

    /**
     * Rejects an empty name or one with characters MediaUtils.containsIllegalChar flags. Otherwise
     * it picks a rename route by whether a document tree is stored.
     */
    private void renameAudio(AudioSave audioSave, String nameAddExten) {
        if (TextUtils.isEmpty(nameAddExten)) {
            Toast.makeText(requireContext(), getResources().getString(R.string.input_name_record_again), Toast.LENGTH_SHORT).show();
            return;
        } else if (MediaUtils.containsIllegalChar(nameAddExten)) {
            Toast.makeText(requireContext(), getString(R.string.name_file_can_not_contain_character), Toast.LENGTH_SHORT).show();
            return;
        }

        File file = new File(audioSave.getPath());
        String exten = null;
        // The first listed extension found anywhere in the name wins, so "x.mp3.wav" maps to
        // ".mp3". When none is found, exten stays null and string concatenation writes it as
        // "null", so "b" becomes "bnull".
        if (file.getName().contains(".mp3")) {
            exten = ".mp3";
        } else if (file.getName().contains(".m4a")) {
            exten = ".m4a";
        } else if (file.getName().contains(".wav")) {
            exten = ".wav";
        } else if (file.getName().contains(".aac")) {
            exten = ".aac";
        } else if (file.getName().contains(".ogg")) {
            exten = ".ogg";
        }
        // getDocumentTree() must be non-null here for equals to run.
        if (!audioSave.getDocumentTree().equals("")) {
            Uri uri = Uri.parse(audioSave.getDocumentTree());
            DocumentFile sdCardWithNane = DocumentFile.fromTreeUri(requireContext(), uri);
            if (sdCardWithNane != null) {
                DocumentFile fileDocument = sdCardWithNane.findFile(new File(audioSave.getPath()).getName());
                // The new path is the old path without the file name, plus the new name and
                // extension. For example, /m/a.mp3 with "b" gives /m/b.mp3.
                File newData = new File(audioSave.getPath().replace(audioSave.getName(), "") + nameAddExten + exten);
                boolean result;
                if (fileDocument != null) {
                    // An existing file at the target name blocks the rename with the same-name
                    // toast.
                    if (!newData.exists()) {
                        // For a tree document: rename it, then update the MediaStore row by the
                        // old path, then the title and path in the database by the row's own id.
                        result = fileDocument.renameTo(nameAddExten + exten);
                        if (result) {
                            updateMediaStoreEntry(nameAddExten, exten, audioSave);
                            database.updateTitle(nameAddExten + exten, audioSave.getId());
                            database.updatePath(newData.getPath(), audioSave.getId());
                            loadAudiosFromDb();
                            Toast.makeText(requireContext(), getString(R.string.rename_success), Toast.LENGTH_SHORT).show();
                            requireContext().sendBroadcast(new Intent("update_data"));
                        } else {
                            Toast.makeText(requireContext(), getString(R.string.fail_rename), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(requireContext(), getString(R.string.same_name_file), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A tree is stored, but no document matches the name, so the plain file route
                    // through renameAudioFile is used.
                    File fileData = new File(audioSave.getPath());
                    newData = new File(audioSave.getPath().replace(audioSave.getName(), "") + nameAddExten + exten);
                    if (!newData.exists()) {
                        if (renameAudioFile(fileData, newData, exten, audioSave, nameAddExten)) {
                            loadAudiosFromDb();
                            Toast.makeText(requireContext(), getString(R.string.rename_success), Toast.LENGTH_SHORT).show();
                            requireContext().sendBroadcast(new Intent("update_data"));
                        } else {
                            Toast.makeText(requireContext(), getString(R.string.fail_rename), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(requireContext(), getString(R.string.same_name_file), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // A null tree resolution shows the same-name toast too.
                Toast.makeText(requireContext(), getString(R.string.same_name_file), Toast.LENGTH_SHORT).show();
            }
        } else {
            // No tree is stored: plain file route, with the same collision check.
            File fileData = new File(audioSave.getPath());
            File newData = new File(audioSave.getPath().replace(audioSave.getName(), "") + nameAddExten + exten);
            if (!newData.exists()) {
                if (renameAudioFile(fileData, newData, exten, audioSave, nameAddExten)) {
                    loadAudiosFromDb();
                    Toast.makeText(requireContext(), getString(R.string.rename_success), Toast.LENGTH_SHORT).show();
                    requireContext().sendBroadcast(new Intent("update_data"));
                } else {
                    Toast.makeText(requireContext(), getString(R.string.fail_rename), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(requireContext(), getString(R.string.same_name_file), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * The row stored under the old path is given DATA = old folder + name + extension. For
     * example, /m/a.mp3 with "b" and ".mp3" becomes /m/b.mp3.
     */
    private void updateMediaStoreEntry(String name, String extension, AudioSave audioSave) {
        ContentResolver resolver = requireContext().getContentResolver();
        // The query and the update both match on the row's old DATA path.
        Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + " = ?", new String[]{audioSave.getPath()}, null);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, audioSave.getPath().replace(new File(audioSave.getPath()).getName(), "") + name + extension);
        try {
            // A failed update is only printed, so the database still receives the new title and
            // path.
            resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Media.DATA + " = ?", new String[]{audioSave.getPath()});
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (c != null) c.close();
    }

    /**
     * Trims the typed name and renames the row at selectedIndex. It then resets the search, which
     * refilters from the database, and closes both the dialog and the sheet.
     */
    private void onRenameConfirmed(EditText editText, View v) {
        renameAudio(audioList.get(selectedIndex), editText.getText().toString().trim());
        if (searchView != null) {
            searchView.setQuery("", true);
            searchView.clearFocus();
        }
        dialog.dismiss();
        bottomSheetDialog.dismiss();
    }

    private void onRenameCancelled(View v) {
        // Closes only the rename dialog. The options sheet stays open.
        dialog.dismiss();
    }

    @SuppressLint("SetTextI18n")
    private void showDetailDialog() {
        // The dialog is shown before the fields are filled. The TextViews update in place.
        View view = getLayoutInflater().inflate(R.layout.dialog_detail, null);
        showCustomDialog(view);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvFilePath = view.findViewById(R.id.tvFilePath);
        TextView tvDuration = view.findViewById(R.id.tvDuaration);
        TextView tvSize = view.findViewById(R.id.tvSize);
        TextView tvDate = view.findViewById(R.id.tvDateTime);
        view.findViewById(R.id.btn_yes_detail).setOnClickListener(this);
        tvTitle.setText(getResources().getString(R.string.title_audio) + ": " + selectedAudio.getName());
        tvFilePath.setText(getResources().getString(R.string.path) + ": " + selectedAudio.getPath());
        tvDuration.setText(getResources().getString(R.string.duration) + ": " + MediaUtils.formatDuration(selectedAudio.getDuration()));
        tvSize.setText(getResources().getString(R.string.size) + ": " + selectedAudio.getSize());
        // getDate() is in milliseconds and is formatted as hour:minute, then day/month/year.
        tvDate.setText(getResources().getString(R.string.date_time) + ": " + new SimpleDateFormat("HH:mm, dd/MM/yyyy").format(selectedAudio.getDate()));
    }

    private void showCustomDialog(View view) {
        dialogBuilder = new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle);
        dialogBuilder.setView(view);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Returns null for -1, an empty list or an index past the end. Open and share check for that
     * null.
     */
    private AudioSave getSelectedAudio() {
        if (selectedIndex == -1) return null;
        if (audioList.size() == 0) return null;
        if (selectedIndex > (audioList.size() - 1)) return null;
        return audioList.get(selectedIndex);
    }

    private void openAudioFile() {
        try {
            AudioSave audioSave = getSelectedAudio();
            if (audioSave != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri path;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    path = FileProvider.getUriForFile(requireContext(), "com.tool.mp3converter.video.mp3.converter.mediaconverter.provider", new File(audioSave.getPath()));
                } else {
                    path = Uri.fromFile(new File(audioSave.getPath()));
                }

                intent.setDataAndType(path, "audio/*");
                // Grants the receiving player read access to the content Uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }

        } catch (ActivityNotFoundException e) {
            // When no app handles audio, the error is only printed. No toast is shown.
            e.printStackTrace();
        }
    }

    /**
     * A new sheet is built on each tap and kept in bottomSheetDialog, so the click handlers can
     * close it.
     */
    private void showOptionsDialog(int position) {
        View view = getLayoutInflater().inflate(R.layout.dialog_option_bottom, null);
        TextView btnTitle = view.findViewById(R.id.btn_title);
        btnTitle.setText(audioList.get(position).getName());
        view.findViewById(R.id.btn_share).setOnClickListener(this);
        view.findViewById(R.id.btn_delete).setOnClickListener(this);
        view.findViewById(R.id.btn_detail).setOnClickListener(this);
        view.findViewById(R.id.btn_rename).setOnClickListener(this);
        view.findViewById(R.id.btn_open_file).setOnClickListener(this);
        view.findViewById(R.id.btn_set_ringtone).setOnClickListener(this);

        if (StorageHelper.isAndroid11OrAbove()) {
            // On Android 11 and above, the ringtone button is hidden in the sheet.
            view.findViewById(R.id.btn_set_ringtone).setVisibility(View.GONE);
        }
        bottomSheetDialog = new BottomSheetDialog(requireContext());
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.show();
    }

    private void shareAudio() {
        try {
            AudioSave audioSave = getSelectedAudio();
            if (audioSave != null) {
                Intent shareLink = new Intent();
                shareLink.setAction(Intent.ACTION_VIEW);
                Uri path;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The same FileProvider rule applies as in openAudioFile.
                    path = FileProvider.getUriForFile(requireContext(), "com.tool.mp3converter.video.mp3.converter.mediaconverter.provider", new File(audioSave.getPath()));
                } else {
                    path = Uri.fromFile(new File(audioSave.getPath()));
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("audio/*");
                intent.putExtra(Intent.EXTRA_STREAM, path);
                startActivity(Intent.createChooser(intent, "Share audio to.."));
            }

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the text after the last dot, without the dot, or "" when there is none. "a.b.mp3"
     * gives "mp3". Dots in folder names count as well: "/my.dir/file" gives "dir/file".
     */
    public static String getFileExtension(String path) {
        String extension = "";
        String[] s = path.split("\\.");
        if (s.length >= 2) extension = s[s.length - 1];
        return extension;
    }

    /**
     * Decided from allAudios, so a search with no matches does not show the empty view. The two
     * menu items are only hidden here, never shown again.
     */
    private void updateEmptyState() {
        emptyView.setVisibility(allAudios.size() > 0 ? View.GONE : View.VISIBLE);
        if (allAudios.isEmpty()) {
            toolbar.getMenu().findItem(R.id.itemSearch).setVisible(false);
            toolbar.getMenu().findItem(R.id.itemDeleteAll).setVisible(false);
        }
    }

    /**
     * doInBackground reads the rows on a worker thread; onPostExecute refills allAudios and
     * audioList, the list the adapter holds, and notifies the adapter.
     */
    private class LoadAudiosTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled on the worker thread and read only in onPostExecute, after the background work
         * has finished.
         */
        private final List<AudioSave> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The database read runs off the main thread. Reversing it gives the same order that
            // filterAudios and loadAudiosFromDb use.
            loaded.addAll(database.getAllAudio());
            Collections.reverse(loaded);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The shared lists change only here on the main thread, where the adapter also reads
            // them.
            audioList.clear();
            allAudios.clear();
            allAudios.addAll(loaded);
            audioList.addAll(allAudios);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            // Runs after the lists are filled, so the empty view reflects the new rows.
            updateEmptyState();
        }
    }

    /**
     * A synchronous counterpart of LoadAudiosTask used after deletes and renames, so the list is
     * current before the steps that follow, such as resetting the search.
     */
    private void loadAudiosFromDb() {
        allAudios.clear();
        allAudios.addAll(database.getAllAudio());

        Collections.reverse(allAudios);
        audioList.clear();
        audioList.addAll(allAudios);
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }


}
