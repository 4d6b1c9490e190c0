package syrivel.project.com.audioconvert.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store over the app's SharedPreferences file.
 */
public class PreferenceStore {
    private static final String PREFS_NAME = "audio_convert_prefs";
    private final SharedPreferences prefs;

    private PreferenceStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The system keeps one SharedPreferences per file, so every store sees the same values.
     */
    public static PreferenceStore getInstance(Context context) {
        // Uses the application context, so a store kept around never holds on to an activity.
        return new PreferenceStore(context.getApplicationContext());
    }

    /**
     * Returns defaultValue when the key was never stored. A stored value of another type than
     * the one asked for throws ClassCastException.
     */
    public <T> T get(String key, Class<T> type, T defaultValue) {
        // For example, a value stored as a String and read with Integer.class throws.
        Object value = prefs.getAll().get(key);
        return value != null ? type.cast(value) : defaultValue;
    }

    public void put(String key, String value) {
        // apply writes to disk in the background. Reads through the same SharedPreferences see the
        // new value at once.
        prefs.edit().putString(key, value).apply();
    }
}
