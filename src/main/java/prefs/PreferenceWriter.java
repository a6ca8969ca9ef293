/*
 * Each put opens its own editor and commits it with apply, so the value is visible in memory at
 * once and written to disk in the background. Several values written in a row are separate
 * commits.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Writes single values to the "CyvizoHos" preferences.
 */
public final class PreferenceWriter {
    public final SharedPreferences preferences;

    public PreferenceWriter(Context context) {
        // MODE_PRIVATE keeps the file to this app.
        preferences = context.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    // Read back by PetCheckActivity.getAccessTokenExpirationTime
    public void putExpirationTime(long time) {
        preferences.edit().putLong("AccessTokenExpirationTime", time).apply();
    }
}
