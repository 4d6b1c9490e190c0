/*
 * Copies a list of files and folders into one destination folder on a background thread and
 * reports the outcome to a listener on the UI thread. doInBackground checks free space, finds a
 * selected folder that contains the destination, marks same-named items as duplicates, counts the
 * files left and then copies them. Skipped items are those two kinds of index, which isDuplicate,
 * countTotalFiles and copyFiles all consult. Each success raises copiedCount and publishes a
 * progress percentage, and each failure is kept for the final report. When mode is 18, each source
 * that copied successfully is deleted afterwards.
 */
package syrivel.project.com.audioconvert.utils.file;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import syrivel.project.com.audioconvert.utils.AppLog;
import syrivel.project.com.audioconvert.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Copies (or moves) items into a destination folder in the background and reports
 * progress, failures, duplicates and folder overlaps to a listener.
 */

public class FileCopyTask extends AsyncTask<Void, File, Void> {
    private static final String TAG = FileCopyTask.class.getSimpleName();

    /**
     * Callbacks run from onProgressUpdate and onPostExecute, so they arrive on the UI thread.
     * onCompleted comes first, then either onInsufficientSpace alone or the failure, duplicate,
     * overlap and total-count reports.
     */
    public interface CopyListener {
        void onProgress(String message);
        void onTotalCount(int totalFiles);
        void onFailedFiles(String message);
        void onDuplicates(String message, ArrayList<FileInfo> files);
        void onFolderOverlap(FileInfo folder);
        void onCompleted();
        void onInsufficientSpace();
    }

    /**
     * With DO_NOT_REPLACE, items whose name already exists in the destination are skipped. With
     * REPLACE, the duplicate list is emptied and those items are copied over the existing ones.
     */
    public enum ReplaceMode {
        DO_NOT_REPLACE,
        REPLACE,
    }

    private ArrayList<FileInfo> items = null;
    /**
     * -1 means no selected folder contains the destination; otherwise it is the index into items
     * of the first one that does.
     */
    private int overlapIndex = -1;
    private File destDir = null;
    private int mode = 16;
    /**
     * A weak reference, so doInBackground stops early when the context has already been collected.
     */
    private WeakReference<Context> contextRef = null;
    private boolean notEnoughSpace = false;
    private ArrayList<File> failedFiles;
    private CopyListener listener = null;

    /**
     * Indexes into items, not file counts; filled only by markDuplicates.
     */
    private ArrayList<Integer> duplicateIndexes;
    private ReplaceMode replaceMode = ReplaceMode.DO_NOT_REPLACE;
    /**
     * Denominator for the progress percentage, set by countTotalFiles before any copy starts.
     */
    private int totalFiles = 0;
    private int copiedCount = 0;

    /**
     * Constructor.
     * @param context
     * @param items item to execute file copy
     * @param dstDirPath destination directory path
     **/
    public FileCopyTask(Context context, ArrayList<FileInfo> items, String dstDirPath,
                        int mode) {
        contextRef = new WeakReference<>(context);
        initLists();
        // The caller's list is stored by reference, replacing the empty list that initLists just
        // created.
        this.items = items;
        destDir = new File(dstDirPath);
        this.mode = mode;
    }

    private void initLists() {
        items = new ArrayList<>();
        duplicateIndexes = new ArrayList<>();
        failedFiles = new ArrayList<>();
    }

    private boolean isDuplicate(int index) {
        // The overlapping folder is skipped exactly like a duplicate, so it is never copied into
        // itself.
        return (index == overlapIndex) ? true : duplicateIndexes.contains(index);
    }

    private boolean hasInsufficientSpace() {
        // Runs before duplicates are marked, so the size counts every selected item, including
        // ones that will later be skipped.
        long totalSize = FileSizeUtils.calculateTotalSize(this.items);
        return destDir.getUsableSpace() < totalSize;
    }

