/*
 * Runs a 36-second scan countdown that redraws a progress ring and, while the activity's scanState
 * is 3, grabs one preview frame at a time for a three-stage check. Each tick posts a grab to the
 * main thread, which squares and scales the frame to 320×320, marks the activity busy through
 * setFrameIdle, and hands the buffer to analyzeFrame in the background. analyzeFrame runs the
 * label model, then the detail model, then the eye detector, posting hints to the UI when a stage
 * rejects the frame. On a pass it queues a save and sets captureDone so no more frames are taken.
 * onFinish resets the counters and switches the screen to the result view.
 */
package com.cyvizo.pet.activity.check;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.cyvizo.pet.R;

import detection.Recognition;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * Counts down the scan and analyzes a camera frame on each tick.
 */
public final class CountdownFrameTimer extends CountDownTimer {
    /**
     * The activity's public fields hold the flags, thresholds, models and views this timer reads
     * and writes; the timer keeps no state of its own.
     */
    public final EyeCameraActivityBackup activity;

    public CountdownFrameTimer(EyeCameraActivityBackup activity) {
        // 36000 ms with a 500 ms interval gives 72 ticks, which matches the 72-tick cap and
        // 5-degree step in onTick (72 × 5 = 360).
        super(36000, 500);
        this.activity = activity;
    }

