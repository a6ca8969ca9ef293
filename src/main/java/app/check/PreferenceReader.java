/*
 * Reads one boolean from the named shared preferences file opened in the given mode, and returns
 * the default if the key is missing.
 */
package app.check;

import app.camera.CameraPermissionActivity;

public final class PreferenceReader {
    public static boolean getBooleanPref(CameraPermissionActivity activity, String name, int mode, String key, boolean defaultValue) {
        return activity.getSharedPreferences(name, mode).getBoolean(key, defaultValue);
    }
}
