/*
 * Shows the second-model hint for a frame that passed the first model but not the second. It
 * chooses one of five messages by the winning index, using the blue variant when blueStyle is set.
 * ScanCountDownTimer posts it to the UI thread with the index it found.
 */
package com.cyvizo.pet.activity.check;

import android.view.View;

import com.cyvizo.pet.R;

/**
 * Model 2提示运行器
 */
public final class Model2HintRunnable implements Runnable {
    public final ScanCountDownTimer timer;
    /**
     * Index of the largest second-model score; index 4 comes here only when that score is below
     * blurOkThreshold, because otherwise the frame moves on to detection.
     */
    public final int hintIndex;

    public Model2HintRunnable(ScanCountDownTimer scanTimer, int index) {
        this.timer = scanTimer;
        this.hintIndex = index;
    }

    @Override
    public void run() {
        // Set before the switch, so the hint area stays visible even when no case matches.
        this.timer.activity.hintLayout.setVisibility(View.VISIBLE);
        switch (this.hintIndex) {
            // Each index from 0 to 4 has its own message, unlike the first-model runnables, where
            // 0 and 1 share one; any other value shows nothing new.
            case 0:
                if (this.timer.activity.blueStyle) {
                    this.timer.activity.showHint(this.timer.activity.getResources().getString(R.string.model_2_1_blue));
                    return;
                }
                this.timer.activity.showHint(this.timer.activity.getResources().getString(R.string.model_2_1));
                return;
            case 1:
                if (this.timer.activity.blueStyle) {
                    this.timer.activity.showHint(this.timer.activity.getResources().getString(R.string.model_2_2_blue));
                    return;
                }
                this.timer.activity.showHint(this.timer.activity.getResources().getString(R.string.model_2_2));
                return;
            case 2:
                if (this.timer.activity.blueStyle) {
                    this.timer.activity.showHint(this.timer.activity.getResources().getString(R.string.model_2_3_blue));
                    return;
                }
                this.timer.activity.showHint(this.timer.activity.getResources().getString(R.string.model_2_3));
                return;
            case 3:
                if (this.timer.activity.blueStyle) {
                    this.timer.activity.showHint(this.timer.activity.getResources().getString(R.string.model_2_4_blue));
                    return;
                }
                this.timer.activity.showHint(this.timer.activity.getResources().getString(R.string.model_2_4));
                return;
            case 4:
                if (this.timer.activity.blueStyle) {
                    this.timer.activity.showHint(this.timer.activity.getResources().getString(R.string.model_2_5_blue));
                    return;
                }
                this.timer.activity.showHint(this.timer.activity.getResources().getString(R.string.model_2_5));
                return;
            default:
                return;
        }
    }
}
