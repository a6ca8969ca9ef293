/*
 * Handles the reply to a skin diagnosis request on OkHttp's background thread. A failure shows the
 * activity's network error. A reply has its body written to a private file named skinresult, and
 * the body is then handed to the activity's parseResult on the UI thread. parseResult runs whether
 * or not the file write succeeded, since a write error is only logged.
 */
package diagnosis;

import android.content.Context;

import androidx.annotation.NonNull;

import base.BaseActivity;

import com.cyvizo.pet.activity.menu1.DiagnosisResultActivitySkinType;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class SkinResultCallback implements Callback {

    public final DiagnosisResultActivitySkinType activity;

    public SkinResultCallback(DiagnosisResultActivitySkinType activity) {
        this.activity = activity;
    }

    @Override
    public final void onFailure(@NonNull Call call, @NonNull IOException e) {
        BaseActivity.showNetworkError(activity);
    }

    @Override
    public final void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        // string() reads the whole body into memory. The status code is not checked here, so any
        // reply body is cached and parsed.
        String message = Objects.requireNonNull(response.body()).string();

        // Cache the raw response in private storage before showing it
        String filename = "skinresult";

        try {
            // MODE_PRIVATE replaces any earlier skinresult file, so only the latest reply is kept.
            FileOutputStream outStream = activity.openFileOutput(filename, Context.MODE_PRIVATE);
            outStream.write(message.getBytes());
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Posted to the UI thread because this callback runs on a background thread.
        activity.runOnUiThread(
                () -> activity.parseResult(message)
        );

    }
}
