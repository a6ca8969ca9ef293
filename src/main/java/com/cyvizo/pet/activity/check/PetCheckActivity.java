/*
 * Shared activity for the pet photo-check camera screens: it reads the pet type, region, language
 * and configuration from the launching intent, starts one background thread for inference work,
 * and opens the camera once permissions are granted. uploadPhotos sends the taken photos as a
 * multipart form to the diagnosis endpoint under an animated loading overlay. It then either opens
 * the result screen with the returned diagnosis id or hands the rejected-photo rows to a callback,
 * which can show them in a pager through showErrorPages. bindLoadingViews must run after a layout
 * holding those view ids is set and before either of those two methods, since both use the views
 * it binds. The remaining members keep selection flags, guide flags and tokens in shared
 * preferences, fetch a new token, and turn a bitmap into a normalised float buffer.
 */
package com.cyvizo.pet.activity.check;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.camera.CameraPermissionActivity;
import app.check.HeaderBuilder;
import app.check.PreferenceReader;
import base.BaseActivity;
import prefs.PreferenceWriter;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.menu1.DiagnosisResultActivitySkinType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import network.HttpHelper;
import network.ProgressRequestBody;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ClientTokenGenerator;

public class PetCheckActivity extends CameraPermissionActivity {

    public int previewWidth     = 0;

    public int previewHeight    = 0;
    public int guideBaseWidth      = 0;

    /**
     * When true, startLoadingAnimation returns at once and leaves the overlay stars as they are.
     */
    public boolean animationStopped = false;
    public boolean toothGuideShown = false;
    public boolean eyeGuideShown = false;
    public boolean skinGuideShown = false;

    // What the camera screens share: the host app's extras, the server client, the inference
    // thread, the camera, the loading overlay and the rejected-photo pages.
    public String petType, region, langInfo;
    public CheckConfig sdkConfig;
    public final HttpHelper httpClient = new HttpHelper();
    public HandlerThread inferenceThread;
    public Handler backgroundHandler;
    public Camera camera;
    public PreviewView cameraPreview;
    public int progressValue, tickCount, scanState;
    public boolean countdownStarted, leftEyeDone, rightEyeDone;
    public double diagPhotoRatioHigh, blurOkThreshold, dogClassThreshold, catClassThreshold;
    public View bubbleEdit, loadingLayout, errorLayout;
    public ProgressBar progressBar;
    public TextView percentText, loadingMessageText;
    /**
     * Empty until showErrorPages replaces both with arrays of count dots, so they are never null
     * even before any error is shown.
     */
    public ImageView[] selectedIndicators = new ImageView[0], unselectedIndicators = new ImageView[0];
    public ImageView[] frontLoadingImages, sideLoadingImages;
    public ArrayList<JSONArray> errorRows = new ArrayList<>();
    public ViewPager errorPager;
    public LinearLayout errorDots;


    /**
     * Only reads extras and starts the thread; no content view is set here, so a screen built on
     * this sets its own layout and then calls bindLoadingViews.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // "DOG" applies only when the extra is absent; an extra that is present but holds null
        // leaves petType null.
        petType = intent.hasExtra("petType") ? intent.getStringExtra("petType") : "DOG";
        // String.valueOf turns a missing extra into the text "null" rather than a null reference;
        // region later goes out as the TT-Region header and on to the result screen.
        region = String.valueOf(intent.getStringExtra("getService_region"));
        langInfo = String.valueOf(intent.getStringExtra("langInfo"));
        // The same intent feeds CheckConfig, whose base URL and client keys are used by postToken,
        // uploadPhotos and openResult.
        sdkConfig = new CheckConfig(intent);
        // Work posted through runInBackground runs one task at a time, in posting order, on this
        // thread's looper, off the UI thread.
        inferenceThread = new HandlerThread("inference");
        inferenceThread.start();
        backgroundHandler = new Handler(inferenceThread.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the handler under the lock that runInBackground takes means no task is posted
        // from here on; quitSafely then lets tasks already due run before the looper stops.
        synchronized (this) {
            backgroundHandler = null;
        }
        inferenceThread.quitSafely();
    }

    public final void runInBackground(Runnable task) {
        synchronized (this) {
            // After onDestroy the handler is null and the task is dropped without error.
            if (backgroundHandler != null) backgroundHandler.post(task);
        }
    }

    public final void runOnInferenceThread(Runnable task) {
        // Same as runInBackground; both go to the single inference thread.
        runInBackground(task);
    }

    /**
     * Binds the loading overlay and rejected-photo views of layout/check_loading.
     */
    public final void bindLoadingViews() {
        loadingLayout = findViewById(R.id.loading_layout);
        progressBar = findViewById(R.id.loading_progress);
        percentText = findViewById(R.id.loading_percent);
        loadingMessageText = findViewById(R.id.loading_message);
        errorLayout = findViewById(R.id.error_layout);
        errorPager = findViewById(R.id.error_pager);
        errorDots = findViewById(R.id.error_dots);
        // The retry button hides the rejected-photo pages and then calls onRetake, which does
        // nothing here.
        findViewById(R.id.error_retry).setOnClickListener(v -> {
            errorLayout.setVisibility(View.GONE);
            onRetake();
        });
    }

