/*
 * Starts the first layout chain: on the preview view's first layout it records the preview size,
 * takes the width as guideBaseWidth, removes itself and adds FirstLayoutScaleListener to the root
 * view.
 */
package com.cyvizo.pet.activity.check;

import android.view.ViewTreeObserver;

/**
 * Records the preview size on the UI thread, then waits for the root view's layout.
 */
public final class FirstLayoutSizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final EyeCameraActivityBackup activity;

    public FirstLayoutSizeListener(EyeCameraActivityBackup activity) {
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        activity.runOnUiThread(
                () -> {
                    activity.previewWidth = activity.previewView.getWidth();
                    activity.previewHeight = activity.previewView.getHeight();
                    activity.guideBaseWidth = activity.previewWidth;
                });
        // Removal keeps later preview layouts from overwriting the recorded size or adding more
        // scale listeners.
        activity.previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        activity.rootView.getViewTreeObserver().addOnGlobalLayoutListener(new FirstLayoutScaleListener(this));
    }
}
