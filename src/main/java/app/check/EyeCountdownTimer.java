/*
 * Drives the eye-check loading bar through a one-second countdown that ticks every 100 ms. Each
 * tick adds 100 to the activity's shared progressValue and mirrors it into the progress bar, the
 * percent label and the depth4 loading message, treating the bar as 0 to 10000, shown as 0 to 100
 * percent.
 */
package app.check;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.EyeCameraActivity;

public final class EyeCountdownTimer extends CountDownTimer {

    public final EyeCameraActivity activity;

    public EyeCountdownTimer(EyeCameraActivity activity) {
        super(1000, 100);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // The counter is raised before the UI block is posted, and the check below reads whatever
        // value it holds when that block runs.
        activity.progressValue += 100;
        activity.runOnUiThread(() -> {
            // The bar is clamped at 10000: starting from 9500, five ticks reach 10000, and any
            // later tick keeps showing 10000 and "100" instead of going past it.
            if (activity.progressValue >= 10000) {
                activity.progressBar.setProgress(10000);
                activity.percentText.setText(String.valueOf(100));
                activity.loadingMessageText.setText(activity.getResources().getString(R.string.loading_ment_eye_depth4));
            } else {
                activity.progressBar.setProgress(activity.progressValue);
                ProgressFormatter.setPercentText(activity.progressValue, 100, activity.percentText);
                activity.loadingMessageText.setText(activity.getResources().getString(R.string.loading_ment_eye_depth4));
            }
        });
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onFinish() {
        activity.runOnUiThread(() -> {
            // Resets the shared counter to 0 while the bar still shows full, so the next run's
            // increments start from zero.
            activity.progressValue = 0;
            activity.progressBar.setProgress(10000);
            activity.percentText.setText(String.valueOf(100));
            activity.loadingMessageText.setText(activity.getResources().getString(R.string.loading_ment_eye_depth4));
        });
    }
}
