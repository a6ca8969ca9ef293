/*
 * Posted to the UI thread by ScanCountDownTimer when a frame on the non-dog path fails the first
 * model. It maps the winning class index to a hint string, using the blue variant when the
 * activity's blueStyle is set.
 */
package com.cyvizo.pet.activity.check;

import android.view.View;

import com.cyvizo.pet.R;

/**
 * Model 1备用提示运行器
 */
public final class Model1AltHintRunnable implements Runnable {
    public final ScanCountDownTimer timer;
    /**
     * Index of the highest first-model score; index 1 still lands here when its score is below
     * classificationCatThreshold.
     */
    public final int hintIndex;

    public Model1AltHintRunnable(ScanCountDownTimer scanTimer, int index) {
        this.timer = scanTimer;
        this.hintIndex = index;
    }

    @Override
    public void run() {
        // The hint layout is shown before the switch, so it becomes visible even for an index with
        // no case.
        this.timer.activity.hintLayout.setVisibility(View.VISIBLE);
        switch (this.hintIndex) {
            // Indexes 0 and 1 share the model_1_2 message, and 3 uses model_1_5 where
            // Model1HintRunnable uses model_1_4.
            case 0:
            case 1:
                if (this.timer.activity.blueStyle) {
                    this.timer.activity.showHint(this.timer.activity.getResources().getString(R.string.model_1_2_blue));
                    return;
                }
                this.timer.activity.showHint(this.timer.activity.getResources().getString(R.string.model_1_2));
                return;
            case 2:
                if (this.timer.activity.blueStyle) {
                    this.timer.activity.showHint(this.timer.activity.getResources().getString(R.string.model_1_3_blue));
                    return;
                }
                this.timer.activity.showHint(this.timer.activity.getResources().getString(R.string.model_1_3));
                return;
            case 3:
                if (this.timer.activity.blueStyle) {
                    this.timer.activity.showHint(this.timer.activity.getResources().getString(R.string.model_1_5_blue));
                    return;
                }
                this.timer.activity.showHint(this.timer.activity.getResources().getString(R.string.model_1_5));
                return;
            default:
                return;
        }
    }
}
