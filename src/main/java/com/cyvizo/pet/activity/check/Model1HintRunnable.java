/*
 * Runs on the UI thread for dog-path frames that fail the first model. It shows a hint picked by
 * the winning class index, with blue-styled strings when blueStyle is set.
 */
package com.cyvizo.pet.activity.check;

import android.view.View;

import com.cyvizo.pet.R;

/**
 * Model 1提示运行器
 */
public final class Model1HintRunnable implements Runnable {
    public final ScanCountDownTimer timer;
    /**
     * Winning first-model index; index 0 arrives here only when its score is under
     * classificationDogThreshold, since otherwise the frame passes.
     */
    public final int hintIndex;

    public Model1HintRunnable(ScanCountDownTimer scanTimer, int index) {
        this.timer = scanTimer;
        this.hintIndex = index;
    }

    @Override
    public void run() {
        // Made visible first, so the layout shows even when the index matches no case and no new
        // text is set.
        this.timer.activity.hintLayout.setVisibility(View.VISIBLE);
        switch (this.hintIndex) {
            // Indexes 0 and 1 share model_1_1; an index of -1 or above 3 falls to default and
            // changes no text.
            case 0:
            case 1:
                if (this.timer.activity.blueStyle) {
                    this.timer.activity.showHint(this.timer.activity.getResources().getString(R.string.model_1_1_blue));
                    return;
                }
                this.timer.activity.showHint(this.timer.activity.getResources().getString(R.string.model_1_1));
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
                    this.timer.activity.showHint(this.timer.activity.getResources().getString(R.string.model_1_4_blue));
                    return;
                }
                this.timer.activity.showHint(this.timer.activity.getResources().getString(R.string.model_1_4));
                return;
            default:
                return;
        }
    }
}
