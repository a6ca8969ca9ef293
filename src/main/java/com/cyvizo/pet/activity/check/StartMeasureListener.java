/*
 * First step of the chain begun by StartLayoutRunnable: after a layout pass it stores the
 * preview's width and height and copies the width into guideBaseWidth. It then unregisters and
 * attaches a StartScaleListener to the frame view.
 */
package com.cyvizo.pet.activity.check;

import android.view.ViewTreeObserver;

/**
 * 开始测量监听器
 */
public final class StartMeasureListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final StartLayoutRunnable startRunnable;

    public StartMeasureListener(StartLayoutRunnable startLayoutRunnable) {
        this.startRunnable = startLayoutRunnable;
    }

    @Override
    public void onGlobalLayout() {
        this.startRunnable.activity.runOnUiThread(() -> {
            this.startRunnable.activity.previewWidth = this.startRunnable.activity.previewView.getWidth();
            this.startRunnable.activity.previewHeight = this.startRunnable.activity.previewView.getHeight();
            this.startRunnable.activity.guideBaseWidth = this.startRunnable.activity.previewWidth;
        });
        // Detaching here keeps each instance to one measurement and one chained scale listener.
        this.startRunnable.activity.previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.startRunnable.activity.frameView.getViewTreeObserver().addOnGlobalLayoutListener(new StartScaleListener(this));
    }
}
