/*
 * Starts the delayed layout chain: when run, it registers a DelayedSizeListener on the preview
 * view, which records the preview size and then hands off to DelayedScaleListener.
 */
package com.cyvizo.pet.activity.check;

/**
 * Starts listening for the preview's layout when run.
 */
public final class DelayedLayoutStarter implements Runnable {
    public final EyeCameraActivityBackup activity;

    public DelayedLayoutStarter(EyeCameraActivityBackup activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.previewView.getViewTreeObserver().addOnGlobalLayoutListener(new DelayedSizeListener(this));
    }
}
