/*
 * Final step of the start chain: after the frame view lays out, it records frameWidth and animates
 * the guide view's scale, then unregisters so the animation starts once.
 */
package com.cyvizo.pet.activity.check;

import android.view.ViewTreeObserver;

/**
 * 开始缩放监听器
 */
public final class StartScaleListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final StartMeasureListener measureListener;

    public StartScaleListener(StartMeasureListener startMeasureListener) {
        this.measureListener = startMeasureListener;
    }

    @Override
    public void onGlobalLayout() {
        this.measureListener.startRunnable.activity.runOnUiThread(() -> {
            this.measureListener.startRunnable.activity.frameWidth = this.measureListener.startRunnable.activity.frameView.getWidth();
            // The scale is 70% of guideBaseWidth over frameWidth; e.g. 1080 and 900 give 756 / 900
            // = 0.84.
            float targetSize = this.measureListener.startRunnable.activity.guideBaseWidth * 0.7f;
            this.measureListener.startRunnable.activity.scaleViewAnimation(this.measureListener.startRunnable.activity.guideView, targetSize / this.measureListener.startRunnable.activity.frameWidth);
        });
        this.measureListener.startRunnable.activity.frameView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
