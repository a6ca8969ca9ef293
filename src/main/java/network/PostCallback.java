/*
 * Adapts an OkHttp POST callback to HttpHelper.ResponseListener with three outcomes: a transport
 * failure calls onError, a non-2xx reply calls onUnsuccessful, and a 2xx reply passes its body
 * text to onSuccess.
 */
package network;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class PostCallback implements Callback {
   public final HttpHelper.ResponseListener listener;

    public PostCallback(HttpHelper.ResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onFailure(@NonNull Call call, @NonNull IOException e) {
        listener.onError(e);
    }

    @Override
    public final void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        if (!response.isSuccessful()) {
            String error = Objects.requireNonNull(response.body()).string();
            // onUnsuccessful takes no arguments, so neither the status nor the error body reaches
            // the listener.
            this.listener.onUnsuccessful();

        }
        else {
            // A null body throws NullPointerException here.
            String responseBody =  Objects.requireNonNull(response.body()).string();
            this.listener.onSuccess(responseBody);

        }
    }
}
