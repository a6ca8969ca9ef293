/*
 * Runs on the UI thread after a frame fails the detail check in CountdownFrameTimer. It makes the
 * label view visible and shows one hint per detail index 0–4, each with its own string and a _blue
 * variant when useBlueStrings is set.
 */
package com.cyvizo.pet.activity.check;

import android.view.View;

import com.cyvizo.pet.R;

/**
 * Shows the hint for a frame whose second-model label is not the target.
 */
public final class ModelTwoLabelUpdater implements Runnable {
    /**
     * The detail model's winning index; 4 is the target, so it arrives here only when its score is
     * below blurOkThreshold, and 0–3 when another label won.
     */
    public final int labelIndex;
    public final CountdownFrameTimer timer;

    public ModelTwoLabelUpdater(CountdownFrameTimer timer, int labelIndex) {
        this.timer = timer;
        this.labelIndex = labelIndex;
    }

    @Override
    public final void run() {
        // Visibility is set before the switch, so the view shows even when no case matches.
        timer.activity.labelView.setVisibility(View.VISIBLE);
        // Each of the five indexes has its own hint; any other value calls no showLabel.
        switch (labelIndex) {
            case 0:
                if (timer.activity.useBlueStrings) {
                    timer.activity.showLabel(timer.activity.getResources().getString(R.string.model_2_1_blue));
                } else {
                    timer.activity.showLabel(timer.activity.getResources().getString(R.string.model_2_1));
                }
                break;
            case 1:
                if (timer.activity.useBlueStrings) {
                    timer.activity.showLabel(timer.activity.getResources().getString(R.string.model_2_2_blue));
                } else {
                    timer.activity.showLabel(timer.activity.getResources().getString(R.string.model_2_2));
                }
                break;
            case 2:
                if (timer.activity.useBlueStrings) {
                    timer.activity.showLabel(timer.activity.getResources().getString(R.string.model_2_3_blue));
                } else {
                    timer.activity.showLabel(timer.activity.getResources().getString(R.string.model_2_3));
                }
                break;
            case 3:
                if (timer.activity.useBlueStrings) {
                    timer.activity.showLabel(timer.activity.getResources().getString(R.string.model_2_4_blue));
                } else {
                    timer.activity.showLabel(timer.activity.getResources().getString(R.string.model_2_4));
                }
                break;
            // Covers the target label scoring too low, which is reported apart from the other
            // labels winning.
            case 4:
                if (timer.activity.useBlueStrings) {
                    timer.activity.showLabel(timer.activity.getResources().getString(R.string.model_2_5_blue));
                } else {
                    timer.activity.showLabel(timer.activity.getResources().getString(R.string.model_2_5));
                }
                break;
        }
    }
}
