/*
 * Drives a 30-second countdown that advances the activity's shared loadingProgress counter and, on
 * each tick, refreshes its progress bar, percent text and loading message on the UI thread. The
 * counter climbs quickly to 7000, then more slowly to 8000, then is pinned at 9000 with the
 * later-stage message until the timer runs out; finishing adds nothing.
 */
package app.check;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.EyeCameraActivityBackup;

public final class EyeCountdownTimer2 extends CountDownTimer {
    public final EyeCameraActivityBackup activity;

    public EyeCountdownTimer2(EyeCameraActivityBackup activity){
        super(30000,50);
        this.activity =activity;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onFinish() {

    }

    @Override
    public void onTick(long millisUntilFinished) {

            // The counter is read and changed inside the UI-thread runnable, together with the
            // views that show it.
            activity.runOnUiThread(() -> {
                // Starting from 0, 35 ticks of 200 reach 7000, then 10 ticks of 100 reach 8000,
                // and the next tick pins the value at 9000.
                if (activity.loadingProgress < 7000) {
                    activity.loadingProgress += 200;
                    activity.progressBar.setProgress(activity.loadingProgress);
                    ProgressFormatter.setPercentText(activity.loadingProgress,100, activity.percentText);
                    activity.loadingText.setText(activity.getResources().getString(R.string.loading_ment_eye_depth3));
                } else if (activity.loadingProgress < 8000) {
                    activity.loadingProgress += 100;
                    activity.progressBar.setProgress(activity.loadingProgress);
                    ProgressFormatter.setPercentText(activity.loadingProgress,100, activity.percentText);
                    activity.loadingText.setText(activity.getResources().getString(R.string.loading_ment_eye_depth3));
                } else {
                    // Every later tick lands here again and re-sets 9000, so the bar holds still.
                    activity.loadingProgress = 9000;
                    activity.progressBar.setProgress(9000);
                    ProgressFormatter.setPercentText(activity.loadingProgress,100, activity.percentText);
                    activity.loadingText.setText(activity.getResources().getString(R.string.loading_ment_eye_depth4));
                }
            });

    }
}
