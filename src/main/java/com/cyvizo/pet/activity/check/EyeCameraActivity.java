package com.cyvizo.pet.activity.check;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import app.check.EyeCountdownTimer;
import app.check.EyeDiagnosisCallback;
import app.check.EyePageChangeListener2;
import app.check.EyePagerAdapter;
import app.check.EyeProgressTimer;
import app.check.EyeTokenRefreshCallback;
import app.check.PinchPreviewActivity;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.PercentView;

import detection.Detector;
import detection.FeatureExtractor;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;

/**
 * The eye check with the models already in the files dir: the scan timer gates the preview's
 * frames through the three models and keeps the passing one per selected eye, right first; the
 * photos then go to the server for a diagnosis.
 */
public class EyeCameraActivity extends PetCheckActivity {

    public interface ScanStateListener {
        void onStateChanged(int state);
    }

    public double classificationDogThreshold, classificationCatThreshold;
    public double detectLeftEyeThreshold, detectRightEyeThreshold;
    public Detector detector;
    public FeatureExtractor featureExtractor, petFeatureExtractor;
    public boolean modelsInitialized, blueStyle, frameIdle, captured, scanning, timerStarted, scanStopped;
    public boolean model1Passed, model2Passed, eyePassed, allPassed;
    public View hintImage, hintLayout, overlayView, startLayout, scanningLayout, actionLayout;
    public View slideFirstView, slideSecondView, slideThirdView, frameView, guideView, previewView, captureButton;
    public PreviewView textureView;
    public PercentView progressView;
    public int frameWidth;
    /**
     * Only records the state in scanState.
     */
    public ScanStateListener scanListener = state -> scanState = state;
    public TextView hintText;
    public ImageView rightThumb, leftThumb;
    public View uploadButton;
    public ScanCountDownTimer scanTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eye_camera);
        textureView = findViewById(R.id.eye_preview);
        // One preview view serves as cameraPreview, previewView and textureView.
        cameraPreview = textureView;
        previewView = textureView;
        frameView = findViewById(R.id.eye_frame);
        guideView = findViewById(R.id.eye_guide);
        progressView = findViewById(R.id.eye_progress);
        hintImage = findViewById(R.id.eye_hint_image);
        hintLayout = findViewById(R.id.eye_hint_layout);
        hintText = findViewById(R.id.eye_hint_text);
        actionLayout = findViewById(R.id.eye_action_layout);
        rightThumb = findViewById(R.id.eye_right_thumb);
        leftThumb = findViewById(R.id.eye_left_thumb);
        uploadButton = findViewById(R.id.eye_upload);
        startLayout = findViewById(R.id.eye_start_layout);
        captureButton = findViewById(R.id.eye_capture);
        scanningLayout = findViewById(R.id.eye_scanning_layout);
        bindLoadingViews();
        overlayView = loadingLayout;
        slideFirstView = startLayout;
        slideSecondView = hintImage;
        slideThirdView = actionLayout;

        // With no extras, both eyes are selected.
        setEyeRightSelect(getIntent().getBooleanExtra("eyeRight", true));
        setEyeLeftSelect(getIntent().getBooleanExtra("eyeLeft", true));

        // The guide is scaled to the preview on its first layout (LayoutMeasureListener would do
        // the same at the same moment).
        previewView.getViewTreeObserver().addOnGlobalLayoutListener(new PreviewMeasureListener(this));
        captureButton.setOnClickListener(v -> startScan());
        rightThumb.setOnClickListener(v -> openPreview(0));
        leftThumb.setOnClickListener(v -> openPreview(1));
        uploadButton.setOnClickListener(v -> runUpload(this::requestDiagnosis));

        startCameraWhenAllowed();
        // The flag is set before the guide opens, so the guide shows once even if the user leaves
        // it at once.
        if (!isPopEyeGuid()) {
            setPopEyeGuid(true);
            startActivity(new Intent(this, EyeGuideActivity.class).putExtra("petType", petType));
        }
    }

    @Override
    public void onDestroy() {
        // Stops ticks from reaching views after the screen is gone.
        if (scanTimer != null) scanTimer.cancel();
        super.onDestroy();
    }

    /**
     * Once the preview streams, the config brings the thresholds and the models.
     */
    @Override
    public void startCamera() {
        super.startCamera();
        setFrameIdle(this, true);
        scanListener.onStateChanged(3);
        // Fetched only after the preview streams. The thresholds and models come with it.
        httpClient.get(sdkConfig.baseUrl + "/sdk/v1/config", new EyeDiagnosisCallback(this));
    }

    /**
     * Runs the scan timer; each tick offers one frame to the models.
     */
    public void startScan() {
        // Disabled so a second tap cannot start another timer over the running one. Only
        // onSettingsLoaded enables it here.
        captureButton.setEnabled(false);
        startLayout.setVisibility(View.GONE);
        actionLayout.setVisibility(View.GONE);
        scanningLayout.setVisibility(View.VISIBLE);
        // The progress ring starts full.
        progressView.setSweepAngle(360.0f);
        captured = false;
        scanStopped = false;
        scanning = true;
        timerStarted = true;
        scanTimer = new ScanCountDownTimer(this);
        scanTimer.start();
    }

    /**
     * Index 0 is the right eye and 1 the left, as PinchPreviewActivity reads them.
     */
    public void openPreview(int position) {
        // Request code 20 is matched in onActivityResult. The array is {right, left}, the same
        // order as the position index.
        startActivityForResult(new Intent(this, PinchPreviewActivity.class)
                .putExtra("ImageCheck", new boolean[]{rightEyeDone, leftEyeDone})
                .putExtra("position", position), 20);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, a cancel included, keeps the taken eyes as they are.
        if (requestCode == 20 && resultCode == RESULT_OK && data != null) {
            // An eye deleted in the preview is taken again on the next scan.
            boolean[] taken = data.getBooleanArrayExtra("ImageCheck");
            rightEyeDone = taken[0];
            leftEyeDone = taken[1];
            // Refreshes the thumbnails and the upload button for the eyes still kept.
            onScanFinished();
        }
    }

    public static void setFrameIdle(EyeCameraActivity activity, boolean idle) {
        activity.frameIdle = idle;
    }

    public void runTask(Runnable task) {
        runInBackground(task);
    }

    public void showHint(String hint) {
        setHtmlText(hintText, hint);
    }

    public void onSettingsLoaded() {
        captureButton.setEnabled(true);
    }

    /**
     * Runs on the inference thread: saves the passing frame for the eye being taken, then lets
     * the scan take the other eye, or ends it when every selected eye is taken.
     */
    public void handleCapturedBitmap(Bitmap bitmap) {
        // Right while the right eye is selected and not yet taken, otherwise left.
        boolean right = !rightEyeDone && isEyeRightSelect();
        savePng(bitmap, eyeFile(right));
        // The bitmap is recycled here, so it must not be drawn or reused after this call.
        bitmap.recycle();
        runOnUiThread(() -> {
            if (right) {
                rightEyeDone = true;
            } else {
                leftEyeDone = true;
            }
            // Lets the next tick offer a frame again.
            captured = false;
            // Stops early only while a scan runs. A stopped CountDownTimer never calls onFinish,
            // so it is called by hand, after scanStopped is set.
            if (allEyesTaken() && scanning) {
                scanStopped = true;
                scanTimer.cancel();
                scanTimer.onFinish();
            }
        });
    }

    /**
     * The preview had no size: binds the camera again and measures the guide once it is laid out.
     */
    public void handleFrameError() {
        // super.startCamera, not this class's own, so the config is not fetched again.
        super.startCamera();
        // Posted to the main handler, so it runs after this call returns.
        handler.post(new StartLayoutRunnable(this));
    }

    /**
     * Shows the taken eyes; the upload waits for every selected eye.
     */
    public void onScanFinished() {
        rightThumb.setVisibility(rightEyeDone ? View.VISIBLE : View.GONE);
        leftThumb.setVisibility(leftEyeDone ? View.VISIBLE : View.GONE);
        // decodeFile returns null for a missing or unreadable file, which leaves the thumbnail
        // empty.
        if (rightEyeDone) rightThumb.setImageBitmap(BitmapFactory.decodeFile(eyeFile(true).getPath()));
        if (leftEyeDone) leftThumb.setImageBitmap(BitmapFactory.decodeFile(eyeFile(false).getPath()));
        // Upload stays disabled until every selected eye is taken.
        uploadButton.setEnabled(allEyesTaken());
    }

    public void resetPreview() {
        captured = false;
        setFrameIdle(this, true);
    }

    /**
     * Rejected eyes are taken again.
     */
    @Override
    public void onRetake() {
        for (JSONArray row : errorRows) {
            // Rows are matched by their first value. Codes other than "EYER" and "EYEL" change
            // nothing.
            if (row.optString(0).equals("EYER")) rightEyeDone = false;
            if (row.optString(0).equals("EYEL")) leftEyeDone = false;
        }
        onScanFinished();
    }

    /**
     * Renews an expired token first (EyeTokenRefreshCallback calls this again), then uploads the
     * taken eyes.
     */
    public void requestDiagnosis() throws UnsupportedEncodingException {
        // The return matters: the upload runs only when EyeTokenRefreshCallback calls this again.
        if (isTokenExpired()) {
            postToken(sdkConfig, new EyeTokenRefreshCallback(this));
            return;
        }
        uploadPhotos("EYE", eyePhotos(), new EyeProgressTimer(this), new EyeCountdownTimer(this), rows -> {
            errorRows = rows;
            // One loading image slot per rejected row, front and side.
            frontLoadingImages = new ImageView[rows.size()];
            sideLoadingImages = new ImageView[rows.size()];
            showErrorPages(new EyePagerAdapter(this, rows.size(), getLayoutInflater()), new EyePageChangeListener2(this), rows.size());
        });
    }
}
