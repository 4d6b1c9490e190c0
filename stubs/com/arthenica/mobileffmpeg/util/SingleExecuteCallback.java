// Stand-in for mobile-ffmpeg: the callback that takes a command's result.
package com.arthenica.mobileffmpeg.util;

/**
 * Receives a finished command's exit code and its output.
 */
public interface SingleExecuteCallback {
    void apply(int code, String output);
}
