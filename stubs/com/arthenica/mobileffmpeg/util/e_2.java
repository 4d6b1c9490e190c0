// Stand-in for mobile-ffmpeg: the callback that takes a command's result.
package com.arthenica.mobileffmpeg.util;

/**
 * Receives a finished command's exit code and its output.
 */
public interface e_2 {
    void a(int code, String output);
}
