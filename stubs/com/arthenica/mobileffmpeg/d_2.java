// Stand-in for mobile-ffmpeg: runs Debian's ffmpeg program.
package com.arthenica.mobileffmpeg;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class d_2 {
    private static Process process;
    private static boolean cancelled;

    /**
     * Runs ffmpeg (from PATH) with the given arguments and waits for it. Returns its exit code,
     * or 255 when the run was ended by {@link #a()}.
     */
    public static int d(String[] args) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin"));
        command.addAll(Arrays.asList(args));
        StringBuilder output = new StringBuilder();
        int code;
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            synchronized (d_2.class) {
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
                    callback.apply(new h_2(text));
                }
            }
            code = p.waitFor();
        } catch (IOException | InterruptedException e) {
            // Reading also fails here once a() has ended the process.
            output.append(e);
            code = 1;
        }
        synchronized (d_2.class) {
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
    public static void a() {
        synchronized (d_2.class) {
            if (process != null) {
                cancelled = true;
                process.destroy();
            }
        }
    }
}
