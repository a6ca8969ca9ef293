/*
 * OkHttp callback that reads the response body on the network thread and passes the text to the
 * diagnosis activity on its UI thread; on a failure it only shows the activity's network error.
 */
package app.check;

import androidx.annotation.NonNull;

import base.BaseActivity;

import com.cyvizo.pet.activity.check.DiagnosisSingleQuestionActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class DiagnosisResponseCallback implements Callback {
    public final DiagnosisSingleQuestionActivity activity;

    public DiagnosisResponseCallback(DiagnosisSingleQuestionActivity diagnosisSingleQuestionActivity) {
        this.activity = diagnosisSingleQuestionActivity;
    }

    /**
     * A network failure leaves the list as it is and tells the user.
     */
    public final void onFailure(Call call, IOException e) {
        BaseActivity.showNetworkError(activity);
    }

    public final void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        // The body is read here, off the UI thread, because string() blocks and a response body
        // can be consumed only once.
        String responseBody = response.body().string();

        activity.runOnUiThread(() -> {
            activity.handleResponse(responseBody);
        });
    }
}
