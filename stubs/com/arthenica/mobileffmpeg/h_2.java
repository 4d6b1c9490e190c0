// Stand-in for mobile-ffmpeg: one progress report of the running ffmpeg program.
package com.arthenica.mobileffmpeg;

/**
 * One progress line of ffmpeg (the line holding time= and speed=).
 */
public class h_2 {
    private final String line;

    public h_2(String line) {
        this.line = line;
    }

    public String b() {
        return line;
    }
}
