/*
 * Adapts an OkHttp GET callback to HttpHelper.ResponseListener. Transport failures and non-2xx
 * replies both go to onError, and a 2xx reply's body text goes to onSuccess, all on OkHttp's
 * worker thread.
 */
package network;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class GetCallback implements Callback {
    public final HttpHelper.ResponseListener listener;

    public GetCallback(HttpHelper.ResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onFailure(@NonNull Call call, @NonNull IOException e) {
        listener.onError(e);
    }

    @Override
    public final void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        // A non-2xx status goes to onError like a failed call.
        if (!response.isSuccessful()) {
            listener.onError(new IOException("Unexpected code " + response));
            return;
        }
        // Reads the whole body as a string; a null body throws NullPointerException here.
        String responseBody = Objects.requireNonNull(response.body()).string();
        this.listener.onSuccess(responseBody);
    }
}
