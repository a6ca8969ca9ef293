/*
 * Records the preview view's width and height on the activity after a layout pass and copies the
 * width into guideBaseWidth. It then swaps itself for a LayoutScaleListener on the frame view, so
 * the guide is scaled only after the preview has been measured.
 */
package com.cyvizo.pet.activity.check;

import android.view.ViewTreeObserver;

/**
 * 视图测量监听器
 */
public final class LayoutMeasureListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final EyeCameraActivity activity;

    public LayoutMeasureListener(EyeCameraActivity eyeCameraActivity) {
        this.activity = eyeCameraActivity;
    }

    @Override
    public void onGlobalLayout() {
        this.activity.runOnUiThread(() -> {
            this.activity.previewWidth = this.activity.previewView.getWidth();
            this.activity.previewHeight = this.activity.previewView.getHeight();
            this.activity.guideBaseWidth = this.activity.previewWidth;
        });
        // Removing itself keeps this to one measurement; left attached, each layout pass would add
        // another scale listener to the frame view.
        this.activity.previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.activity.frameView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutScaleListener(this));
    }
}
