/*
 * When run, attaches a StartMeasureListener to the preview view, starting the measure-then-scale
 * chain that ends in StartScaleListener.
 */
package com.cyvizo.pet.activity.check;

/**
 * 启动布局运行器
 */
public final class StartLayoutRunnable implements Runnable {
    public final EyeCameraActivity activity;

    public StartLayoutRunnable(EyeCameraActivity eyeCameraActivity) {
        this.activity = eyeCameraActivity;
    }

    @Override
    public void run() {
        this.activity.previewView.getViewTreeObserver().addOnGlobalLayoutListener(new StartMeasureListener(this));
    }
}
