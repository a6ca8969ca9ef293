/*
 * Handles the reply to the tooth configuration request for ToothCameraActivity. On success, on the
 * UI thread, it reads the dog or cat block under tooth and copies the thresholds onto the
 * activity. It then enables the shutter once on the inference thread, briefly shows the hint
 * bubble and calls onConfigReady. Afterwards it sends a token request whose reply is handled by
 * ToothTokenCallback, even if parsing failed. Network errors log the exception and show the shared
 * network error UI.
 */
package app.check;

import android.view.View;

import base.BaseActivity;

import com.cyvizo.pet.activity.check.ToothCameraActivity;

import java.io.IOException;

import network.HttpHelper;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

import util.ClientTokenGenerator;

public final class ToothConfigCallback implements HttpHelper.ResponseListener {
    public final ToothCameraActivity activity;

    @Override
    public void onError(IOException e) {
        e.printStackTrace();
        BaseActivity.showNetworkError(this.activity);
    }

    @Override
    public void onSuccess(String response) {
        this.activity.runOnUiThread(() -> {

            try {
                JSONObject root = new JSONObject(response);
                JSONObject config = root.getJSONObject("tooth");
                // Any petType other than "DOG" selects the cat block. A missing block, or any
                // missing key read below, throws JSONException and skips the rest of this try,
                // including onConfigReady.
                config = config.getJSONObject(this.activity.petType.equals("DOG") ? "dog" : "cat");

                this.activity.diagPhotoRatioHigh = config.getDouble("DIAG_PHOTO_RATIO_A_H");
                double diagnosisPhotoRatioAL = config.getDouble("DIAG_PHOTO_RATIO_A_L");
                double blurB = config.getDouble("BLUR_BLUR");
                double blurCloseMouth = config.getDouble("BLUR_CLOSE_MOUTH");
                double blurDark = config.getDouble("BLUR_DARK");
                double blurFar = config.getDouble("BLUR_FAR");
                // Of the values read, BLUR_OK, the dog and cat classification thresholds and the
                // center, right and left tooth thresholds are the ones stored on the activity.
                this.activity.blurOkThreshold = config.getDouble("BLUR_OK");
                this.activity.dogClassThreshold = config.getDouble("CLASSIFICATION_DOG");
                this.activity.catClassThreshold = config.getDouble("CLASSIFICATION_CAT");
                double classificationH = config.getDouble("CLASSIFICATION_HUMAN");
                double classificationETC = config.getDouble("CLASSIFICATION_ETC");
                this.activity.centerToothThreshold = config.getDouble("DETECT_TCENTER");
                this.activity.rightToothThreshold = config.getDouble("DETECT_TRIGHT");
                this.activity.leftToothThreshold = config.getDouble("DETECT_TLEFT");

                // countdownStarted makes enableShutter run at most once while the flag stays set;
                // the flag is checked and set on the inference thread.
                this.activity.runOnInferenceThread(() -> {
                    if (!this.activity.countdownStarted) {
                        this.activity.countdownStarted = true;
                        this.activity.enableShutter();
                    }
                });
                // The bubble stays visible for 3000 ms. The null check lets the delayed runnable
                // skip the hide if bubbleEdit has been cleared.
                this.activity.bubbleEdit.setVisibility(View.VISIBLE);
                this.activity.handler.postDelayed(() -> {
                    if (this.activity.bubbleEdit != null) {
                        this.activity.bubbleEdit.setVisibility(View.INVISIBLE);
                    }
                }, 3000);
                this.activity.onConfigReady();
            } catch (JSONException e) {
                // The error is only logged; control continues to the token request.
                e.printStackTrace();
            }

            String url = this.activity.ttConfig.baseUrl + "/sdk/v1/token";
            // A new client token is generated for each request and posted as a form field together
            // with the key id and secret.
            String clientToken = ClientTokenGenerator.generate();
            FormBody formBody = new FormBody.Builder()
                    .add("clientKeyId", new String(this.activity.ttConfig.clientKeyId))
                    .add("clientKeySecret", new String(this.activity.ttConfig.clientKeySecret))
                    .add("clientToken", clientToken)
                    .build();
            this.activity.httpClient.post(url, formBody, new ToothTokenCallback(this.activity));
        });
    }

    @Override
    public void onUnsuccessful() {
    }

    public ToothConfigCallback(ToothCameraActivity activity) {
        this.activity = activity;
    }

}
