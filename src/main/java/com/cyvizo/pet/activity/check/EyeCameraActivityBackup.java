package com.cyvizo.pet.activity.check;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import base.ResultCallback;

import com.airbnb.lottie.LottieAnimationView;
import com.cyvizo.pet.activity.PercentView;

import detection.Detector;
import detection.FeatureExtractor;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The eye check that first downloads its models. So far it declares only what the other files
 * use, so that they compile; the flow comes with its own issue.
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
        }
    }

    public double leftEyeThreshold, rightEyeThreshold;
    public FeatureExtractor labelModel, detailModel;
    public Detector eyeModel;
    public boolean lightMode, cameraReady, captureDone, paused, hasStarted, isAnimating, useBlueStrings;
    public boolean labelMatched, detectionPassed, confidencePassed, analysisPassed;
    public ArrayList<String> modelUrls, modelFileNames;
    public final ArrayList<String> items = new ArrayList<>();
    public DownloadResultListener downloadIndex = new DownloadResultListener(this);
    public LottieAnimationView dogLoadingView, catLoadingView;
    public View downloadLayout, mainLayout, scanOverlay, loadingView, labelView, hintView, doneView;
    public View eyeLeftView, eyeRightView, skinView, rootView, previewView, targetView, retryButton;
    public TextView downloadTitleText, downloadMessageText, progressText, loadingText;
    public ProgressBar downloadProgressBar;
    public PreviewView previewTexture;
    public PercentView progressRing;
    public int loadingProgress, viewWidth;
    public ImageView[] firstRowLoadingImages, secondRowLoadingImages;
    public ArrayList<JSONArray> errorPages = new ArrayList<>();
    public StateController stateController = state -> scanState = state;

    public static void startCountdown(EyeCameraActivityBackup activity) {
    }

    public static void setProcessing(EyeCameraActivityBackup activity, boolean done) {
        activity.cameraReady = done;
    }

    public void onConfigReady() {
    }

    public void showLabel(String label) {
    }

    public void saveBitmap(Bitmap bitmap) {
    }

    public void resetState() {
    }

    public void restartCamera() {
    }

    public void showResult() {
    }

    public void uploadImages() throws UnsupportedEncodingException {
    }
}
