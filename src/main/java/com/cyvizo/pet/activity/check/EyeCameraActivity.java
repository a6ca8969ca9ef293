package com.cyvizo.pet.activity.check;

import android.graphics.Bitmap;
import android.view.View;

import androidx.camera.view.PreviewView;

import com.cyvizo.pet.activity.PercentView;

import detection.Detector;
import detection.FeatureExtractor;

import java.io.UnsupportedEncodingException;

/**
 * The eye check with the models already in the files dir. So far it declares only what the other
 * files use, so that they compile; the flow comes with its own issue.
 */
public class EyeCameraActivity extends PetCheckActivity {

    public interface ScanStateListener {
        void onStateChanged(int state);
    }

    public double classificationDogThreshold, classificationCatThreshold;
    public double detectLeftEyeThreshold, detectRightEyeThreshold;
    public Detector detector;
    public FeatureExtractor featureExtractor, petFeatureExtractor;
    public boolean modelsInitialized, blueStyle, previewReady, captured, scanning, timerStarted, scanStopped;
    public boolean model1Passed, model2Passed, eyePassed, allPassed;
    public View hintImage, hintLayout, overlayView, startLayout, scanningLayout, actionLayout;
    public View slideFirstView, slideSecondView, slideThirdView, frameView, guideView, previewView, captureButton;
    public PreviewView textureView;
    public PercentView progressView;
    public int frameWidth;
    public ScanStateListener scanListener = state -> scanState = state;

    public static void setFrameIdle(EyeCameraActivity activity, boolean idle) {
        activity.previewReady = idle;
    }

    public void runTask(Runnable task) {
        runInBackground(task);
    }

    public void showHint(String hint) {
    }

    public void onSettingsLoaded() {
    }

    public void handleCapturedBitmap(Bitmap bitmap) {
    }

    public void handleFrameError() {
    }

    public void onScanFinished() {
    }

    public void resetPreview() {
    }

    public void requestDiagnosis() throws UnsupportedEncodingException {
    }
}