    /**
     * Called when the user leaves the rejected-photo pages to take the photos again.
     */
    public void onRetake() {
    }

    /**
     * Starts the camera at once when the permissions are held; otherwise the user's answer arrives
     * in onRequestPermissionsResult, which starts it or closes the screen.
     */
    public final void startCameraWhenAllowed() {
        if (hasPermissions()) {
            startCamera();
        } else {
            // Request code 10 is not checked on return; onRequestPermissionsResult re-tests the
            // permissions whatever the code.
            ActivityCompat.requestPermissions(this, requiredPermissions, 10);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (hasPermissions()) {
            startCamera();
        } else {
            // Without the permissions the screen closes rather than asking again.
            finish();
        }
    }

    public void startCamera() {
        // Records in the DeviceWidth preference whether screenWidth is at least 1080 (1080 gives
        // true, 720 false) before binding the camera to this activity's lifecycle.
        setDeviceWidth(screenWidth >= 1080);
        camera = ProcessCameraProvider.getInstance(this).bindToLifecycle(this, cameraPreview);
    }

    /**
     * Crops a centred square: heightExcess rows and widthExcess columns are cut, half on each side.
     */
    public final Bitmap cropBitmap(Bitmap bitmap, int width, int height, int heightExcess, int widthExcess) {
        // Example: a 1080x1440 frame with heightExcess 360 and widthExcess 0 starts at (0, 180)
        // and yields 1080x1080. An odd excess puts the extra row or column on the far side: excess
        // 5 cuts 2 before and 3 after.
        return Bitmap.createBitmap(bitmap, widthExcess / 2, heightExcess / 2, width - widthExcess, height - heightExcess);
    }

    /**
     * Writes the picture as a PNG; false when the file could not be written.
     */
    public final boolean savePng(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality is ignored for lossless PNG; try-with-resources closes the stream on both
            // the success path and the IOException path.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The eye photo files: "eyer.png" for the right eye, "eyel.png" for the left.
     */
    public final File eyeFile(boolean right) {
        // Fixed names in the app's internal files directory, so each new photo of the same eye
        // replaces the last one.
        return new File(getFilesDir(), right ? "eyer.png" : "eyel.png");
    }

    public final boolean allEyesTaken() {
        // An eye counts as finished when its photo is taken or it was not selected in preferences:
        // with only the left eye selected, leftEyeDone alone makes this true, and with neither
        // selected it is true at once.
        return (rightEyeDone || !isEyeRightSelect()) && (leftEyeDone || !isEyeLeftSelect());
    }

    /**
     * The taken eye photos by position code, right first, for the upload.
     */
    public final Map<String, File> eyePhotos() {
        // LinkedHashMap keeps insertion order, so EYER precedes EYEL in the multipart body; the
        // map is empty when neither flag is set.
        Map<String, File> photos = new LinkedHashMap<>();
        if (rightEyeDone) photos.put("EYER", eyeFile(true));
        if (leftEyeDone) photos.put("EYEL", eyeFile(false));
        return photos;
    }

    /** An upload step; the screens' upload methods throw this, as their token callbacks expect. */
    public interface Upload {
        void run() throws UnsupportedEncodingException;
    }

    public final void runUpload(Upload upload) {
        // An UnsupportedEncodingException is printed and swallowed, so the caller continues as
        // though the step had run.
        try {
            upload.run();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public final boolean isTokenExpired() {
        // An expiry of 0, the default when none is stored, always counts as expired because the
        // clock is already past it.
        return getAccessTokenExpirationTime() <= System.currentTimeMillis();
    }

    /**
     * Asks the server for a fresh token with the host app's client key.
     */
    public final void postToken(CheckConfig config, HttpHelper.ResponseListener listener) {
        // FormBody sends the fields URL-encoded; a new client token is generated for every call,
        // and the listener receives the server's answer through HttpHelper.
        FormBody formBody = new FormBody.Builder()
                .add("clientKeyId", new String(config.clientKeyId))
                .add("clientKeySecret", new String(config.clientKeySecret))
                .add("clientToken", ClientTokenGenerator.generate())
                .build();
        httpClient.post(config.baseUrl + "/sdk/v1/token", formBody, listener);
    }

    /**
     * Uploads the photos, keyed by position code, under the loading overlay. The first timer runs
     * while the server works, the second completes the bar once it answers; then the rejected rows
     * go to onErrors, or the result screen opens.
     */
    public final void uploadPhotos(String part, Map<String, File> photos, CountDownTimer waitTimer,
                                   CountDownTimer finishTimer, Consumer<ArrayList<JSONArray>> onErrors) {
        // The text fields part and petType come first, then one PNG file part per photo whose
        // field name is the map key and whose file name is the file's own, e.g. field EYER with
        // file eyer.png.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("part", part)
                .addFormDataPart("petType", petType);
        for (Map.Entry<String, File> photo : photos.entrySet()) {
            body.addFormDataPart(photo.getKey(), photo.getValue().getName(),
                    RequestBody.create(photo.getValue(), MediaType.get("image/png")));
        }
        // The Authorization value is built with HeaderBuilder from "sdk" and the stored access
        // token, so a token must be saved before uploading; with none stored the empty string is
        // used. TT-Locale is the device locale's language tag, such as en-US.
        Request request = new Request.Builder()
                .addHeader("TT-OS", "ANDROID")
                .addHeader("TT-Version", "1")
                .addHeader("Authorization", HeaderBuilder.newBuilder("sdk").append(getAccessToken()).toString())
                .addHeader("TT-Region", region)
                .addHeader("TT-Locale", Locale.getDefault().toLanguageTag())
                .url(sdkConfig.baseUrl + "/sdk/v1/diagnosis")
                .post(new ProgressRequestBody(body.build(), (written, total) -> Log.d("upload", written + "/" + total)))
                .build();
        // A new client is built per upload, carrying the interceptor that finishes this screen on
        // a 401 or 503 answer.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new UnauthorizedInterceptor()).build();

        progressValue = 0;
        // The overlay, star animation and wait timer all start before the call is queued, on the
        // calling thread, which therefore has to be the UI thread.
        loadingLayout.setVisibility(View.VISIBLE);
        startLoadingAnimation(findViewById(R.id.star2), findViewById(R.id.star3), findViewById(R.id.star4));
        waitTimer.start();
        // enqueue runs the call on OkHttp's worker threads, so every view change in the callbacks
        // goes through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    // The wait timer is cancelled on every outcome: failure, error status or
                    // success.
                    waitTimer.cancel();
                    loadingLayout.setVisibility(View.GONE);
                });
                BaseActivity.showNetworkError(PetCheckActivity.this);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read here, on the callback thread, because reading it is network
                // I/O; the string is kept for the delayed parse.
                String answer = response.body().string();
                runOnUiThread(() -> {
                    waitTimer.cancel();
                    // A non-2xx status hides the overlay and calls neither onErrors nor
                    // openResult; for 401 or 503 the interceptor has already asked the activity to
                    // finish.
                    if (!response.isSuccessful()) {
                        loadingLayout.setVisibility(View.GONE);
                        return;
                    }
                    // finishTimer starts only for a successful answer, and the 1100 ms delay below
                    // gives it time to run before the overlay hides.
                    finishTimer.start();
                    handler.postDelayed(() -> {
                        loadingLayout.setVisibility(View.GONE);
                        try {
                            JSONObject json = new JSONObject(answer);
                            // Any errors key, even one holding an empty array, goes to onErrors,
                            // with one row per inner array: an errors array of two arrays yields
                            // two rows. Only without that key is diagnosisId read, and it must be
                            // numeric. A JSONException is printed and the overlay stays hidden
                            // with nothing further shown.
                            if (json.has("errors")) {
                                ArrayList<JSONArray> rows = new ArrayList<>();
                                JSONArray errors = json.getJSONArray("errors");
                                for (int i = 0; i < errors.length(); i++) rows.add(errors.getJSONArray(i));
                                onErrors.accept(rows);
                            } else {
                                openResult(part, json.getLong("diagnosisId"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, 1100);
                });
            }
        });
    }

    public final void openResult(String part, long diagnosisId) {
        // Passes the token, base URL, region, language and pet type along with the diagnosis id
        // and part.
        startActivity(new Intent(this, DiagnosisResultActivitySkinType.class)
                .putExtra("diagId", diagnosisId)
                .putExtra("part", part)
                .putExtra("get_AccessToken", getAccessToken())
                .putExtra("BaseUrl", sdkConfig.baseUrl)
                .putExtra("getService_region", region)
                .putExtra("langInfo", langInfo)
                .putExtra("petType", petType));
        // Finishing removes the camera screen, so going back from the result does not return to
        // it.
        finish();
    }

    /**
     * Shows the rejected-photo pages with one selected/unselected dot pair per page; the screen
     * sizes its loading-image arrays to count first.
     */
    public final void showErrorPages(PagerAdapter adapter, ViewPager.OnPageChangeListener listener, int count) {
        // Old dots are removed first so a repeat call does not add a second set.
        errorDots.removeAllViews();
        selectedIndicators = new ImageView[count];
        unselectedIndicators = new ImageView[count];
        // Each page gets a selected and an unselected dot, and only page 0 shows its selected one.
        // With count 3 there are six dots: page 0's selected dot and the unselected dots of pages
        // 1 and 2 are visible, the rest gone.
        for (int i = 0; i < count; i++) {
            selectedIndicators[i] = indicatorDot(R.drawable.dot_selected, i == 0);
            unselectedIndicators[i] = indicatorDot(R.drawable.dot_unselected, i != 0);
        }
        // Clearing listeners first keeps an earlier call's listener from also firing on the new
        // pages.
        errorPager.clearOnPageChangeListeners();
        errorPager.setAdapter(adapter);
        errorPager.addOnPageChangeListener(listener);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private ImageView indicatorDot(int drawable, boolean shown) {
        // Dots are added to errorDots in creation order, so page i's selected dot is child 2i and
        // its unselected dot child 2i+1.
        ImageView dot = new ImageView(this);
        dot.setImageResource(drawable);
        dot.setVisibility(shown ? View.VISIBLE : View.GONE);
        errorDots.addView(dot);
        return dot;
    }


    public final void startLoadingAnimation(View star2, View star3, View star4) {
        if (animationStopped) return;
        // Clearing earlier animations first lets a repeat call restart the stars instead of
        // leaving old ones attached.
        star2.clearAnimation();
        star3.clearAnimation();
        star4.clearAnimation();

        // star2 swings from 0 to 120 degrees and back around its own centre, 5 seconds each way,
        // forever, at constant speed.
        RotateAnimation rotate = new RotateAnimation(0, 120, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.REVERSE);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(5000); // duration 5000ms

        star2.startAnimation(rotate);

        // star3 turns the other way, from 270 down to 0 and back, also 5 seconds each way.
        RotateAnimation rotateReverse = new RotateAnimation(270, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateReverse.setRepeatCount(Animation.INFINITE);
        rotateReverse.setRepeatMode(Animation.REVERSE);
        rotateReverse.setInterpolator(new LinearInterpolator());
        rotateReverse.setDuration(5000); // 반대 방향으로 5000ms 후 원래 위치로

        star3.startAnimation(rotateReverse);

        // star4 fades in over 500 ms, then out, repeating forever.
        Animation blink = new AlphaAnimation(0, 1);
        blink.setDuration(500);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);


        // setAnimation attaches the blink to start at the view's next draw, whereas the
        // startAnimation calls above start at once.
        star4.setAnimation(blink);
    }

    public final void scaleViewAnimation(View view, float scale) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1.0f, scale,
                1.0f, scale,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );

        // With setFillAfter the view stays at the new scale after the 200 ms run, though its
        // layout size does not change; scale 1.1 grows it by ten percent about its centre.
        scaleAnimation.setDuration(200);
        scaleAnimation.setFillAfter(true);
        view.startAnimation(scaleAnimation);
    }


    /*
     * [ Preferences ] 기기의 가로 폭에 따라 sFlag 할당
     */
    public final void setDeviceWidth(boolean sFlag) {
        // Read back by isDeviceWidth under the same key.
        new PreferenceWriter(activityRef).putBoolean("DeviceWidth", sFlag);
    }

    public final String getRefreshToken() {
        // Reads through this activity's own context, whereas the other getters use activityRef;
        // both read the "CyvizoHos" file.
        SharedPreferences prefer = getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE);
        return prefer.getString("accessRefreshToken", "");
    }


    /**
     * Each is-getter here reads a boolean from the CyvizoHos file with false as the default, so a
     * flag never written reads as not set.
     */
    public final boolean isDeviceWidth() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "DeviceWidth", false); }

