package com.cyvizo.pet.activity.check;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.camera.core.TorchState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import app.check.EyeConfigCallback;
import app.check.EyeCountdownTimer2;
import app.check.EyeDiagnosisPagerAdapter;
import app.check.EyeLoadingTimer;
import app.check.EyePageChangeListener;
import app.check.EyeTokenNavCallback;
import app.check.TorchStateReader;

import base.ResultCallback;

import com.airbnb.lottie.LottieAnimationView;
import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.PercentView;

import detection.Detector;
import detection.FeatureExtractor;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Objects;

import keys.ModelCipherSecret;

import network.DownloadFileTask;

import org.json.JSONArray;

import security.ModelCipherKey;

/**
 * The eye check that first downloads its models: the config names the models, the missing or
 * outdated ones are fetched one by one, then the scan timer gates camera frames through them and
 * keeps one photo per selected eye, right eye first; the photos are then uploaded for a diagnosis.
 */
public class EyeCameraActivityBackup extends PetCheckActivity {

    public interface StateController {
        void setState(int state);
    }

    /**
     * Hears each model download end, and downloads the next one.
     */
    public static final class DownloadResultListener implements ResultCallback {
        public final EyeCameraActivityBackup activity;

        public DownloadResultListener(EyeCameraActivityBackup activity) {
            this.activity = activity;
        }

        public void onDownloadFinished(boolean success) {
            EyeCameraActivityBackup a = activity;
            // On failure the screen closes; no retry is made here.
            if (!success) {
                // A partial file would pass the missing-file check on the next start.
                new File(a.getFilesDir(), a.modelFileNames.get(a.downloadedModelFiles.size())).delete();
                a.finish();
                return;
            }
            // downloadedModelFiles lists the model files fetched so far, so its size is the next one's index.
            a.downloadedModelFiles.add(a.modelFileNames.get(a.downloadedModelFiles.size()));
            int next = a.downloadedModelFiles.size();
            if (next < a.modelUrls.size()) {
                // Integer division adds a whole step after each download but the last. E.g. 3
                // models: 33, then 66. The bar gets the value times 100 (3300, 6600).
                a.progressValue += 100 / a.modelUrls.size();
                a.downloadProgressBar.setProgress(a.progressValue * 100);
                a.progressText.setText(String.valueOf(a.progressValue));
                // The same listener hears the next download's end.
                new DownloadFileTask(a, this).execute(a.modelUrls.get(next), a.modelFileNames.get(next));
                return;
            }
            // The models are built on the inference thread. countdownStarted makes this happen
            // once even if this branch is reached again.
            a.runOnInferenceThread(() -> {
                if (!a.countdownStarted) {
                    a.countdownStarted = true;
                    loadModelsAndStartScan(a);
                }
            });
            // The camera screen shows while the models are still being built; the scan starts when
            // they are done.
            a.onConfigReady();
        }
    }

