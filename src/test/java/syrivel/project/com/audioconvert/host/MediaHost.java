package syrivel.project.com.audioconvert.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device's part the app reads, for the launcher and the tests: the media store over real files,
 * and the media player and metadata reader (ShadowRetriever) answering from Debian's ffprobe.
 */
public final class MediaHost {
    /**
     * Extensions are compared lower-cased; a file with any other extension gets no row.
     */
    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "wav", "aac", "ogg", "flac");
    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "avi", "mkv", "webm", "flv", "mpg", "mov");

    /**
     * pending counts tasks not yet finished; submitted only grows, so untilBackgroundDone can tell
     * that a new task was handed over.
     */
    private static final AtomicInteger pending = new AtomicInteger();
    private static final AtomicInteger submitted = new AtomicInteger();

    private MediaHost() {
    }

    /**
     * Starts the process lifecycle and registers the media store with a row for each media file in
     * folder, and grants read access.
     */
    public static void install(Application app, File folder) {
        // the provider a device starts from the manifest: ProcessLifecycleOwner follows the activities
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // On a device the public folders (Music...) lie inside external storage; Robolectric keeps
        // them apart unless told.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Registered under authority "media", the one the MediaStore content uris use.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // AsyncTasks run on the real pool, counted so that idle() knows when they are all done.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before execute, so idle() never sees zero between the hand-off and the
            // task's start.
            pending.incrementAndGet();
            submitted.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    // In finally, so a task that throws still counts as done; otherwise idle()
                    // would wait out its whole limit.
                    pending.decrementAndGet();
                }
            });
        });
        // Both the newer media permissions and the older storage ones, so the app's check passes
        // whichever SDK level the test runs on.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String address = ReflectionHelpers.getField(source, "dataSource");
            // a device's player decodes a file: address (file:///m/Trip%202026.mp4) to its path
            long ms = duration(address.startsWith("file:") ? Uri.parse(address).getPath() : address);
            // ffprobe's -1 becomes null: no media info for that source. Durations are cast to int
            // milliseconds.
            return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) ms, 0);
        });
        File[] files = folder.listFiles();
        // listFiles gives null for a missing folder. The store and player are set up anyway, just
        // with no rows.
        if (files == null) return;
        // Sorted so rows get their ids in name order, the same on every run.
        Arrays.sort(files);
        for (File file : files) add(app, file);
    }

    /** Adds file's row to the store as the device's scanner would; null for a non-media file. */
    public static Uri add(Context context, File file) {
        String name = file.getName();
        // Text after the last dot, lower-cased: "Trip.MP4" gives "mp4".
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        boolean video = VIDEO.contains(ext);
        if (!video && !AUDIO.contains(ext)) return null;
        Map<String, String> p = probe(file.getPath());
        ContentValues v = new ContentValues();
        v.put("title", name.substring(0, name.lastIndexOf('.')));
        v.put("_display_name", name);
        v.put("_data", file.getAbsolutePath());
        // -1 when ffprobe cannot read the file.
        v.put("duration", duration(file.getPath()));
        v.put("_size", file.length());
        // The store keeps seconds; lastModified is in milliseconds.
        v.put("date_modified", file.lastModified() / 1000);
        // The type is built from the extension: "clip.mp4" gives "video/mp4", "song.mp3" gives
        // "audio/mp3".
        v.put("mime_type", (video ? "video/" : "audio/") + ext);
        v.put("artist", p.get("artist"));
        v.put("album", p.get("album"));
        // Only a file with a video stream gets a resolution, e.g. "160x120".
        if (p.containsKey("width")) v.put("resolution", p.get("width") + "x" + p.get("height"));
        Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        return context.getContentResolver().insert(collection, v);
    }

    /** Makes out with ffmpeg from 3 s of sine tone plus args (more inputs, output options). */
    public static File make(File out, String... args) throws IOException, InterruptedException {
        out.getAbsoluteFile().getParentFile().mkdirs();
        // -y overwrites out. The first input is always a 3 s sine tone; args follow it and come
        // before the output path.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=d=3"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getPath());
        // inheritIO shows ffmpeg's errors in the test output. A non-zero exit throws with the
        // whole command.
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IOException("ffmpeg failed: " + cmd);
        return out;
    }

    /** The length of the media at path in ms, or -1 when ffprobe cannot read it. */
    public static long duration(String path) {
        try {
            // "3.000000" gives 3000. A missing duration (parseDouble(null)) or "N/A" throws a
            // RuntimeException, caught below.
            return Math.round(Double.parseDouble(probe(path).get("duration")) * 1000);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** ffprobe's duration (s), first video stream's width and height, and title/artist/album tags. */
    static Map<String, String> probe(String path) {
        Map<String, String> m = new HashMap<>();
        try {
            // v:0 limits the stream entries to the first video stream; format entries are
            // unaffected. nw=1 prints bare key=value lines such as "duration=3.000000" or
            // "TAG:artist=x".
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                    "format=duration:format_tags=title,artist,album:stream=width,height", "-of", "default=nw=1", path)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = r.readLine()) != null; ) {
                    int i = line.indexOf('=');
                    // "TAG:ARTIST=x" is stored as "artist". A line with no '=' or starting with
                    // '=' is skipped; a repeated key keeps its last value.
                    if (i > 0) m.put(line.substring(0, i).replace("TAG:", "").toLowerCase(), line.substring(i + 1));
                }
            }
            // Waits only after all output is read, so ffprobe cannot block on a full pipe.
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            // unreadable: an empty answer
        }
        // Empty when ffprobe cannot be started or is interrupted, so callers see no keys.
        return m;
    }

    /**
     * Does action, runs the main looper a task at a time until an AsyncTask is handed to the pool,
     * and waits for the pool: what the tasks post back is left on the main looper.
     */
    public static void untilBackgroundDone(Runnable action) throws InterruptedException {
        int before = submitted.get();
        action.run();
        // At most 500 main-looper tasks. If action never submits a task, all 500 run.
        for (int i = 0; i < 500 && submitted.get() == before; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // Waits at most about 5 s, then returns even with tasks still running.
        for (int i = 0; i < 500 && pending.get() > 0; i++) Thread.sleep(10);
    }

    /** Runs the main looper until the background AsyncTasks are done and nothing is left due. */
    public static void idle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 500; i++) {
            // Advances the clock 20 ms each round so delayed posts come due. After about 500
            // rounds it returns without signalling anything.
            main.idleFor(Duration.ofMillis(20));
            if (pending.get() == 0 && main.isIdle()) return;
            Thread.sleep(10);
        }
    }
}