    /**
     * Runs in the background with the 320×320 buffer, the cropped frame's size and that frame's
     * bitmap. This method owns the bitmap: it is recycled when the frame is dropped or rejected
     * and handed to a save task on a pass. Each stage runs only if the previous one passed, and
     * every stage's flag must be true for analysisPassed.
     */
    private void analyzeFrame(ByteBuffer inputBuffer, float frameWidth, float frameHeight, Bitmap bitmap) {
        // The flags live on the activity and survive between frames, so all four are cleared
        // first; otherwise a pass left from the previous frame could make this frame pass.
        activity.labelMatched = false;

        activity.analysisPassed = false;
        // Local, so it starts at 0 for each frame and becomes 1 only when a detected box is large
        // enough.
        int eye = 0;
        activity.confidencePassed = false;
        activity.detectionPassed = false;
        // A frame queued before a pause or stop is dropped, and frameIdle is set back so a later
        // tick can grab again.
        if (activity.paused || activity.animationStopped) {
            // paused or stopped: drop the frame
            if (bitmap != null) {
                bitmap.recycle();
            }
            EyeCameraActivityBackup.setFrameIdle(activity, true);
            return;
        }
        // check label model
        List<Float> labelResults = activity.labelModel.extractFeatures(inputBuffer);
        // Collections.max throws NoSuchElementException on an empty list, so the label model must
        // return at least one score.
        float maxLabelScore = Collections.max(labelResults);
        int labelIndex = -1;
        // Picks the first index within 1e-5 of the max, so ties go to the lowest index: scores
        // [0.1, 0.8, 0.8] give max 0.8 and labelIndex 1. For ordinary scores the max's own
        // position has delta 0, so an index is always found.
        for (int idx = 0; idx < labelResults.size(); idx++) {
            if (maxLabelScore - labelResults.get(idx) < 1e-5) {
                labelIndex = idx;
                break;
            }
        }
        // "DOG" needs label 0 at or above dogClassThreshold; any other petType needs label 1 at or
        // above catClassThreshold. The right label with too low a score also goes to the hint
        // updater.
        if (activity.petType.equals("DOG")) {
            // dogs match on label 0
            if (labelIndex == 0 && maxLabelScore >= activity.dogClassThreshold) {
                activity.labelMatched = true;
            } else {
                activity.runOnUiThread(new ModelOneLabelUpdater(this, labelIndex));
            }
        } else {
            // otherwise the match is label 1
            if (labelIndex == 1 && maxLabelScore >= activity.catClassThreshold) {
                activity.labelMatched = true;
            } else {
                activity.runOnUiThread(new ModelOneTwoLabelUpdater(this, labelIndex));
            }
        }
        // The detail model runs only after a label match and picks its index the same way, the
        // first within 1e-5 of the max.
        if (activity.labelMatched) {
            // label matched - check detail model
            List<Float> detailResults = activity.detailModel.extractFeaturesWithSize(5, inputBuffer);
            float maxDetailScore = Collections.max(detailResults);
            int detailIndex = -1;
            for (int idx = 0; idx < detailResults.size(); idx++) {
                float delta = maxDetailScore - detailResults.get(idx);
                if (delta < 1e-5) {
                    detailIndex = idx;
                    break;
                }
            }
            // the fifth label is the target
            if (detailIndex == 4 && maxDetailScore >= activity.blurOkThreshold) {
                activity.detectionPassed = true;
            } else {
                activity.runOnUiThread(new ModelTwoLabelUpdater(this, detailIndex));
            }
        }
        // Only the first recognition in the returned list is considered; an empty list leaves the
        // remaining flags false and shows no hint.
        if (activity.detectionPassed) {
            // eye detect
            List<Recognition> detectionResults = activity.eyeModel.recognizeImage(inputBuffer);
            Recognition detected = null;
            if (0 < detectionResults.size()) {
                detected = detectionResults.get(0);
            }
            if (detected != null) {
                // the detected box must cover enough of the frame
                float bestWidth = detected.getLocation().width() * frameWidth;
                float bestHeight = detected.getLocation().height() * frameHeight;
                // frameWidth and frameHeight cancel out, so the ratio is the box's width times its
                // height as getLocation returns them: a 0.5 × 0.5 box in a 640×640 frame gives 320
                // × 320 / 409600 = 0.25, which passes only if diagPhotoRatioHigh is at most 0.25.
                float eyeRatio = bestHeight * bestWidth / (frameWidth * frameHeight);
                Recognition recognition = null;
                if (eyeRatio >= activity.diagPhotoRatioHigh) {
                    // eye size passed
                    eye = 1;
                    recognition = detected;
                } else {
                    // eye size failed
                    activity.runOnUiThread(
                            () -> {
                                activity.labelView.setVisibility(View.VISIBLE);
                                if (activity.useBlueStrings) {
                                    activity.showLabel(activity.getResources().getString(R.string.model_3_3_blue));
                                } else {
                                    activity.showLabel(activity.getResources().getString(R.string.model_3_3));
                                }
                            });
                }
                // Right is checked first: when the right eye is selected and not done, this branch
                // runs even if the left eye also qualifies. When neither branch applies, for
                // example both eyes done, confidencePassed stays false and no hint is shown.
                if (recognition != null && !activity.rightEyeDone && activity.isEyeRightSelect()) {
                    // right eye: title must be "1" with enough confidence
                    if (!recognition.title.equals("1")) {
                        activity.runOnUiThread(
                                () -> {
                                    activity.labelView.setVisibility(View.VISIBLE);
                                    if (activity.useBlueStrings) {
                                        activity.showLabel(activity.getResources().getString(R.string.model_3_1_blue));
                                    } else {
                                        activity.showLabel(activity.getResources().getString(R.string.model_3_1));
                                    }
                                });
                    } else if (recognition.confidence >= activity.rightEyeThreshold) {
                        // confidence passed
                        activity.confidencePassed = true;
                    } else {
                        activity.runOnUiThread(
                                () -> {
                                    activity.labelView.setVisibility(View.VISIBLE);
                                    if (activity.useBlueStrings) {
                                        activity.showLabel(activity.getResources().getString(R.string.model_3_1_blue));
                                    } else {
                                        activity.showLabel(activity.getResources().getString(R.string.model_3_1));
                                    }
                                });
                    }
                } else if (recognition != null && !activity.leftEyeDone && activity.isEyeLeftSelect()) {
                    // label 0:left
                    if (!recognition.title.equals("0")) {
                        activity.runOnUiThread(
                                () -> {
                                    activity.labelView.setVisibility(View.VISIBLE);
                                    if (activity.useBlueStrings) {
                                        activity.showLabel(activity.getResources().getString(R.string.model_3_2_blue));
                                    } else {
                                        activity.showLabel(activity.getResources().getString(R.string.model_3_2));
                                    }
                                });
                    } else if (recognition.confidence >= activity.leftEyeThreshold) {
                        // confidence passed
                        activity.confidencePassed = true;
                    } else {
                        activity.runOnUiThread(
                                () -> {
                                    activity.labelView.setVisibility(View.VISIBLE);
                                    if (activity.useBlueStrings) {
                                        activity.showLabel(activity.getResources().getString(R.string.model_3_2_blue));
                                    } else {
                                        activity.showLabel(activity.getResources().getString(R.string.model_3_2));
                                    }
                                });
                    }
                }
            }
        }
        // confidencePassed is only set after the size check passed, so all four conditions hold
        // only for a frame that cleared every stage.
        activity.analysisPassed = activity.labelMatched && activity.detectionPassed && activity.confidencePassed && eye == 1;
        if (activity.analysisPassed) {
            // captureDone stops onTick from grabbing further frames.
            activity.captureDone = true;
            Runnable saveTask = () -> activity.saveBitmap(bitmap);
            // The null check and the post read backgroundHandler under the activity's lock, so
            // both see one value as long as code replacing the handler also locks the activity.
            // The bitmap is not recycled here because saveTask still uses it.
            synchronized (activity) {
                if (activity.backgroundHandler != null) {
                    activity.backgroundHandler.post(saveTask);
                }
            }
            EyeCameraActivityBackup.setFrameIdle(activity, true);
        } else {
            // On rejection frameIdle is set back so the next tick can grab a fresh frame, and this
            // one is freed.
            EyeCameraActivityBackup.setFrameIdle(activity, true);
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // Capped at 72 so the sweep never goes below 0: after 10 ticks it is 360 − 50 = 310
        // degrees, and at 72 it is 0.
        if (activity.tickCount < 72) {
            activity.tickCount++;
            activity.progressRing.setSweepAngle(360F - (activity.tickCount * 5F));
        }
        // Frames are only analyzed while scanState is 3; in other states a tick only advances the
        // ring.
        if (activity.scanState == 3) {
            // The grab runs on the main thread. frameIdle stays false while a frame is being
            // analyzed and captureDone is true after a pass, so ticks in those times grab nothing.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    if (activity.frameIdle && !activity.captureDone) {
                        Bitmap rawBitmap = activity.previewTexture.getBitmap();
                        // A non-square frame is cropped using the difference of its sides before
                        // scaling; for example 1280×720 calls cropBitmap with offsets 0 and 560.
                        if (rawBitmap.getWidth() != rawBitmap.getHeight()) {
                            if (rawBitmap.getWidth() > rawBitmap.getHeight()) {
                                rawBitmap = activity.cropBitmap(rawBitmap, rawBitmap.getWidth(), rawBitmap.getHeight(), 0, rawBitmap.getWidth() - rawBitmap.getHeight());
                            } else {
                                rawBitmap = activity.cropBitmap(rawBitmap, rawBitmap.getWidth(), rawBitmap.getHeight(), rawBitmap.getHeight() - rawBitmap.getWidth(), 0);
                            }
                        }
                        // The models get the 320×320 copy, which is recycled once
                        // bitmapToFloatBuffer has filled the buffer; frameWidth and frameHeight
                        // come from the unscaled frame for the eye-size ratio.
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(rawBitmap, 320, 320, true);
                        ByteBuffer inputBuffer = activity.bitmapToFloatBuffer(scaledBitmap);
                        scaledBitmap.recycle();
                        float frameWidth = rawBitmap.getWidth();
                        float frameHeight = rawBitmap.getHeight();
                        // Marked busy before the hand-off so ticks during analysis skip grabbing;
                        // each normal exit of analyzeFrame sets it back.
                        EyeCameraActivityBackup.setFrameIdle(activity, false);
                        // A lambda may only capture effectively final locals, and the crop
                        // reassigns rawBitmap, so a final copy is captured.
                        Bitmap finalRawBitmap = rawBitmap;
                        activity.runInBackground(
                                () -> analyzeFrame(inputBuffer, frameWidth, frameHeight, finalRawBitmap));
                    }
                } catch (IllegalArgumentException e) {
                    activity.restartCamera();
                }
            });
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public final void onFinish() {
        // tickCount goes back to 0 so a restarted countdown redraws the ring from 360 degrees.
        activity.tickCount = 0;
        activity.hasStarted = false;
        activity.isAnimating = false;
        activity.runOnUiThread(
                () -> {
                    activity.resetState();
                    // The finish screen is built only if dimView is not already visible, so a
                    // repeated finish does not replay the animation or the delayed callbacks.
                    if (activity.dimView.getVisibility() != View.VISIBLE) {
                        activity.progressRing.setSweepAngle(0.0F);
                        activity.scanOverlay.setVisibility(View.GONE);
                        activity.dimView.setVisibility(View.VISIBLE);
                        // labelView is hidden only while hintView is showing.
                        if (activity.hintView.getVisibility() == View.VISIBLE) {
                            activity.labelView.setVisibility(View.GONE);
                        } else {
                            activity.labelView.setVisibility(View.VISIBLE);
                        }
                        // stateController moves to 3 only when the activity is not paused.
                        if (!activity.paused) {
                            activity.stateController.setState(3);
                        }
                        activity.doneView.setVisibility(View.VISIBLE);
                        // The slide-in and result run 300 ms later; the retry button is enabled
                        // after 1000 ms, and activity.handler's callback still goes through
                        // runOnUiThread.
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.postDelayed(() -> {
                            activity.slideInViews(activity.doneView, activity.guideLineView, activity.progressRing, activity.rootView);
                            activity.guideLineView.setVisibility(View.INVISIBLE);
                            activity.showResult();
                        }, 300L);
                        activity.handler.postDelayed(
                                () -> activity.runOnUiThread(
                                        () -> activity.retryButton.setEnabled(true)),
                                1000L);
                    }
                });
    }
}
