package base;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.cyvizo.pet.R;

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
        // Size bits are ordered small < normal < large < xlarge, so ">= LARGE" takes large and
        // extra-large. An undefined size (0) counts as small.
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Shows the line once the view is scrolled off the top, and hides it again at the top.
     */
    public final void bindScrollTop(NestedScrollView scrollView, View line) {
        // The cast picks NestedScrollView's own listener over the inherited View one; both take
        // five arguments, so an uncast lambda would be ambiguous.
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, x, y, oldX, oldY) ->
                line.setVisibility(y > 0 ? View.VISIBLE : View.GONE));
    }

    /**
     * The tag is the runtime subclass's simple name, not "BaseActivity".
     */
    public final void logResponse(String response) {
        Log.d(getClass().getSimpleName(), response);
    }

    /**
     * Tells the user that a request to the check server failed; may be called from any thread.
     */
    public static void showNetworkError(Activity activity) {
        activity.runOnUiThread(() -> Toast.makeText(activity, R.string.network_error, Toast.LENGTH_LONG).show());
    }

    // Logs each request with its answer's status code
    public final class NetworkInterceptor implements Interceptor {
        @NonNull
        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            Request request = chain.request();
            // The status is logged only after proceed returns; an IOException from proceed passes
            // up unlogged.
            Response response = chain.proceed(request);
            // getClass() here is the inner class, so the tag is "NetworkInterceptor", not the
            // screen's name.
            Log.d(getClass().getSimpleName(), request.method() + " " + request.url() + " -> " + response.code());
            return response;
        }
    }
}
