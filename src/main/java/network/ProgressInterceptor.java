/*
 * Installed as a network interceptor, it passes each response through unchanged except for its
 * body. The body is wrapped in a ProgressResponseBody that carries the owning task's
 * progressCallback, so reads of it can be tracked.
 */
package network;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class ProgressInterceptor implements Interceptor {
    public final DownloadFileTask task;

    public ProgressInterceptor(DownloadFileTask downloadFileTask) {
        task = downloadFileTask;
    }

    @NonNull
    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // The request goes on unchanged; only the body of the returned response is swapped.
        Response originalResponse = chain.proceed(originalRequest);

        return originalResponse.newBuilder()
                .body(new ProgressResponseBody(originalResponse.body(), task.progressCallback))
                .build();
    }
}
