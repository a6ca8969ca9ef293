/*
 * Scales the guide view once the frame view has a width, using the preview width stored by
 * PreviewMeasureListener, then unregisters so it fires once.
 */
package com.cyvizo.pet.activity.check;

import android.view.ViewTreeObserver;

/**
 * 预览缩放监听器
 */
public final class PreviewScaleListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final PreviewMeasureListener previewListener;

    public PreviewScaleListener(PreviewMeasureListener previewMeasureListener) {
        this.previewListener = previewMeasureListener;
    }

    @Override
    public void onGlobalLayout() {
        this.previewListener.activity.runOnUiThread(() -> {
            this.previewListener.activity.frameWidth = this.previewListener.activity.frameView.getWidth();
            // 70% of guideBaseWidth divided by frameWidth; e.g. a 720 preview with a 600 frame
            // gives 504 / 600 = 0.84.
            float targetSize = this.previewListener.activity.guideBaseWidth * 0.7f;
            this.previewListener.activity.scaleViewAnimation(this.previewListener.activity.guideView, targetSize / this.previewListener.activity.frameWidth);
        });
        this.previewListener.activity.frameView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
