/*
 * Last step of the delayed layout chain, added by DelayedSizeListener: on the root view's next
 * layout it scales targetView from the preview and root widths, then removes itself.
 */
package com.cyvizo.pet.activity.check;

import android.view.ViewTreeObserver;

/**
 * Scales the target view from the root view's width once it is laid out.
 */
public final class DelayedScaleListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final DelayedSizeListener listener;

    public DelayedScaleListener(DelayedSizeListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onGlobalLayout() {
        listener.starter.activity.runOnUiThread(
                () -> {
                    listener.starter.activity.viewWidth = listener.starter.activity.rootView.getWidth();
                    // Preview 1000 px and root 1400 px give 700 / 1400 = 0.5; a root width of 0
                    // gives Infinity from the float division rather than an exception.
                    float scaleFactor = (listener.starter.activity.guideBaseWidth * 0.7F) / listener.starter.activity.viewWidth;
                    listener.starter.activity.scaleViewAnimation(listener.starter.activity.targetView, scaleFactor);
                });
        // Removing itself makes the listener one-shot; otherwise every later layout pass would
        // rescale.
        listener.starter.activity.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
