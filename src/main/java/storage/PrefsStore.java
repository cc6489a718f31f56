/*
 * Wraps one private SharedPreferences file behind a static instance that init builds from the
 * application context, so an activity passed to init is not kept. instance is null until init
 * runs, and each init replaces it. Every getter returns its default for a missing key. Every put
 * writes through apply, which updates memory at once and writes to disk later, except putFloat
 * with a non-zero commit.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value store over the app's SharedPreferences. The app calls init once at start-up,
 * before any other SDK call.
 */
public class PrefsStore {
    public static PrefsStore instance;

    private final SharedPreferences prefs;

    private PrefsStore(Context context) {
        prefs = context.getSharedPreferences("sdk_prefs", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new PrefsStore(context.getApplicationContext());
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public float getFloat(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    // commit 0 writes in the background; any other value writes before returning.
    public void putFloat(String key, float value, int commit) {
        SharedPreferences.Editor editor = prefs.edit().putFloat(key, value);
        if (commit == 0) {
            editor.apply();
        } else {
            // commit blocks the calling thread until the write to disk has finished.
            editor.commit();
        }
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public void remove(String key) {
        // apply here too, so the key reads as absent in memory at once.
        prefs.edit().remove(key).apply();
    }
}
