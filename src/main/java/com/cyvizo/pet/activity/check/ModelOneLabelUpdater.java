/*
 * Runs on the UI thread after a frame fails the dog label check in CountdownFrameTimer. It makes
 * the label view visible and shows a hint chosen by the winning label index, using the _blue
 * variant of each string when useBlueStrings is set.
 */
package com.cyvizo.pet.activity.check;

import android.view.View;

import com.cyvizo.pet.R;

/**
 * Shows the hint for a frame whose first-model label is not the dog target.
 */
public final class ModelOneLabelUpdater implements Runnable {
    /**
     * Index of the highest label score; 0 reaches here when the target label scored below
     * dogClassThreshold.
     */
    public final int labelIndex;
    public final CountdownFrameTimer timer;

    public ModelOneLabelUpdater(CountdownFrameTimer timer, int labelIndex) {
        this.timer = timer;
        this.labelIndex = labelIndex;
    }

    @Override
    public final void run() {
        timer.activity.labelView.setVisibility(View.VISIBLE);
        // Indexes outside 0–3 match no case: the label view is still made visible, but showLabel
        // is not called.
        switch (labelIndex) {
            // 0 and 1 share model_1_1, so the target label with a low score and label 1 show the
            // same hint.
            case 0:
            case 1:
                if (timer.activity.useBlueStrings) {
                    timer.activity.showLabel(timer.activity.getResources().getString(R.string.model_1_1_blue));
                } else {
                    timer.activity.showLabel(timer.activity.getResources().getString(R.string.model_1_1));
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
                    timer.activity.showLabel(timer.activity.getResources().getString(R.string.model_1_4_blue));
                } else {
                    timer.activity.showLabel(timer.activity.getResources().getString(R.string.model_1_4));
                }
                break;
        }
    }
}
