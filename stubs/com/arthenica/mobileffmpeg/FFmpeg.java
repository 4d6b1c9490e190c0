// Stand-in for mobile-ffmpeg: runs Debian's ffmpeg program.
package com.arthenica.mobileffmpeg;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static Process process;
    private static boolean cancelled;

    /**
     * Runs ffmpeg (from PATH) with the given arguments and waits for it. Returns its exit code,
     * or 255 when the run was ended by {@link #cancel()}.
     */
    public static int execute(String[] args) {
        // Unlike mobile-ffmpeg, which runs in-process, this starts a separate program; -nostdin
        // stops it reading the test's stdin.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin"));
        command.addAll(Arrays.asList(args));
        StringBuilder output = new StringBuilder();
        int code;
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            synchronized (FFmpeg.class) {
                process = p;
            }
            // Progress lines end with \r, the other lines with \n.
            Reader in = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                output.append((char) c);
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                String text = line.toString();
                line.setLength(0);
                StatisticsCallback callback = Config.statisticsCallback;
                if (callback != null && text.contains("time=") && text.contains("speed=")) {
                    callback.apply(new Statistics(text));
                }
            }
            code = p.waitFor();
        } catch (IOException | InterruptedException e) {
            // Reading also fails here once cancel() has ended the process.
            output.append(e);
            code = 1;
        }
        synchronized (FFmpeg.class) {
            process = null;
            if (cancelled) {
                code = 255;
                cancelled = false;
            }
        }
        Config.lastOutput = output.toString();
        return code;
    }

    /**
     * Ends the running ffmpeg, if any.
     */
    public static void cancel() {
        synchronized (FFmpeg.class) {
            if (process != null) {
                cancelled = true;
                process.destroy();
            }
        }
    }
}
