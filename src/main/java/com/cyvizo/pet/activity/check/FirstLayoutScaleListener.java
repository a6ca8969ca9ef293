/*
 * Scale step of the first layout chain, added by FirstLayoutSizeListener; it does the same as the
 * delayed chain's scale step, reaching the activity through that listener.
 */
package com.cyvizo.pet.activity.check;

import android.view.ViewTreeObserver;

/**
 * Scales the target view from the root view's width once it is laid out.
 */
public final class FirstLayoutScaleListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final FirstLayoutSizeListener listener;

    public FirstLayoutScaleListener(FirstLayoutSizeListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onGlobalLayout() {
        listener.activity.runOnUiThread(
                () -> {
                    listener.activity.viewWidth = listener.activity.rootView.getWidth();
                    // A preview width of 1080 and a root width of 1080 give 756 / 1080 = 0.7.
                    float scaleFactor = (listener.activity.guideBaseWidth * 0.7F) / listener.activity.viewWidth;
                    listener.activity.scaleViewAnimation(listener.activity.targetView, scaleFactor);
                });
        // Removed at once so the scaling happens only on the first root layout.
        listener.activity.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
