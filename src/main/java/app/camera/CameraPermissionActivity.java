/*
 * Base activity that saves a reference to itself and the display width when it is created, checks
 * camera permission, and writes two preference values through PreferenceWriter. Subclasses need
 * onCreate to have run first, because activityRef is null until then and both preference writers
 * build their PreferenceWriter from it.
 */
package app.camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import prefs.PreferenceWriter;

public class CameraPermissionActivity extends AppCompatActivity {
    public Handler handler = new Handler();
    public CameraPermissionActivity activityRef;
    public int retryLimit = 10;
    /**
     * Both permission checks walk this array in order, and its only entry is the camera
     * permission.
     */
    public final String[] requiredPermissions = new String[] {Manifest.permission.CAMERA};
    public int screenWidth = 900;

    static {
        new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityRef = this;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Replaces the default of 900 with the real display width in pixels.
        screenWidth = displayMetrics.widthPixels;
    }



    public final boolean hasPermissions() {
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the position in requiredPermissions of the first permission that is not granted, or
     * -1 when all are granted; with the single camera entry the result is either 0 or -1.
     */
    public final int firstDeniedPermissionIndex() {
        int index = 0;
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Stores 0 as the diagnosis result.
     */
    public final void resetDiagResult() {
        PreferenceWriter writer = new PreferenceWriter(activityRef);
        writer.putInt("DIAGRESULT", 0);
    }

    /**
     * Stores an empty 'replace_key'.
     */
    public final void clearReplaceKey() {
        String replaceKey = "";
        if (replaceKey.equals(null)) {
            replaceKey = "";
        }
        PreferenceWriter writer = new PreferenceWriter(activityRef);
        writer.putString("replace_key", replaceKey);
    }
}
