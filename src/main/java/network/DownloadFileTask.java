/*
 * Downloads one file over HTTP on a background thread, saves it under the app's files directory,
 * and reports success or failure to the listener on the main thread. execute takes the URL and the
 * file name as its two arguments. The client carries a ProgressInterceptor built from this task.
 * That interceptor wraps the response body so ProgressSource can reach back through
 * progressCallback to the task and its listener.
 */
package network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import base.ResultCallback;

import com.cyvizo.pet.activity.check.EyeCameraActivityBackup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class DownloadFileTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Must be an EyeCameraActivityBackup.DownloadResultListener when non-null, since onPostExecute
     * casts it to that type.
     */
    public ResultCallback listener;
    public Context context;
    /**
     * Set from the second execute argument at the start of doInBackground.
     */
    public String fileName;
    /**
     * Links the response body back to this task: ProgressSource checks for this adapter type and
     * reads task.listener through it.
     */
    public final ProgressTracker progressCallback = new ProgressTrackerAdapter();

    final class ProgressTrackerAdapter implements ProgressTracker {
        final DownloadFileTask task = DownloadFileTask.this;
    }

    public DownloadFileTask(Context context, ResultCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public void onPostExecute(Boolean success) {
        if (this.listener != null) {
            ((EyeCameraActivityBackup.DownloadResultListener) this.listener).onDownloadFinished(success);
        }
    }

    @Override
    public Boolean doInBackground(String... strings) {
        // Both arguments are required; with fewer than two, this throws
        // ArrayIndexOutOfBoundsException.
        String fileUrl = strings[0];
        fileName = strings[1];
        // A new client is built per download, so its interceptor is bound to this task only.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(new ProgressInterceptor(this))
                .build();

        Request request = new Request.Builder()
                .addHeader("TT-Service", "HOSPITAL_US")
                .url(fileUrl)
                .build();

        // try-with-resources closes the response and its body on every path out.
        try (Response response = okHttpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                File file = new File(context.getFilesDir(), fileName);
                InputStream in = Objects.requireNonNull(response.body()).byteStream();
                // An existing file of the same name is truncated. If the copy fails partway, a
                // partial file stays on disk; the file is closed either way.
                try (OutputStream out = new FileOutputStream(file)) {
                    // Copies in 4 KB chunks until read returns -1 at end of stream, and each read
                    // passes through ProgressSource.
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.flush();
                }
                // Returns true only after the whole body was copied; an IOException during the
                // copy lands in the catch below and returns false.
                return true;
            } else {
                Log.e("DownloadFileTask", "Failed to download file: " + response);
                return false;
            }
        } catch (IOException e) {
            Log.e("DownloadFileTask", "Error while downloading and saving file: ", e);
            return false;
        }
    }
}