    /**
     * Copies a file or a whole folder tree into the given target parent folder.
     *
     * @param context
     * @param sourceFilePath
     * @param targetParentPath
     */
    private void copyRecursively(Context context, String sourceFilePath, String targetParentPath) {
        File sourceFile = new File(sourceFilePath);
        // The target keeps the source's own name, whereas copyFiles names top-level files by their
        // label.
        File targetFile = new File(targetParentPath, sourceFile.getName());
        try {
            if (sourceFile.isDirectory()) {
                /* 4-1 folder */
                String[] children = sourceFile.list();
                // If list() returns null, the NullPointerException here is caught below and the
                // folder is recorded as failed.
                int filecount = children.length;
                for (int i = 0; i < filecount; i++) {
                    copyRecursively(context, new File(sourceFile, children[i]).getPath(), targetFile.getPath());
                }
                /* create empty folder */
                if(filecount <= 0) {
                    boolean success = FileUtils.createDirectories(context, targetFile);
                    recordResult(success, sourceFile);
                }
                // Passes true whatever the children's results, so when mode is 18 deletion of the
                // source folder is attempted after its children.
                afterFileCopy(context, true, sourceFile, targetFile);
            } else {
                /* 4-2 file */
                boolean success = copyFile(context, sourceFile, targetFile);
                recordResult(success, sourceFile);
                afterFileCopy(context, success, sourceFile, targetFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Records only the entry whose own step threw; children that threw were already
            // recorded inside their own recursive calls.
            recordResult(false, sourceFile);
        }
    }

    // ===========================================================
    // Overrides/Implements
    // ===========================================================
    @Override
    protected Void doInBackground(Void... voids) {
        Context context = contextRef.get();
        // Nothing is copied, yet onPostExecute still runs and, with no conflicts recorded, reports
        // a total of 0.
        if (context == null) return null;

        AppLog.debug(TAG, "dstDir=" + destDir.getAbsolutePath());

        /* 1. usable disk empty space check */
        notEnoughSpace = hasInsufficientSpace();
        if(notEnoughSpace) {
            return null;
        }

        /* 2. folder overlap */
        overlapIndex = findOverlapIndex();

        /* 3. duplication check */
        if (replaceMode == ReplaceMode.DO_NOT_REPLACE) {
            markDuplicates();
        } else {
            duplicateIndexes.clear();
        }

        /* 4. calculate total count */
        countTotalFiles();

        /* 5. file copy */
        copyFiles(context);
        return null;
    }

    private void copyFiles(Context context) {
        failedFiles.clear();
        copiedCount = 0;
        for(int index = 0; index < items.size(); index++) {
            if(isDuplicate(index)) continue;

            FileInfo item = items.get(index);
            File srcFile = new File(item.getPath());
            File dstFile = new File(destDir.getAbsolutePath() + File.separator + item.getLabel());

            AppLog.info(TAG, "copying.. " + index + "src_" + srcFile.getAbsolutePath() + "_srcDir="+srcFile.isDirectory());
            AppLog.info(TAG, "copying.. " + index + "dst_" + dstFile.getAbsolutePath() + "_dstDir="+dstFile.isDirectory());

            if (srcFile.isDirectory()) {
                /* 4-1 folder */
                copyRecursively(context, srcFile.getAbsolutePath(), dstFile.getParentFile().getAbsolutePath());
            } else {
                /* 4-2 file */
                boolean success = FileUtils.copyFileTo(context, false, srcFile, dstFile);
                recordResult(success, srcFile);
                afterFileCopy(context, success, srcFile, dstFile);
            }
        }
    }

    private int findOverlapIndex() {
        int retIndex = -1;
        // The separator appended in the test below keeps a sibling from matching: for a selected
        // folder /a/b, a destination of /a/b/c overlaps, but /a/bc does not.
        String destPath = destDir.getAbsolutePath();
        for(int i = 0; i < items.size(); i++) {
            FileInfo item = items.get(i);
            String itemPath = item.getPath();
            // A folder counts as overlapping when the destination is the folder itself or lies inside
            // it. Only the first such folder is recorded.
            if(item.isDirectory() && (destPath.equals(itemPath) || destPath.startsWith(itemPath + File.separator))) {
                retIndex = i;
                break;
            }
        }
        return retIndex;
    }

    private void countTotalFiles() {
        ArrayList<FileInfo> fileItems = new ArrayList<>();
        for(int index = 0; index < items.size(); index++) {
            FileInfo item = items.get(index);
            if(isDuplicate(index)) continue;
            fileItems.add(item);
        }
        AppLog.debug(TAG, "countTotalFiles 1=" + fileItems.size());
        /* 5-1 total count folder included */
        totalFiles = FileSizeUtils.countFiles(fileItems);

        AppLog.debug(TAG, "countTotalFiles 2=" + totalFiles);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Called before any result, including the insufficient-space case.
        if(listener != null) listener.onCompleted();

        if (notEnoughSpace) {
            if (listener != null) listener.onInsufficientSpace();
            return;
        }

        notifyFailedFiles();
        notifyDuplicates();
        notifyFolderOverlap();
        // Reports a total only when nothing was skipped or failed.
        notifyTotalCount();
    }

    @Override
    protected void onProgressUpdate(File... objects) {
        if (objects == null || objects.length <= 0) return;
        File file = objects[0];

        AppLog.debug(TAG, "onProgressUpdate: file"+ file.getName()+"_cnt="+copiedCount+"_tot="+totalFiles);

        // Clamps the count so the percentage never passes 100.
        if (copiedCount > totalFiles) {
            copiedCount = totalFiles;
        }
        // Avoids dividing by zero: with no files counted, copiedCount is first clamped to 0 and
        // the result is 0%.
        if (totalFiles <= 0) {
            totalFiles = 1;
        }

        // Integer division rounds down; with 1 of 3 files done this gives 33, and 3 of 4 gives 75.
        String percentStr = String.valueOf(copiedCount * 100 / totalFiles);
        String message = percentStr + "%\n" + file.getName();
        if(listener != null) listener.onProgress(message);
    }

    /**
     * Creates the target's parent folder and the target file when missing, then copies the source into it.
     *
     * @param context
     * @param sourceFile
     * @param targetFile
     * @return true only if every step succeeded
     * @throws IOException
     */
    private boolean copyFile(Context context, @NonNull File sourceFile, @NonNull File targetFile) throws IOException {
        /* create directory */
        boolean parentResult = true;
        if (!targetFile.getParentFile().exists()) {
            parentResult = FileUtils.createDirectories(context, targetFile.getParentFile());
        }
        AppLog.debug(TAG, "mkdirs=" + parentResult);
        /* create new file */
        boolean result = true;
        if (!targetFile.exists()) {
            result = FileUtils.createNewFile(context, targetFile);
        }
        AppLog.debug(TAG, "mkfiles=" + (parentResult && result));
        /* copy */
        return FileUtils.copyFileTo(context, false, sourceFile, targetFile) & (parentResult && result);
    }

    private void recordResult(boolean success, File file) {
        if(success) {
            copiedCount += 1;
            // Progress is published only on success, so failures never advance the percentage.
            publishProgress(file);
        }else{
            failedFiles.add(file);
        }
    }

    private void afterFileCopy(Context context, boolean result, File sourceFile, File targetFile) {
        // Deleting the source when it is also the target would remove the only copy.
        if (sourceFile.equals(targetFile)) {
            return;
        }
        /* delete source file for case move */
        if (result) {
            deleteSourceIfMove(context, sourceFile);
        }
    }

    private void deleteSourceIfMove(Context context, File sourceFile) {
        if(mode == 18) {
            FileUtils.deleteFile(context, sourceFile);
        }
    }

    private void markDuplicates() {
        duplicateIndexes.clear();
        // Only names directly inside the destination are compared, not deeper paths.
        File[]files = destDir.listFiles();
        for(int i = 0; i < items.size(); i++) {
            FileInfo item = items.get(i);
            String itemName = item.getLabel();
            for(File dstFile : files) {
                String dstFileName = dstFile.getName();
                // The overlapping folder is left out, since it is already reported separately.
                if(dstFileName.equals(itemName) && (i != overlapIndex)) {
                    duplicateIndexes.add(i);
                    break;
                }
            }
        }
    }

    private boolean noConflicts() {
        // True only when no folder overlapped, nothing was skipped as a duplicate and no copy
        // failed.
        return overlapIndex == -1 && duplicateIndexes.size() <= 0 && failedFiles.size() <= 0;
    }

    private void notifyTotalCount() {
        if (noConflicts() == false) return;

        if (listener != null) listener.onTotalCount(totalFiles);
    }

    private void notifyDuplicates() {
        if (duplicateIndexes.size() <= 0)
            return;

        StringBuilder sb = new StringBuilder();
        ArrayList<FileInfo> duplicatedFiles = new ArrayList<>();
        int count = 0;
        for(int i = 0; i < items.size(); i++) {
            if(duplicateIndexes.contains(i) == false) continue;

            FileInfo item = items.get(i);
            AppLog.debug(TAG, "duplicated " + i + "_" + item.getPath());
            // ex. 1. abc.txt\n
            sb.append((++count) + ". ").append(item.getLabel()).append("\n");
            duplicatedFiles.add(item);
        }
        String message = sb.toString();
        if (listener != null) {
            listener.onDuplicates(message, duplicatedFiles);
        }
    }

    private void notifyFailedFiles() {
        if (failedFiles.size() <= 0)
            return;

        String message = FileUtils.buildFailedMessage(failedFiles);
        if (listener != null) {
            listener.onFailedFiles(message);
        }
    }

    private void notifyFolderOverlap() {
        // Nothing to report when findOverlapIndex returned -1.
        if (overlapIndex <= -1)
            return;

        FileInfo folder = items.get(overlapIndex);
        AppLog.debug(TAG, "folder overlap " + overlapIndex + "_" + folder.getPath());
        if (listener != null) {
            listener.onFolderOverlap(folder);
        }
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================
    public FileCopyTask setReplaceMode(ReplaceMode replaceMode) {
        // Read in doInBackground, so it must be set before the task is executed; returns this so
        // calls can be chained.
        this.replaceMode = replaceMode;
        return this;
    }

    public FileCopyTask setListener(CopyListener listener) {
        // May be left null; every callback site checks for null before calling it.
        this.listener = listener;
        return this;
    }

}