    public double leftEyeThreshold, rightEyeThreshold;
    public FeatureExtractor labelModel, detailModel;
    public Detector eyeModel;
    // The download screen's light look: white, with the pet type's loading animation.
    public boolean lightMode = true;
    public boolean frameIdle, captureDone, paused, hasStarted, isAnimating, useBlueStrings;
    public boolean labelMatched, detectionPassed, confidencePassed, analysisPassed;
    public ArrayList<String> modelUrls, modelFileNames;
    /**
     * Grows by one per finished download; its size drives the download order.
     */
    public final ArrayList<String> downloadedModelFiles = new ArrayList<>();
    public DownloadResultListener downloadListener = new DownloadResultListener(this);
    public LottieAnimationView dogLoadingView, catLoadingView;
    public View downloadLayout, mainLayout, scanOverlay, dimView, labelView, hintView, doneView;
    public View guideLineView, rootView, previewView, targetView, retryButton, uploadButton;
    public TextView downloadTitleText, downloadMessageText, progressText, loadingText;
    public ProgressBar downloadProgressBar;
    public PreviewView previewTexture;
    public PercentView progressRing;
    public int loadingProgress, viewWidth;
    public ImageView[] firstRowLoadingImages, secondRowLoadingImages;
    public ArrayList<JSONArray> errorPages = new ArrayList<>();
    public StateController stateController = state -> scanState = state;
    public CountdownFrameTimer scanTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The download layout and the camera layout share this one content view; onConfigReady
        // swaps them.
        setContentView(R.layout.activity_eye_download);
        bindLoadingViews();
        loadingText = loadingMessageText;
        rootView = findViewById(R.id.eyedl_root);
        mainLayout = findViewById(R.id.eyedl_main);
        previewTexture = findViewById(R.id.eyedl_preview);
        // The same view serves as previewView, cameraPreview and previewTexture.
        previewView = cameraPreview = previewTexture;
        targetView = findViewById(R.id.eyedl_target);
        scanOverlay = findViewById(R.id.eyedl_scan);
        progressRing = findViewById(R.id.eyedl_ring);
        // When a scan ends the done panel (doneView) slides in and the guide line (guideLineView)
        // hides.
        guideLineView = findViewById(R.id.eyedl_guide);
        // hintView and bubbleEdit are the same view.
        hintView = bubbleEdit = findViewById(R.id.eyedl_bubble);
        labelView = findViewById(R.id.eyedl_label);
        dimView = findViewById(R.id.eyedl_dim);
        doneView = findViewById(R.id.eyedl_done);
        uploadButton = findViewById(R.id.eyedl_upload);
        retryButton = findViewById(R.id.eyedl_retry);
        downloadLayout = findViewById(R.id.eyedl_download);
        dogLoadingView = findViewById(R.id.eyedl_dog_loading);
        catLoadingView = findViewById(R.id.eyedl_cat_loading);
        downloadTitleText = findViewById(R.id.eyedl_download_title);
        downloadMessageText = findViewById(R.id.eyedl_download_message);
        downloadProgressBar = findViewById(R.id.eyedl_download_progress);
        progressText = findViewById(R.id.eyedl_download_percent);

        Intent intent = getIntent();
        // With no extras, both eyes are selected.
        setEyeRightSelect(intent.getBooleanExtra("eyeRight", true));
        setEyeLeftSelect(intent.getBooleanExtra("eyeLeft", true));

        // The guide is scaled once the preview is first laid out.
        previewView.getViewTreeObserver().addOnGlobalLayoutListener(new FirstLayoutSizeListener(this));
        findViewById(R.id.eyedl_flash).setOnClickListener(v -> toggleTorch());
        retryButton.setOnClickListener(v -> retake());
        uploadButton.setOnClickListener(v -> runUpload(this::uploadImages));

