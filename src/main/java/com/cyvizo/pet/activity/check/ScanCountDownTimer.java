/*
 * Drives a 36-second scan that ticks every 500 ms. Each tick shrinks the progress ring, and while
 * scanState is 3 it grabs a frame, crops it when it is not square and scales it to 320x320. The
 * frame then runs in the background through two classifiers and an eye detector in turn, and the
 * first failing stage posts its hint. The activity's frameIdle and captured flags gate grabbing
 * between the main thread and that background work. onFinish resets the counters and returns the
 * screen to its start layout.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 扫描倒计时器
 */
public final class ScanCountDownTimer extends CountDownTimer {
    public final EyeCameraActivity activity;

    public ScanCountDownTimer(EyeCameraActivity eyeCameraActivity) {
        super(36000L, 500L);
        this.activity = eyeCameraActivity;
    }

    public void onTick(long millisUntilFinished) {
        // 36000 ms at 500 ms gives at most 72 ticks, and 72 × 5 = 360, so the sweep stops at 0;
        // e.g. after 10 ticks the sweep is 310.
        if (this.activity.tickCount < 72) {
            this.activity.tickCount++;
            this.activity.progressView.setSweepAngle(360.0f - this.activity.tickCount * 5.0f);
        }
        if (this.activity.scanState == 3) {
            // Frame grabbing is posted to the main looper, while the model work is pushed to
            // runInBackground further down.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    // frameIdle false means a frame is still inside processFrame, and captured
                    // true means a frame already passed; either one makes this tick skip.
                    if (this.activity.frameIdle && !this.activity.captured) {
                        Bitmap bitmap = this.activity.textureView.getBitmap();
                        if (bitmap.getWidth() != bitmap.getHeight()) {
                            // Non-square frames go through cropBitmap with the size difference in
                            // the fourth or fifth argument, depending on which side is longer;
                            // e.g. 1080x1440 passes 360 as the fourth.
                            bitmap = bitmap.getWidth() > bitmap.getHeight() ? this.activity.cropBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), 0, bitmap.getWidth() - bitmap.getHeight()) : this.activity.cropBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), bitmap.getHeight() - bitmap.getWidth(), 0);
                        }
                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, 320, 320, true);
                        // The scaled copy is converted to the model input and then recycled; the
                        // models use only imageBuffer afterwards.
                        ByteBuffer imageBuffer = this.activity.bitmapToFloatBuffer(resizedBitmap);
                        resizedBitmap.recycle();

                        // Taken from the possibly cropped bitmap, so these are the dimensions of
                        // the frame that may be captured, not of the 320x320 input.
                        float width = bitmap.getWidth();
                        float height = bitmap.getHeight();
                        // Cleared before handing off so that later ticks skip grabbing;
                        // processFrame sets it back to true on its early return and at its end.
                        EyeCameraActivity.setFrameIdle(this.activity, false);
                        final Bitmap finalBitmap = bitmap;

                        this.activity.runInBackground(() -> processFrame(imageBuffer, width, height, finalBitmap));
                    }
                } catch (IllegalArgumentException e) {
                    // Only an IllegalArgumentException from the grab, crop or scale on this thread
                    // reaches here; processFrame runs in the background, outside this block.
                    this.activity.handleFrameError();
                }
            });
        }
    }

    @SuppressLint("RestrictedApi")
    public void onFinish() {
        this.activity.tickCount = 0;
        this.activity.scanning = false;
        this.activity.timerStarted = false;
        
        this.activity.runOnUiThread(() -> {
            this.activity.onScanFinished();
            // The view reset runs only when the start layout is not already visible; the hint area
            // is then shown only if the overlay is not.
            if (this.activity.startLayout.getVisibility() != View.VISIBLE) {
                this.activity.progressView.setSweepAngle(0.0f);
                this.activity.scanningLayout.setVisibility(View.GONE);
                this.activity.startLayout.setVisibility(View.VISIBLE);
                if (this.activity.overlayView.getVisibility() != View.VISIBLE) {
                    this.activity.hintLayout.setVisibility(View.VISIBLE);
                } else {
                    this.activity.hintLayout.setVisibility(View.GONE);
                }
                if (!this.activity.scanStopped) {
                    this.activity.scanListener.onStateChanged(3);
                }
                this.activity.actionLayout.setVisibility(View.VISIBLE);
                
                // The slide-in and preview reset wait 300 ms, and the capture button is re-enabled
                // only after 1000 ms, later than the slide-in.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    this.activity.slideInViews(this.activity.slideFirstView, this.activity.slideSecondView, this.activity.slideThirdView, this.activity.frameView);
                    this.activity.slideSecondView.setVisibility(View.INVISIBLE);
                    this.activity.resetPreview();
                }, 300);
                
                this.activity.handler.postDelayed(() -> this.activity.runOnUiThread(() -> this.activity.captureButton.setEnabled(true)), 1000);
            }
        });
    }

    /**
     * 处理帧图像
     */
    private void processFrame(ByteBuffer imageBuffer, float width, float height, Bitmap bitmap) {
        // Every pass flag is cleared first so that a result from an earlier frame cannot carry
        // into this one.
        this.activity.model1Passed = false;
        this.activity.allPassed = false;
        boolean areaPassed = false;
        this.activity.eyePassed = false;
        this.activity.model2Passed = false;
        
        // A stopped scan or animation abandons the frame: the bitmap is freed and frameIdle is
        // restored so that ticks can resume grabbing.
        if (this.activity.scanStopped || this.activity.animationStopped) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            EyeCameraActivity.setFrameIdle(this.activity, true);
            return;
        }
        
        // 处理模型1结果
        ArrayList<Float> model1Results = this.activity.featureExtractor.extractFeatures(imageBuffer);
        float max1 = Collections.max(model1Results);
        // The loop finds the first score within 0.00001 of the maximum, so near-ties resolve to
        // the lowest index; e.g. [0.1, 0.8, 0.8] gives 1.
        int maxIndex1 = -1;

        for (int i = 0; i < model1Results.size(); i++) {
            if (max1 - model1Results.get(i) < 0.00001d) {
                maxIndex1 = i;
                break;
            }
        }
        
        // "DOG" passes only on class 0 at or above classificationDogThreshold, and any other
        // petType only on class 1 at or above classificationCatThreshold; otherwise the matching
        // hint runnable is posted with the winning index.
        if (this.activity.petType.equals("DOG")) {
            if (maxIndex1 == 0 && max1 >= this.activity.classificationDogThreshold) {
                this.activity.model1Passed = true;
            } else {
                this.activity.runOnUiThread(new Model1HintRunnable(this, maxIndex1));
            }
        } else {
            if (maxIndex1 == 1 && max1 >= this.activity.classificationCatThreshold) {
                this.activity.model1Passed = true;
            } else {
                this.activity.runOnUiThread(new Model1AltHintRunnable(this, maxIndex1));
            }
        }

        // 处理模型2结果
        if (this.activity.model1Passed) {
            // The second model runs only if the first passed, so at most one stage posts a hint
            // per frame.
            ArrayList<Float> model2Results = this.activity.petFeatureExtractor.extractFeaturesWithSize(5, imageBuffer);
            float max2 = Collections.max(model2Results);
            int maxIndex2 = -1;

            for (int i = 0; i < model2Results.size(); i++) {
                if (max2 - model2Results.get(i) < 0.00001d) {
                    maxIndex2 = i;
                    break;
                }
            }
            
            // Passing needs index 4 with a score at or above blurOkThreshold; the index comes from
            // the same near-tie search as above.
            if (maxIndex2 == 4 && max2 >= this.activity.blurOkThreshold) {
                this.activity.model2Passed = true;
            } else {
                this.activity.runOnUiThread(new Model2HintRunnable(this, maxIndex2));
            }
        }
        
        // 处理目标检测结果
        if (this.activity.model2Passed) {
            List<Recognition> recognitions = this.activity.detector.recognizeImage(imageBuffer);
            // Only the first recognition is used; an empty list leaves the later flags false and
            // shows no hint.
            Recognition bestRecognition = recognitions.size() > 0 ? recognitions.get(0) : null;
            
            if (bestRecognition != null) {
                float boxWidth = bestRecognition.getLocation().width();
                float boxHeight = bestRecognition.getLocation().height();
                // width and height cancel out, so the ratio equals boxWidth × boxHeight; e.g. a
                // 0.5 × 0.6 box gives 0.3 whatever the frame size.
                double areaRatio = boxHeight * height * (boxWidth * width) / (width * height);
                
                if (areaRatio >= this.activity.diagPhotoRatioHigh) {
                    areaPassed = true;
                } else {
                    this.activity.runOnUiThread(() -> {
                        this.activity.hintLayout.setVisibility(View.VISIBLE);
                        if (this.activity.blueStyle) {
                            this.activity.showHint(this.activity.getResources().getString(R.string.model_3_3_blue));
                        } else {
                            this.activity.showHint(this.activity.getResources().getString(R.string.model_3_3));
                        }
                    });
                }
                
                if (areaPassed) {
                    // The right eye is checked first when it is selected and not yet done, and the
                    // left eye only when that condition is false; if neither applies, eyePassed
                    // stays false and no hint is shown.
                    if (!this.activity.rightEyeDone && this.activity.isEyeRightSelect()) {
                        // The right eye expects title "1" and the left eye title "0"; a wrong
                        // title and a low confidence post the same hint for that eye.
                        if (!bestRecognition.title.equals("1")) {
                            this.activity.runOnUiThread(() -> {
                                this.activity.hintLayout.setVisibility(View.VISIBLE);
                                if (this.activity.blueStyle) {
                                    this.activity.showHint(this.activity.getResources().getString(R.string.model_3_1_blue));
                                } else {
                                    this.activity.showHint(this.activity.getResources().getString(R.string.model_3_1));
                                }
                            });
                        } else if (bestRecognition.confidence.floatValue() >= this.activity.detectRightEyeThreshold) {
                            this.activity.eyePassed = true;
                        } else {
                            this.activity.runOnUiThread(() -> {
                                this.activity.hintLayout.setVisibility(View.VISIBLE);
                                if (this.activity.blueStyle) {
                                    this.activity.showHint(this.activity.getResources().getString(R.string.model_3_1_blue));
                                } else {
                                    this.activity.showHint(this.activity.getResources().getString(R.string.model_3_1));
                                }
                            });
                        }
                    } else if (!this.activity.leftEyeDone && this.activity.isEyeLeftSelect()) {
                        if (!bestRecognition.title.equals("0")) {
                            this.activity.runOnUiThread(() -> {
                                this.activity.hintLayout.setVisibility(View.VISIBLE);
                                if (this.activity.blueStyle) {
                                    this.activity.showHint(this.activity.getResources().getString(R.string.model_3_2_blue));
                                } else {
                                    this.activity.showHint(this.activity.getResources().getString(R.string.model_3_2));
                                }
                            });
                        } else if (bestRecognition.confidence.floatValue() >= this.activity.detectLeftEyeThreshold) {
                            this.activity.eyePassed = true;
                        } else {
                            this.activity.runOnUiThread(() -> {
                                this.activity.hintLayout.setVisibility(View.VISIBLE);
                                if (this.activity.blueStyle) {
                                    this.activity.showHint(this.activity.getResources().getString(R.string.model_3_2_blue));
                                } else {
                                    this.activity.showHint(this.activity.getResources().getString(R.string.model_3_2));
                                }
                            });
                        }
                    }
                }
            }
        }
        
        // 更新扫描结果状态
        this.activity.allPassed = this.activity.model1Passed && this.activity.model2Passed && this.activity.eyePassed && areaPassed;
        if (this.activity.allPassed) {
            this.activity.captured = true;
            
            // On success the bitmap is not recycled here; it is passed to handleCapturedBitmap,
            // and captured, set just above, stops onTick from grabbing more frames.
            Runnable command = () -> activity.handleCapturedBitmap(bitmap);
            
            // The null check and the post happen under the activity's monitor; when
            // backgroundHandler is null, the command is not posted.
            synchronized (this.activity) {
                if (this.activity.backgroundHandler != null) {
                    this.activity.backgroundHandler.post(command);
                }
            }
            
            EyeCameraActivity.setFrameIdle(this.activity, true);
        } else {
            // On failure nothing else in this method keeps the bitmap, so it is recycled after
            // frameIdle is restored.
            EyeCameraActivity.setFrameIdle(this.activity, true);
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }
}
