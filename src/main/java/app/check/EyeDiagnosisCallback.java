/*
 * Handles the eye diagnosis settings response. On the UI thread it picks the "dog" or "cat" block
 * under "eye", copies seven thresholds into EyeCameraActivity, starts model setup through the
 * activity's runTask, shows a hint image for three seconds and calls onSettingsLoaded. After that
 * it always posts a token request, whose reply goes to EyeTokenCallback. All shared state lives on
 * the activity: petType, the threshold fields, modelsInitialized and the model objects.
 */
package app.check;

import android.view.View;

import base.BaseActivity;

import com.cyvizo.pet.activity.check.EyeCameraActivity;

import detection.Detector;
import detection.FeatureExtractor;
import keys.ModelCipherSecret;
import network.HttpHelper;
import util.ClientTokenGenerator;
import security.ModelCipherKey;

import java.io.IOException;

import okhttp3.FormBody;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 눈 진단 설정값 응답을 받아 임계값을 저장하고 모델을 준비한 뒤
 * SDK 토큰 발급을 요청하는 콜백.
 */
public final class EyeDiagnosisCallback implements HttpHelper.ResponseListener {

    /**
     * Every handler reads and writes state through this activity.
     */
    public final EyeCameraActivity activity;

    public EyeDiagnosisCallback(EyeCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(@NotNull String response) {
        // Parsing and view updates are posted to the UI thread.
        activity.runOnUiThread(() -> loadConfig(response));
    }

    /**
     * A non-successful reply does nothing: no error is shown and no token is requested.
     */
    @Override
    public void onUnsuccessful() {
    }

    @Override
    public void onError(@NotNull IOException e) {
        // An I/O failure only shows the network error; no token is requested, because that request
        // is sent from loadConfig.
        e.printStackTrace();
        BaseActivity.showNetworkError(this.activity);
    }

    private void loadConfig(@NotNull String response) {
        try {
            JSONObject root = new JSONObject(response);
            JSONObject eyeConfig = root.getJSONObject("eye");
            JSONObject petConfig;

            // 저장하지 않는 값도 읽어서 키가 없으면 JSONException 으로 처리되게 한다.
            if (activity.petType.equals("DOG")) {
                // This branch runs only when petType equals "DOG" exactly; any other value takes
                // the "cat" block, and a null petType throws before either branch.
                petConfig = eyeConfig.getJSONObject("dog");

                // Fields are assigned one at a time. If a later key is missing, earlier fields
                // keep their new values and later ones keep their old ones. For example, a missing
                // BLUR_OK leaves diagPhotoRatioHigh updated but blurOkThreshold unchanged, and
                // skips the model, hint and onSettingsLoaded steps.
                activity.diagPhotoRatioHigh = petConfig.getDouble("DIAG_PHOTO_RATIO_A_H");
                petConfig.getDouble("DIAG_PHOTO_RATIO_A_L");
                petConfig.getDouble("BLUR_BLUR");
                petConfig.getDouble("BLUR_CLOSE_EYE");
                petConfig.getDouble("BLUR_DARK");
                petConfig.getDouble("BLUR_FUR");
                activity.blurOkThreshold = petConfig.getDouble("BLUR_OK");
                activity.classificationDogThreshold = petConfig.getDouble("CLASSIFICATION_DOG");
                activity.classificationCatThreshold = petConfig.getDouble("CLASSIFICATION_CAT");
                petConfig.getDouble("CLASSIFICATION_HUMAN");
                petConfig.getDouble("CLASSIFICATION_ETC");
                activity.detectLeftEyeThreshold = petConfig.getDouble("DETECT_EYEL");
                activity.detectRightEyeThreshold = petConfig.getDouble("DETECT_EYER");
            } else {
                // The cat block reads the same keys and fills the same fields as the dog block.
                petConfig = eyeConfig.getJSONObject("cat");

                activity.diagPhotoRatioHigh = petConfig.getDouble("DIAG_PHOTO_RATIO_A_H");
                petConfig.getDouble("DIAG_PHOTO_RATIO_A_L");
                petConfig.getDouble("BLUR_BLUR");
                petConfig.getDouble("BLUR_CLOSE_EYE");
                petConfig.getDouble("BLUR_DARK");
                petConfig.getDouble("BLUR_FUR");
                activity.blurOkThreshold = petConfig.getDouble("BLUR_OK");
                activity.classificationDogThreshold = petConfig.getDouble("CLASSIFICATION_DOG");
                activity.classificationCatThreshold = petConfig.getDouble("CLASSIFICATION_CAT");
                petConfig.getDouble("CLASSIFICATION_HUMAN");
                petConfig.getDouble("CLASSIFICATION_ETC");
                activity.detectLeftEyeThreshold = petConfig.getDouble("DETECT_EYEL");
                activity.detectRightEyeThreshold = petConfig.getDouble("DETECT_EYER");
            }

            // initModels checks modelsInitialized itself, so a repeated settings response does not
            // rebuild the models.
            activity.runTask(this::initModels);

            activity.hintImage.setVisibility(View.VISIBLE);
            // Hides the hint 3000 ms later; the null check covers the field being cleared before
            // the delay ends.
            activity.handler.postDelayed(() -> {
                if (activity.hintImage != null) {
                    activity.hintImage.setVisibility(View.INVISIBLE);
                }
            }, 3000);
            // Reached only when every key above was present.
            activity.onSettingsLoaded();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This runs after the try block, so a token is requested even when the settings JSON
        // failed to parse.
        String tokenUrl = activity.sdkConfig.baseUrl + "/sdk/v1/token";

        // A fresh client token is generated for each request.
        String clientToken = ClientTokenGenerator.generate();

        FormBody formBody = new FormBody.Builder()
                .add("clientKeyId", new String(activity.sdkConfig.clientKeyId))
                .add("clientKeySecret", new String(activity.sdkConfig.clientKeySecret))
                .add("clientToken", clientToken)
                .build();

        // EyeTokenCallback handles the reply and stores the tokens on the same activity.
        activity.httpClient.post(tokenUrl, formBody, new EyeTokenCallback(activity));
    }

    private void initModels() {
        // The flag is set before any model is built, so a second call returns at once even if the
        // first is still running or ended in an exception.
        if (activity.modelsInitialized) return;
        activity.modelsInitialized = true;

        char[] keyChars = ModelCipherKey.value;
        char[] ivChars = ModelCipherSecret.value;

        // All three models share the same key and IV arrays; the detector and the general feature
        // extractor are the same for both pet types.
        activity.detector = new Detector(activity, "EnDE.tflite", keyChars, ivChars);
        activity.featureExtractor = new FeatureExtractor(activity, "EnCL.tflite", keyChars, ivChars);
        // Uses the same "DOG" test as loadConfig: EnBD for dogs, EnBC for any other value.
        if (activity.petType.equals("DOG")) {
            activity.petFeatureExtractor = new FeatureExtractor(activity, "EnBD.tflite", keyChars, ivChars);
            return;
        }
        activity.petFeatureExtractor = new FeatureExtractor(activity, "EnBC.tflite", keyChars, ivChars);
    }
}
