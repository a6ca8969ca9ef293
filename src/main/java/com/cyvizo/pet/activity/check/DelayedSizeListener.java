/*
 * Middle step of the delayed layout chain: on the preview view's first layout it stores the
 * preview's width and height, uses the width as guideBaseWidth, removes itself and registers
 * DelayedScaleListener on the root view.
 */
package com.cyvizo.pet.activity.check;

import android.view.ViewTreeObserver;

/**
 * Records the preview size on the UI thread, then waits for the root view's layout.
 */
public final class DelayedSizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final DelayedLayoutStarter starter;

    public DelayedSizeListener(DelayedLayoutStarter starter) {
        this.starter = starter;
    }

    @Override
    public final void onGlobalLayout() {
        starter.activity.runOnUiThread(
                () -> {
                    starter.activity.previewWidth = starter.activity.previewView.getWidth();
                    starter.activity.previewHeight = starter.activity.previewView.getHeight();
                    // The scale listener multiplies guideBaseWidth by 0.7, so it is added only
                    // after this step.
                    starter.activity.guideBaseWidth = starter.activity.previewWidth;
                });
        // Removal keeps later preview layouts from adding more scale listeners.
        starter.activity.previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        starter.activity.rootView.getViewTreeObserver().addOnGlobalLayoutListener(new DelayedScaleListener(this));
    }
}
