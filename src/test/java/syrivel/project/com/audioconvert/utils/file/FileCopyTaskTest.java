/*
 * Runs FileCopyTask under Robolectric on real files in a temporary folder and checks both the
 * resulting tree and the listener calls. Each test builds a source tree, hands items and a mode to
 * run, then asserts on the files and on heard, where every callback lands as a short string in
 * arrival order. run blocks on the background work and then drains the main looper, so the posted
 * callbacks are recorded before any assert. heard is cleared only by hand, so a test that runs
 * twice sees both runs' entries unless it clears it.
 */
package syrivel.project.com.audioconvert.utils.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** FileCopyTask over real folders (job 13): copy, move, duplicates, overlap, failures and space. */
@RunWith(RobolectricTestRunner.class)
public class FileCopyTaskTest {
    /**
     * Mode codes for the task: the tests show the sources kept with 17 and removed with 18.
     */
    private static final int COPY = 17;
    private static final int MOVE = 18;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What the listener heard, one entry a call, in order. */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void copiesFilesAndFoldersReportingProgress() throws Exception {
        File src = tmp.newFolder("src");
        File song = write(new File(src, "song.mp3"), "song");
        File album = new File(src, "album");
        write(new File(album, "one.mp3"), "one");
        write(new File(album, "deep/two.mp3"), "two");
        File empty = new File(src, "empty");
        // write creates parent folders only for files, so an empty folder has to be made by hand.
        empty.mkdirs();
        File dest = tmp.newFolder("dest");

        // a file takes its label as its new name; folders keep theirs
        run(COPY, dest, item(song, "renamed.mp3"), item(album, "album"), item(empty, "empty"));

        assertEquals("song", read(new File(dest, "renamed.mp3")));
        assertEquals("one", read(new File(dest, "album/one.mp3")));
        assertEquals("two", read(new File(dest, "album/deep/two.mp3")));
        assertTrue(new File(dest, "empty").isDirectory());
        // each copied file (and the empty folder) is one step of the 4; the last shows 100%
        assertEquals(heard.toString(), 6, heard.size());
        assertTrue(heard.toString(), heard.get(0).startsWith("progress "));
        // The fourth progress belongs to the last item, the empty folder, with the percent and the
        // name split by a newline.
        assertEquals("progress 100%\nempty", heard.get(3));
        assertEquals(Arrays.asList("completed", "total 4"), heard.subList(4, 6));
        // a copy leaves the sources
        assertTrue(song.exists() && new File(album, "deep/two.mp3").exists() && empty.exists());
    }

    @Test
    public void moveDeletesTheSources() throws Exception {
        File src = tmp.newFolder("src");
        File song = write(new File(src, "song.mp3"), "song");
        File album = new File(src, "album");
        write(new File(album, "deep/two.mp3"), "two");
        File dest = tmp.newFolder("dest");

        run(MOVE, dest, item(song, "song.mp3"), item(album, "album"));

        assertEquals("song", read(new File(dest, "song.mp3")));
        assertEquals("two", read(new File(dest, "album/deep/two.mp3")));
        assertFalse(song.exists());
        // A moved folder goes with its nested contents, not only its top-level files.
        assertFalse(album.exists());
        // Two moved files give two progress entries first, then completed and total 2.
        assertEquals(Arrays.asList("completed", "total 2"), heard.subList(2, 4));
    }

