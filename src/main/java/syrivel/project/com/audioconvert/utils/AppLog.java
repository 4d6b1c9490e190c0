package syrivel.project.com.audioconvert.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. log and trace write under one fixed tag; debug and info
 * take the caller's tag.
 */
public class AppLog {
    private static final String TAG = "AudioConvert";

    public static void log(String message) {
        // Writes at debug level.
        Log.d(TAG, message);
    }

    public static void trace(String message) {
        // Writes at verbose level, the lowest.
        Log.v(TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }
}