    /*
     * [ Preferences ] 안구 안내화면 처리
     */
    public final void setGuildEye(boolean sFlag) {
        new PreferenceWriter(activityRef).putBoolean("GuildEYE", sFlag);
    }

    public final boolean isPopEyeGuid() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "PopEyeGuid", false); }
    public final void setPopEyeGuid(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("PopEyeGuid", sFlag); }

    public final boolean isPopToothGuid() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "PopToothGuid", false); }
    public final void setPopToothGuid(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("PopToothGuid", sFlag); }

    public final void setEyeLeftSelect(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("EyeLeftSelect", sFlag); }
    public final boolean isEyeLeftSelect() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "EyeLeftSelect", false); }

    public final void setEyeRightSelect(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("EyeRightSelect", sFlag); }
    public final boolean isEyeRightSelect() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "EyeRightSelect", false); }

    /*
     * [ Preferences ] 피부 안내화면, 사진 위치값 처리
     */
    public final void setSkinSelect(boolean sFlag) {
        // SkinSelect is its own key, separate from SkinSelect1 to SkinSelect4 below.
        new PreferenceWriter(activityRef).putBoolean("SkinSelect", sFlag);
    }

    public final boolean isSkinSelect1() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "SkinSelect1", false); }
    public final boolean isSkinSelect2() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "SkinSelect2", false); }
    public final boolean isSkinSelect3() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "SkinSelect3", false); }
    public final boolean isSkinSelect4() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "SkinSelect4", false); }

    public final void setSkinSelect1(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("SkinSelect1", sFlag); }
    public final void setSkinSelect2(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("SkinSelect2", sFlag); }
    public final void setSkinSelect3(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("SkinSelect3", sFlag); }
    public final void setSkinSelect4(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("SkinSelect4", sFlag); }

    /*
     * [ Preferences ] 치아 안내화면, 사진 위치값 처리
     */
    public final void setToothSelect1(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("ToothSelect1", sFlag); }
    public final boolean isToothSelect1() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "ToothSelect1", false); }

    public final void setToothSelect2(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("ToothSelect2", sFlag); }
    public final boolean isToothSelect2() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "ToothSelect2", false); }

    public final void setToothSelect3(boolean sFlag) { new PreferenceWriter(activityRef).putBoolean("ToothSelect3", sFlag); }
    public final boolean isToothSelect3() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "ToothSelect3", false); }


    public final void fadeOut(FrameLayout view) {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        // When the 1400 ms fade ends the listener sets the view GONE; without it the view would
        // snap back to full opacity, since fillAfter is not set.
        fadeOut.setDuration(1400);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) { view.setVisibility(View.GONE); }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        view.startAnimation(fadeOut);
    }


    public final boolean isEyeResult() { return PreferenceReader.getBooleanPref(activityRef, "CyvizoHos", Context.MODE_PRIVATE, "EyeResult", false); }


    /*
     * 버전에 따른 HTML 처리 ( API 24 높은 버전에서는 Html.FROM_HTML_MODE_LEGACY 처리 )
     */
    public final void setHtmlText(TextView view, String htmlString) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            view.setText(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        }
        else {
            view.setText(Html.fromHtml(htmlString));
        }
    }


    public final String getAccessToken() {
        // Empty string when no token has been stored; uploadPhotos and openResult pass that on as
        // it is.
        SharedPreferences prefer = activityRef.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE);
        return prefer.getString("access_token", "");
    }

    public final void setAccessToken(String sToken) {
        new PreferenceWriter(activityRef).putString("access_token", sToken);
    }

    public final void setAccessRefreshToken(String sToken) {
        new PreferenceWriter(activityRef).putString("accessRefreshToken", sToken);
    }

    public final long getAccessTokenExpirationTime() {
        SharedPreferences prefer = activityRef.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE);
        return prefer.getLong("AccessTokenExpirationTime", 0);
    }

    public final void setAccessTokenExpirationTime(long sTime) {
        new PreferenceWriter(activityRef).putExpirationTime(sTime);
    }



    public final Point getDisplaySize() {
        // WindowManager를 사용하여 화면 정보 가져오기
        Display display = getWindowManager().getDefaultDisplay();
        Point size      = new Point();

        // getSize reports the app's usable area in pixels, which can leave out system bars, so it
        // is not always the full physical screen.
        display.getSize(size);
        return size;
    }


    // Unavailable / Unauthorized Interceptor
    public final class UnauthorizedInterceptor implements Interceptor {

        public final PetCheckActivity outerActivity =
                PetCheckActivity.this;

        @NonNull
        @Override
        public final Response intercept( @NonNull Chain chain ) throws IOException {

            Request request = chain.request();
            Response response = chain.proceed(request);

            // The response is still returned after finish is requested, so the upload callback
            // then sees the failed status and hides the overlay; finish is called here from
            // OkHttp's thread.
            if( response.code() == HttpURLConnection.HTTP_UNAVAILABLE
                    || response.code() == HttpURLConnection.HTTP_UNAUTHORIZED ) {

                outerActivity.finish();
            }

            return response;
        }
    }


    // Bitmap → ByteBuffer
    public final ByteBuffer bitmapToFloatBuffer(Bitmap bitmap) {
        // The input is fixed at 320x320: the bitmap must be at least that large, and only its
        // top-left 320x320 pixels are read. The buffer holds 4 bytes x 3 channels x 102400 pixels
        // = 1228800 bytes.
        int imageSize = 320 * 320;
        ByteBuffer inputBuffer = ByteBuffer.allocateDirect(4 * 3 * imageSize)
                .order(ByteOrder.nativeOrder());
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 320; x++) {
                int pixel = bitmap.getPixel(x, y);

                // RGB 값 추출 (0~255)
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);

                // (c - 127) / 128 maps each channel to about -0.992 to 1.0: 0 gives -0.9921875,
                // 127 gives 0, 191 gives 0.5 and 255 gives 1.0.
                float nr = (r - 127) / 128.0f;
                float ng = (g - 127) / 128.0f;
                float nb = (b - 127) / 128.0f;

                // Floats go interleaved R, G, B per pixel, row by row, in native byte order;
                // afterwards the position sits at the end, so a reader using relative gets must
                // rewind first.
                inputBuffer.putFloat(nr);
                inputBuffer.putFloat(ng);
                inputBuffer.putFloat(nb);
            }
        }
        return inputBuffer;
    }


    public final void slideInViews(View view1, View view2, View view3, View view4) {
        // Both animators run from 0 to 0, so view1 ends with no translation on either axis within
        // 300 ms.
        ObjectAnimator slideX = ObjectAnimator.ofFloat(view1, "translationX", 0, 0);
        slideX.setDuration(300);

        ObjectAnimator slideY = ObjectAnimator.ofFloat(view1, "translationY", 0, 0);
        slideY.setDuration(300);

        slideY.start();
        slideX.start();

        // An alpha from 1 to 1 keeps view2 fully opaque for its 500 ms.
        Animation animation = new AlphaAnimation(1.0f, 1.0f);
        animation.setDuration(500);

        view2.setAnimation(animation);

        // One second after the call, any animations on view3 and view4 are cleared.
        handler.postDelayed(() -> {
            view3.clearAnimation();
            view4.clearAnimation();
        }, 1000);
    }


    public final void resetMoving() {
        new PreferenceWriter(activityRef).putBoolean("MOVING", false);
    }


    public final File createTempSkinFile(String sPosition) {
        try {
            // createTempFile puts a random part between the position prefix and .png, so each call
            // makes a new file; a prefix shorter than three characters throws
            // IllegalArgumentException.
            return File.createTempFile(sPosition, ".png", getExternalFilesDir("skin"));
        } catch (IOException ex) {
            // The throw keyword tells the compiler that this branch ends; sneakyThrow itself never
            // returns.
            throw sneakyThrow(ex);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at run time, so the cast does nothing and the original IOException is thrown
        // unchanged.
        throw (T) thrown;
    }

}
