/*
 * Sends asynchronous GET and POST requests through one shared OkHttpClient and routes each reply
 * to a ResponseListener through GetCallback or PostCallback. Both methods return at once, and the
 * listener is called later on a background thread.
 */
package network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class HttpHelper {

    /**
     * One client per helper, so calls made through the same helper share its connection pool.
     */
    public OkHttpClient client = new OkHttpClient();


    public final void get(String url, ResponseListener listener) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        Call call = client.newCall(request);
        call.enqueue(new GetCallback(listener));
    }


    /**
     * A ProgressRequestBody can be passed as body to report upload progress as the request is
     * written.
     */
    public final void post(String url, RequestBody body, ResponseListener listener) {
        Request request = new Request.Builder()
                .post(body)
                .url(url)
                .build();

        Call call = client.newCall(request);
        call.enqueue(new PostCallback(listener));
    }

    /**
     * onUnsuccessful is reached only from POST; a GET with a non-2xx status goes to onError.
     */
    public interface ResponseListener {
        void onSuccess(String response);
        void onError(IOException e);
        void onUnsuccessful();
    }
}
