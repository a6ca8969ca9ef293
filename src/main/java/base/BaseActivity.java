package base;

import android.content.res.Configuration;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Base for the plain screens: screen size, the scroll top line, and response logging.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * True on a large or extra-large screen, which gets the full-size layouts.
     */
    public final boolean isLargeScreen() {
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Shows the line once the view is scrolled off the top, and hides it again at the top.
     */
    public final void bindScrollTop(NestedScrollView scrollView, View line) {
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, x, y, oldX, oldY) ->
                line.setVisibility(y > 0 ? View.VISIBLE : View.GONE));
    }

    public final void logResponse(String response) {
        Log.d(getClass().getSimpleName(), response);
    }

    // Logs each request with its answer's status code
    public final class NetworkInterceptor implements Interceptor {
        @NonNull
        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);
            Log.d(getClass().getSimpleName(), request.method() + " " + request.url() + " -> " + response.code());
            return response;
        }
    }
}