        startCameraWhenAllowed();
        // The config is fetched right away, alongside the camera start, not after it.
        httpClient.get(sdkConfig.baseUrl + "/sdk/v1/config", new EyeConfigCallback(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroy() {
        // Stops ticks from reaching views after the screen is gone.
        if (scanTimer != null) scanTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void startCamera() {
        super.startCamera();
        // The preview streams frames from now on.
        stateController.setState(3);
    }

    /**
     * Makes the three models from the files dir on the inference thread, then starts the scan on
     * the main thread.
     */
    public static void loadModelsAndStartScan(EyeCameraActivityBackup activity) {
        // The same key and iv open all three models.
        char[] key = ModelCipherKey.value, iv = ModelCipherSecret.value;
        activity.labelModel = new FeatureExtractor(activity, "EnCL.tflite", key, iv);
        // "DOG" gets EnBD. Any other pet type, cat included, gets EnBC. A null petType throws
        // here.
        activity.detailModel = new FeatureExtractor(activity, activity.petType.equals("DOG") ? "EnBD.tflite" : "EnBC.tflite", key, iv);
        activity.eyeModel = new Detector(activity, "EnDE.tflite", key, iv);
        // startScan touches views, so it goes to the main thread.
        activity.runOnUiThread(activity::startScan);
    }

    public static void setFrameIdle(EyeCameraActivityBackup activity, boolean idle) {
        activity.frameIdle = idle;
    }

    /**
     * The models are in place: the camera screen replaces the download screen.
     */
    public void onConfigReady() {
        downloadLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
        dogLoadingView.cancelAnimation();
        catLoadingView.cancelAnimation();
    }

    public void startScan() {
        // Cancels the running timer first, so two timers never tick at once.
        if (scanTimer != null) scanTimer.cancel();
        resetState();
        hasStarted = true;
        isAnimating = true;
        doneView.setVisibility(View.GONE);
        dimView.setVisibility(View.GONE);
        labelView.setVisibility(View.GONE);
        guideLineView.setVisibility(View.VISIBLE);
        scanOverlay.setVisibility(View.VISIBLE);
        // Retry stays off while the scan runs.
        retryButton.setEnabled(false);
        scanTimer = new CountdownFrameTimer(this);
        scanTimer.start();
    }

    /**
     * Scans both eyes again; a new photo replaces the old one.
     */
    public void retake() {
        // Both flags are cleared, so the next scan takes every selected eye again.
        rightEyeDone = false;
        leftEyeDone = false;
        startScan();
    }

    @Override
    public void onRetake() {
        retake();
    }

    public void showLabel(String label) {
        setHtmlText((TextView) labelView, label);
    }

    /**
     * Saves a passing frame on the inference thread, as the right eye while that one is still to
     * take (the scan timer checks it first), else as the left eye.
     */
    public void saveBitmap(Bitmap bitmap) {
        boolean right = !rightEyeDone && isEyeRightSelect();
        // The eye counts as taken only when its PNG was written. A failed save leaves it to be
        // taken on a later tick.
        if (savePng(bitmap, eyeFile(right))) {
            if (right) rightEyeDone = true;
            else leftEyeDone = true;
            runOnUiThread(() -> {
                labelView.setVisibility(View.VISIBLE);
                showLabel(getString(right ? R.string.eyedl_taken_right : R.string.eyedl_taken_left));
            });
        }
        // Recycled whether or not the save worked. The bitmap must not be used after this call.
        bitmap.recycle();
        // Frames are read again while a selected eye is still to take.
        captureDone = allEyesTaken();
    }

    /**
     * Back to no frame in flight and nothing captured in this scan.
     */
    public void resetState() {
        // Each scan counts its ticks from zero.
        tickCount = 0;
        captureDone = false;
        setFrameIdle(this, true);
    }

    /**
     * Binds the camera again after a frame could not be read, and measures the preview anew.
     */
    public void restartCamera() {
        // The state is cleared before the camera is bound again.
        stateController.setState(0);
        ProcessCameraProvider.getInstance(this).unbindAll();
        startCamera();
        handler.post(new DelayedLayoutStarter(this));
    }

    public void showResult() {
        boolean taken = allEyesTaken();
        showLabel(getString(taken ? R.string.eyedl_ready : R.string.eyedl_none));
        // The upload button shows only when every selected eye is taken.
        uploadButton.setVisibility(taken ? View.VISIBLE : View.GONE);
    }

    public void toggleTorch() {
        // The camera is null until it is bound, and a tap then does nothing.
        if (camera == null) return;
        // Objects.equals treats a null torch state as off, so the tap turns the torch on.
        boolean on = Objects.equals(TorchStateReader.getTorchState(camera), TorchState.ON);
        camera.getCameraControl().enableTorch(!on);
    }

    public void uploadImages() throws UnsupportedEncodingException {
        // Returns here; the upload runs when EyeTokenNavCallback calls this again.
        if (isTokenExpired()) {
            // EyeTokenNavCallback stores the new token and comes back here.
            postToken(sdkConfig, new EyeTokenNavCallback(this));
            return;
        }
        uploadPhotos("EYE", eyePhotos(), new EyeCountdownTimer2(this), new EyeLoadingTimer(this), this::showErrorRows);
    }

    /**
     * One page per rejected photo.
     */
    public void showErrorRows(ArrayList<JSONArray> rows) {
        errorPages = rows;
        // One loading image slot per rejected row for each of the two rows.
        firstRowLoadingImages = new ImageView[rows.size()];
        secondRowLoadingImages = new ImageView[rows.size()];
        showErrorPages(new EyeDiagnosisPagerAdapter(this, rows.size(), getLayoutInflater()), new EyePageChangeListener(this), rows.size());
    }
}
