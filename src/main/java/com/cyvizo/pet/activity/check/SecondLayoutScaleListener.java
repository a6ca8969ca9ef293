/*
 * Scale step of the second layout chain, added by SecondLayoutSizeListener; on the root view's
 * next layout it sets targetView's scale from the preview and root widths and removes itself.
 */
package com.cyvizo.pet.activity.check;

import android.view.ViewTreeObserver;

/**
 * Scales the target view from the root view's width once it is laid out.
 */
public final class SecondLayoutScaleListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final SecondLayoutSizeListener listener;

    public SecondLayoutScaleListener(SecondLayoutSizeListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onGlobalLayout() {
        listener.activity.runOnUiThread(
                () -> {
                    listener.activity.viewWidth = listener.activity.rootView.getWidth();
                    // A preview width of 720 and a root width of 720 give 504 / 720 = 0.7; a root
                    // width of 0 gives Infinity rather than an exception.
                    float scaleFactor = (listener.activity.guideBaseWidth * 0.7F) / listener.activity.viewWidth;
                    listener.activity.scaleViewAnimation(listener.activity.targetView, scaleFactor);
                });
        listener.activity.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
