package syrivel.project.com.audioconvert.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide key-value store over one SharedPreferences file. Values are String, Integer,
 * Boolean, Long or Float.
 */
public class PreferenceStore {
    private static final String PREFS_NAME = "audio_convert_prefs";
    private static PreferenceStore instance;

    private final SharedPreferences prefs;

    private PreferenceStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null) instance = new PreferenceStore(context.getApplicationContext());
        return instance;
    }

    /**
     * Returns defaultValue when the key was never stored. A stored value of another type than
     * the one asked for throws ClassCastException.
     */
    public <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = prefs.getAll().get(key);
        return value != null ? type.cast(value) : defaultValue;
    }

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            throw new IllegalArgumentException("Unsupported preference value for " + key + ": " + value);
        }
        editor.apply();
    }
}
