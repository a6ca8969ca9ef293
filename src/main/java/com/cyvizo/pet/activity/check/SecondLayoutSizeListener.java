/*
 * Starts the second layout chain: on the preview view's first layout it records the preview size
 * and guideBaseWidth, removes itself and adds SecondLayoutScaleListener to the root view.
 */
package com.cyvizo.pet.activity.check;

import android.view.ViewTreeObserver;

/**
 * Records the preview size directly, then waits for the root view's layout.
 */
public final class SecondLayoutSizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final EyeCameraActivityBackup activity;

    public SecondLayoutSizeListener(EyeCameraActivityBackup activity) {
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        // These fields are written directly in onGlobalLayout, not through runOnUiThread, so they
        // are set before the scale listener is added.
        activity.previewWidth = activity.previewView.getWidth();
        activity.previewHeight = activity.previewView.getHeight();
        activity.guideBaseWidth = activity.previewWidth;
        activity.previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        activity.rootView.getViewTreeObserver().addOnGlobalLayoutListener(new SecondLayoutScaleListener(this));
    }
}
