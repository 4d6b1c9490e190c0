// Stand-in for mobile-ffmpeg: one progress report of the running ffmpeg program.
package com.arthenica.mobileffmpeg;

/**
 * One progress line of ffmpeg (the line holding time= and speed=).
 */
public class Statistics {
    private final String line;

    public Statistics(String line) {
        this.line = line;
    }

    public String getLine() {
        return line;
    }
}