    @Test
    public void duplicatesOverlapAndFailuresAreSkippedAndReported() throws Exception {
        File src = tmp.newFolder("src");
        File a = write(new File(src, "a.mp3"), "new a");
        File b = write(new File(src, "b.mp3"), "b");
        // Never written, so this item points at no file; the run reports it as failed.
        File gone = new File(src, "gone.mp3");
        // The destination sits inside src, so copying src into it would copy a folder into itself.
        File dest = new File(src, "out/dest");
        // A different a.mp3 already at the destination makes the a.mp3 item a duplicate.
        write(new File(dest, "a.mp3"), "old a");
        FileInfo parent = item(src, "src");
        FileInfo duplicate = item(a, "a.mp3");

        // the existing name is kept; the folder holding the destination is not copied into it
        run(COPY, dest, duplicate, item(b, "b.mp3"), parent, item(gone, "gone.mp3"));
        assertEquals("old a", read(new File(dest, "a.mp3")));
        assertEquals("b", read(new File(dest, "b.mp3")));
        assertFalse(new File(dest, "src").exists());
        assertFalse(new File(dest, "gone.mp3").exists());
        // Each report numbers its names, one per line; the duplicates call also gets the skipped
        // items, whose labels show in brackets.
        assertEquals(Arrays.asList("completed", "failed 1. gone.mp3\n", "duplicates 1. a.mp3\n [a.mp3]",
                "overlap src"), heard.subList(1, 5));
        // Five entries: one progress for b, then the four above; this run reports no total count.
        assertEquals(5, heard.size());

        // replacing: the existing file is overwritten, and no duplicate is reported
        heard.clear();
        new File(dest, "b.mp3").delete();
        // Same items with REPLACE: the duplicate is overwritten, while the overlapping folder is
        // still skipped.
        run(FileCopyTask.ReplaceMode.REPLACE, COPY, dest, duplicate, parent);
        assertEquals("new a", read(new File(dest, "a.mp3")));
        assertEquals(Arrays.asList("completed", "overlap src"), heard.subList(1, 3));

        // a sibling whose name begins with the folder's is not inside it: the folder is copied
        File backup = tmp.newFolder("src_backup");
        run(COPY, backup, parent);
        assertEquals("b", read(new File(backup, "src/b.mp3")));
    }

    @Test
    public void refusesWhenTheDestinationLacksSpace() throws Exception {
        File src = tmp.newFolder("src");
        File small = write(new File(src, "small.mp3"), "small");
        File big = new File(src, "big.wav");
        File dest = tmp.newFolder("dest");
        // a sparse file longer than the free space, so nothing is really written
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // 1L << 30 adds 1 GiB above the free space, so the check fails even if free space
            // grows a little meanwhile.
            f.setLength(dest.getUsableSpace() + (1L << 30));
        }

        run(MOVE, dest, item(small, "small.mp3"), item(big, "big.wav"));

        // Only these two calls, with no progress and no total, so the run stops before copying any
        // file.
        assertEquals(Arrays.asList("completed", "no space"), heard);
        assertArrayEquals(new String[0], dest.list());
        // Nothing was moved: dest stays empty and the small source is not deleted.
        assertTrue(small.exists());
    }

    private void run(int mode, File dest, FileInfo... items) throws Exception {
        run(FileCopyTask.ReplaceMode.DO_NOT_REPLACE, mode, dest, items);
    }

    /** Runs the task in the background and waits until its results are delivered. */
    private void run(FileCopyTask.ReplaceMode replace, int mode, File dest, FileInfo... items)
            throws Exception {
        FileCopyTask task = new FileCopyTask(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(items)), dest.getPath(), mode)
                .setReplaceMode(replace)
                .setListener(new FileCopyTask.CopyListener() {
                    @Override
                    public void onProgress(String message) {
                        heard.add("progress " + message);
                    }

                    @Override
                    public void onTotalCount(int totalFiles) {
                        heard.add("total " + totalFiles);
                    }

                    @Override
                    public void onFailedFiles(String message) {
                        heard.add("failed " + message);
                    }

                    @Override
                    public void onDuplicates(String message, ArrayList<FileInfo> files) {
                        List<String> labels = new ArrayList<>();
                        for (FileInfo f : files) labels.add(f.getLabel());
                        heard.add("duplicates " + message + " " + labels);
                    }

                    @Override
                    public void onFolderOverlap(FileInfo folder) {
                        heard.add("overlap " + folder.getLabel());
                    }

                    @Override
                    public void onCompleted() {
                        heard.add("completed");
                    }

                    @Override
                    public void onInsufficientSpace() {
                        heard.add("no space");
                    }
                });
        // get() waits for the background part, which has posted the progress and result by then
        task.execute().get(10, TimeUnit.SECONDS);
        // Runs the main-looper tasks the background part posted, which is where the listener calls
        // are made.
        shadowOf(Looper.getMainLooper()).idle();
        // Every run, the no-space one included, has to end in onCompleted.
        assertTrue(heard.contains("completed"));
    }

    private static FileInfo item(File file, String label) {
        // Size, time and folder flag are read at this call, so a missing file gives 0, 0 and
        // false.
        return new FileInfo(file.getPath(), label, file.length(), file.lastModified(), file.isDirectory(), 0);
    }

    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
