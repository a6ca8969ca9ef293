/*
 * Runs on the UI thread after a frame fails the cat label check in CountdownFrameTimer. It makes
 * the label view visible and shows a hint chosen by the winning label index, using the _blue
 * variant when useBlueStrings is set.
 */
package com.cyvizo.pet.activity.check;

import android.view.View;

import com.cyvizo.pet.R;

/**
 * Shows the hint for a frame whose first-model label is not the cat target.
 */
public final class ModelOneTwoLabelUpdater implements Runnable {
    /**
     * Highest label score's index; 1 reaches here when the target label scored below
     * catClassThreshold.
     */
    public final int labelIndex;
    public final CountdownFrameTimer timer;

    public ModelOneTwoLabelUpdater(CountdownFrameTimer timer, int labelIndex) {
        this.timer = timer;
        this.labelIndex = labelIndex;
    }

    @Override
    public final void run() {
        timer.activity.labelView.setVisibility(View.VISIBLE);
        // Indexes outside 0–3 match no case: the view is made visible but showLabel is not called.
        switch (labelIndex) {
            // 0 and 1 share model_1_2; case 2 uses the same model_1_3 as the dog updater, while
            // case 3 uses model_1_5 instead of model_1_4.
            case 0:
            case 1:
                if (timer.activity.useBlueStrings) {
                    timer.activity.showLabel(timer.activity.getResources().getString(R.string.model_1_2_blue));
                } else {
                    timer.activity.showLabel(timer.activity.getResources().getString(R.string.model_1_2));
                }
                break;
            case 2:
                if (timer.activity.useBlueStrings) {
                    timer.activity.showLabel(timer.activity.getResources().getString(R.string.model_1_3_blue));
                } else {
                    timer.activity.showLabel(timer.activity.getResources().getString(R.string.model_1_3));
                }
                break;
            case 3:
                if (timer.activity.useBlueStrings) {
                    timer.activity.showLabel(timer.activity.getResources().getString(R.string.model_1_5_blue));
                } else {
                    timer.activity.showLabel(timer.activity.getResources().getString(R.string.model_1_5));
                }
                break;
        }
    }
}
