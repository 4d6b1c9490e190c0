package syrivel.project.com.audioconvert.utils.file;

import java.io.File;
import java.util.List;

/**
 * Size and count totals over FileInfo lists, read from disk through each item's path; folders are
 * walked through to their contents.
 */
public class FileSizeUtils {

    /**
     * Total bytes of every file under the items.
     */
    public static long calculateTotalSize(List<FileInfo> items) {
        long total = 0;
        for (FileInfo item : items) {
            total += sizeOf(new File(item.getPath()));
        }
        return total;
    }

    /**
     * Counts what FileCopyTask records one by one: every file, and every empty folder as one.
     */
    public static int countFiles(List<FileInfo> items) {
        int count = 0;
        for (FileInfo item : items) {
            count += countOf(new File(item.getPath()));
        }
        return count;
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        // listFiles is null for a plain file, and also for an unreadable or missing path. That
        // path counts by its length, which is 0 when it is missing.
        if (children == null) return file.length();
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private static int countOf(File file) {
        File[] children = file.listFiles();
        // An empty folder counts as one. So does an unreadable folder, since listFiles is null for
        // it.
        if (children == null || children.length == 0) return 1;
        int count = 0;
        for (File child : children) {
            count += countOf(child);
        }
        return count;
    }
}
