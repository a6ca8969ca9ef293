/*
 * The same measure step as LayoutMeasureListener, but it writes previewWidth, previewHeight and
 * guideBaseWidth directly in the callback. It then detaches and hands off to a
 * PreviewScaleListener on the frame view.
 */
package com.cyvizo.pet.activity.check;

import android.view.ViewTreeObserver;

/**
 * 预览视图测量监听器
 */
public final class PreviewMeasureListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final EyeCameraActivity activity;

    public PreviewMeasureListener(EyeCameraActivity eyeCameraActivity) {
        this.activity = eyeCameraActivity;
    }

    @Override
    public void onGlobalLayout() {
        this.activity.previewWidth = this.activity.previewView.getWidth();
        this.activity.previewHeight = this.activity.previewView.getHeight();
        this.activity.guideBaseWidth = this.activity.previewWidth;
        // Removed after one call so that each instance chains a single scale listener.
        this.activity.previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.activity.frameView.getViewTreeObserver().addOnGlobalLayoutListener(new PreviewScaleListener(this));
    }
}
