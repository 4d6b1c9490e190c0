package syrivel.project.com.audioconvert.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Plain java.io file operations for FileCopyTask and ConvertService. Each returns whether it
 * succeeded instead of throwing, except createNewFile, which passes on the IOException.
 */
public class FileUtils {

    /**
     * True when the folder exists afterwards, including when it already existed.
     */
    public static boolean createDirectories(Context context, File dir) {
        // Checking isDirectory first makes an existing folder count as success, because mkdirs
        // returns false when nothing was created.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * False when a file of that name already exists.
     */
    public static boolean createNewFile(Context context, File file) throws IOException {
        return file.createNewFile();
    }

    /**
     * Copies the bytes of source into target, appending when append is true and otherwise
     * overwriting. True only when the whole source was written.
     */
    public static boolean copyFileTo(Context context, boolean append, File source, File target) {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target, append)) {
            // Copies in 8 KiB chunks. The try block closes both streams, whether the copy ends
            // normally or with an exception.
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 only at the end of the source.
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            // Flush before reporting success, so a failed final write still returns false.
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteFile(Context context, File file) {
        // Returns false when the file is missing or is a folder that is not empty.
        return file.delete();
    }

    /**
     * Lists the failed files one per line, numbered like the duplicates message, e.g.
     * "1. a.mp3\n2. b.mp3\n".
     */
    public static String buildFailedMessage(List<File> failedFiles) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (File file : failedFiles) {
            // Numbering starts at 1. An empty list gives an empty string.
            sb.append((++count) + ". ").append(file.getName()).append("\n");
        }
        return sb.toString();
    }

    public static boolean canWriteDirectory(File dir) {
        // Returns false for a plain file or for a path that does not exist.
        return dir.isDirectory() && dir.canWrite();
    }
}
