/*
 * Handles the reply to the eye configuration request for EyeCameraActivityBackup. On success it
 * moves to the UI thread, copies the dog or cat thresholds from the JSON onto the activity, and
 * compares each listed model's version with the one saved in shared preferences. From that
 * comparison it builds two matching lists of URLs and file names to fetch. With nothing to fetch
 * it starts scanning on the inference thread and calls onConfigReady; otherwise it shows the
 * download screen and starts a DownloadFileTask for the first entry. In both cases it then posts a
 * token request whose reply goes to EyeTokenCallback2.
 */
package app.check;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import base.BaseActivity;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.EyeCameraActivityBackup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import network.DownloadFileTask;
import network.HttpHelper;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ClientTokenGenerator;
import prefs.PreferenceWriter;

/**
 * Every value parsed from a response is written straight onto the held activity, so the activity's
 * threshold fields and model lists change as soon as a response is handled.
 */
public final class EyeConfigCallback implements HttpHelper.ResponseListener {
    public final EyeCameraActivityBackup activity;

    @Override
    public void onError(IOException e) {
        e.printStackTrace();
        // Only IOExceptions reach here; the stack trace is logged and the shared network error UI
        // is shown with the activity as context.
        BaseActivity.showNetworkError(this.activity);
    }

    @Override
    public void onSuccess(String response) {
        // The whole handler, including parsing and the follow-up token request, runs on the UI
        // thread, since it reads and writes the activity's views and fields directly.
        this.activity.runOnUiThread(() -> {

            try {
                // A missing key or a wrong type throws JSONException, which jumps to the catch
                // below and skips the rest of the config and model handling; the token request
                // after the catch still runs.
                JSONObject root = new JSONObject(response);
                JSONObject eyeConfig = root.getJSONObject("eye");
                JSONObject config = null;

                // Any petType other than exactly "DOG" takes the cat branch. Both branches read
                // the same set of keys, and getDouble requires each one to be present and numeric.
                if (this.activity.petType.equals("DOG")) {
                    config = eyeConfig.getJSONObject("dog");
                    // Of the keys read here, DIAG_PHOTO_RATIO_A_H, BLUR_OK, the dog and cat
                    // classification thresholds and the two eye detection thresholds are the ones
                    // copied onto activity fields.
                    this.activity.diagPhotoRatioHigh = config.getDouble("DIAG_PHOTO_RATIO_A_H");
                    double diagnosisPhotoRatioAL = config.getDouble("DIAG_PHOTO_RATIO_A_L");
                    double blurBlur = config.getDouble("BLUR_BLUR");
                    double blurCloseEye = config.getDouble("BLUR_CLOSE_EYE");
                    double blurDark = config.getDouble("BLUR_DARK");
                    double blurFur = config.getDouble("BLUR_FUR");
                    this.activity.blurOkThreshold = config.getDouble("BLUR_OK");
                    this.activity.dogClassThreshold = config.getDouble("CLASSIFICATION_DOG");
                    this.activity.catClassThreshold = config.getDouble("CLASSIFICATION_CAT");
                    double classificationHuman = config.getDouble("CLASSIFICATION_HUMAN");
                    double classificationEtc = config.getDouble("CLASSIFICATION_ETC");
                    this.activity.leftEyeThreshold = config.getDouble("DETECT_EYEL");
                    this.activity.rightEyeThreshold = config.getDouble("DETECT_EYER");
                } else {
                    config = eyeConfig.getJSONObject("cat");
                    this.activity.diagPhotoRatioHigh = config.getDouble("DIAG_PHOTO_RATIO_A_H");
                    double diagnosisPhotoRatioAL = config.getDouble("DIAG_PHOTO_RATIO_A_L");
                    double blurBlur = config.getDouble("BLUR_BLUR");
                    double blurCloseEye = config.getDouble("BLUR_CLOSE_EYE");
                    double blurDark = config.getDouble("BLUR_DARK");
                    double blurFur = config.getDouble("BLUR_FUR");
                    this.activity.blurOkThreshold = config.getDouble("BLUR_OK");
                    this.activity.dogClassThreshold = config.getDouble("CLASSIFICATION_DOG");
                    this.activity.catClassThreshold = config.getDouble("CLASSIFICATION_CAT");
                    double classificationHuman = config.getDouble("CLASSIFICATION_HUMAN");
                    double classificationEtc = config.getDouble("CLASSIFICATION_ETC");
                    this.activity.leftEyeThreshold = config.getDouble("DETECT_EYEL");
                    this.activity.rightEyeThreshold = config.getDouble("DETECT_EYER");
                }

                // The models key is required; an empty array leaves both lists empty and leads
                // straight to the branch that needs no download.
                JSONArray models = root.getJSONArray("models");
                // Both lists are recreated on each response and kept index-aligned. A URL is added
                // inside a branch and its file name at the bottom of the loop, and every skip path
                // continues before either add.
                this.activity.modelUrls = new ArrayList<>();
                this.activity.modelFileNames = new ArrayList<>();
                for (int i = 0; i < models.length(); ++i) {
                    JSONObject model = models.getJSONObject(i);
                    String name = model.getString("name");
                    int version = model.getInt("version");
                    // One specific client code takes the download URL from path2; every other
                    // client uses path1.
                    String url = model.getString(this.activity.sdkConfig.clientCode.equals("examplepartner") ? "path2" : "path1");
                    String fileName;
                    // Each known model name maps to a fixed local file and its own preferences
                    // key. Names not listed here reach the final continue and are ignored.
                    if (name.equals("blur_cat")) {
                        fileName = "EnBC.tflite";
                        File file = new File(this.activity.getFilesDir(), fileName);
                        SharedPreferences preferences = this.activity.activityRef.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE);
                        // The saved version defaults to 0 when the key is absent, so on a first
                        // run the model downloads unless the server reports version 0 and the file
                        // already exists.
                        int usingVersion = preferences.getInt("ModelBC", 0);
                        // Example: saved 3 and server 4 means the old file is deleted, 4 is saved
                        // and the URL is queued. Saved 4 with the file on disk means continue
                        // skips the model entirely. A missing file forces a download even when the
                        // versions match.
                        if (usingVersion != version || !file.exists()) {
                            // File.delete returns false without throwing when the file does not
                            // exist, so this step also works on a first install.
                            file.delete();
                            PreferenceWriter writer = new PreferenceWriter(this.activity.activityRef);
                            writer.putInt("ModelBC", version);
                            this.activity.modelUrls.add(url);
                        } else {
                            continue;
                        }
                    } else if (name.equals("blur_dog")) {
                        fileName = "EnBD.tflite";
                        File file = new File(this.activity.getFilesDir(), fileName);
                        SharedPreferences preferences = this.activity.activityRef.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE);
                        int usingVersion = preferences.getInt("ModelBD", 0);
                        if (usingVersion != version || !file.exists()) {
                            file.delete();
                            PreferenceWriter writer = new PreferenceWriter(this.activity.activityRef);
                            writer.putInt("ModelBD", version);
                            this.activity.modelUrls.add(url);
                        } else {
                            continue;
                        }
                    } else if (name.equals("classification")) {
                        fileName = "EnCL.tflite";
                        File file = new File(this.activity.getFilesDir(), fileName);
                        SharedPreferences preferences = this.activity.activityRef.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE);
                        int usingVersion = preferences.getInt("ModelCL", 0);
                        if (usingVersion != version || !file.exists()) {
                            file.delete();
                            PreferenceWriter writer = new PreferenceWriter(this.activity.activityRef);
                            writer.putInt("ModelCL", version);
                            this.activity.modelUrls.add(url);
                        } else {
                            continue;
                        }
                    } else {
                        if (name.equals("detect")) {
                            fileName = "EnDE.tflite";
                            File file = new File(this.activity.getFilesDir(), fileName);
                            SharedPreferences preferences = this.activity.activityRef.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE);
                            int usingVersion = preferences.getInt("ModelDE", 0);
                            if (usingVersion != version || !file.exists()) {
                                file.delete();
                                PreferenceWriter writer = new PreferenceWriter(this.activity.activityRef);
                                writer.putInt("ModelDE", version);
                                this.activity.modelUrls.add(url);
                            } else {
                                continue;
                            }
                        } else {
                            continue;
                        }
                    }

                    // Reached only after a URL was added, so fileName lands at the same index as
                    // its URL.
                    this.activity.modelFileNames.add(fileName);
                }
                // All models are current, so no download screen is shown.
                if (this.activity.modelUrls.size() == 0) {
                    // countdownStarted makes loadModelsAndStartScan run at most once while the
                    // flag stays true; the flag is read and set on the inference thread.
                    this.activity.runOnInferenceThread(() -> {
                        if (!this.activity.countdownStarted) {
                            this.activity.countdownStarted = true;
                            EyeCameraActivityBackup.loadModelsAndStartScan(this.activity);
                        }
                    });
                    // Shows the hint bubble for 3000 ms. The null check in the delayed runnable
                    // skips the hide if bubbleEdit has been cleared in the meantime.
                    this.activity.bubbleEdit.setVisibility(View.VISIBLE);
                    this.activity.handler.postDelayed(() -> {
                        if (this.activity.bubbleEdit != null) {
                            this.activity.bubbleEdit.setVisibility(View.INVISIBLE);
                        }
                    }, 3000);
                    // onConfigReady is called only in this branch, not when downloads are queued.
                    this.activity.onConfigReady();
                } else {
                    this.activity.runOnUiThread(() -> {
                        // The pet-specific loading animation is set only in light mode; in dark
                        // mode neither loading view is changed.
                        if (this.activity.lightMode) {
                            if (this.activity.petType.equals("DOG")) {
                                this.activity.dogLoadingView.setVisibility(View.VISIBLE);
                                this.activity.catLoadingView.setVisibility(View.GONE);
                                this.activity.dogLoadingView.setAnimation("chacpet_loading_dog.json");
                                this.activity.dogLoadingView.playAnimation();
                            } else {
                                this.activity.dogLoadingView.setVisibility(View.GONE);
                                this.activity.catLoadingView.setVisibility(View.VISIBLE);
                                this.activity.catLoadingView.setAnimation("chacpet_loading_cat.json");
                                this.activity.catLoadingView.playAnimation();
                            }
                        }

                        if (this.activity.lightMode) {
                            // The background follows the theme: white in light mode, black
                            // otherwise.
                            this.activity.downloadLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                        } else {
                            this.activity.downloadLayout.setBackgroundColor(Color.parseColor("#000000"));
                        }

                        // Replaces the camera layout with the download layout and fills its title
                        // and message from string resources.
                        this.activity.mainLayout.setVisibility(View.GONE);
                        this.activity.downloadLayout.setVisibility(View.VISIBLE);
                        this.activity.downloadTitleText.setText(this.activity.getResources().getString(R.string.eye_download1));
                        this.activity.downloadMessageText.setText(this.activity.getResources().getString(R.string.eye_download2));
                    });
                    // modelUrls has at least one entry here, so the division is defined. Integer
                    // division gives each model's share of 100, for example 1 model gives 100, 3
                    // give 33 and 4 give 25.
                    int progressPerModel = 100 / this.activity.modelUrls.size();
                    // Posts one runnable that advances progressValue by progressPerModel steps.
                    // Before each increment it sets the bar to progressValue * 100, then sets the
                    // text to the new value; API 24 and up animates the bar. Example: starting at
                    // 0 with 4 models, the bar goes 0, 100 and so on up to 2400, and the text ends
                    // at 25.
                    this.activity.handler.post(() -> {
                        for (int step = 0; step < progressPerModel; ++step) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                this.activity.downloadProgressBar.setProgress(this.activity.progressValue * 100, true);
                            } else {
                                this.activity.downloadProgressBar.setProgress(this.activity.progressValue * 100);
                            }
                            this.activity.progressValue++;
                            this.activity.progressText.setText(String.valueOf(this.activity.progressValue));
                        }
                    });
                    (new DownloadFileTask(this.activity, this.activity.downloadListener)).execute(this.activity.modelUrls.get(0), this.activity.modelFileNames.get(0));
                }

            } catch (JSONException e) {
                // Parse errors are only logged; no error UI is shown, and execution falls through
                // to the token request.
                e.printStackTrace();
            }

            String url = this.activity.sdkConfig.baseUrl + "/sdk/v1/token";
            // A fresh client token is generated for each request and sent as a form field together
            // with the key id and secret.
            String clientToken = ClientTokenGenerator.generate();
            FormBody formBody = new FormBody.Builder()
                    .add("clientKeyId", new String(this.activity.sdkConfig.clientKeyId))
                    .add("clientKeySecret", new String(this.activity.sdkConfig.clientKeySecret))
                    .add("clientToken", clientToken)
                    .build();
            this.activity.httpClient.post(url, formBody, new EyeTokenCallback2(this.activity));
        });
    }

    @Override
    public void onUnsuccessful() {
    }

    public EyeConfigCallback(EyeCameraActivityBackup activity) {
        this.activity = activity;
    }

}
