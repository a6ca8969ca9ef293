/*
 * Second step after LayoutMeasureListener: once the frame view is laid out, it scales the guide
 * view relative to the frame width, then removes itself so the animation runs once.
 */
package com.cyvizo.pet.activity.check;

import android.view.ViewTreeObserver;

/**
 * 布局尺寸计算监听器
 */
public final class LayoutScaleListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final LayoutMeasureListener measureListener;

    public LayoutScaleListener(LayoutMeasureListener layoutMeasureListener) {
        this.measureListener = layoutMeasureListener;
    }

    @Override
    public void onGlobalLayout() {
        this.measureListener.activity.runOnUiThread(() -> {
            this.measureListener.activity.frameWidth = this.measureListener.activity.frameView.getWidth();
            // The target is 70% of the preview width, and the scale factor is target over frame
            // width; e.g. a 1080 preview gives 756, and a 540-wide frame then gives a scale of
            // 1.4.
            float baseSize = this.measureListener.activity.guideBaseWidth * 0.7f;
            this.measureListener.activity.scaleViewAnimation(this.measureListener.activity.guideView, baseSize / this.measureListener.activity.frameWidth);
        });
        
        this.measureListener.activity.frameView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
