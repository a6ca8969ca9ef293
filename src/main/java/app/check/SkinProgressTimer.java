/*
 * Finishes the skin-check loading bar of SkinCameraActivity within one second. Each tick adds 100
 * to the shared progressValue, and the UI shows that value until it reaches 10000. From then on
 * the bar is shown as full with the text 100.
 */
package app.check;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.SkinCameraActivity;

public final class SkinProgressTimer extends CountDownTimer {
    public final SkinCameraActivity activity;

    public SkinProgressTimer(SkinCameraActivity activity) {
        super(1000, 100);
        this.activity = activity;
    }

    @Override
    public void onTick(final long millisUntilFinished) {
        // The increment runs before the UI post. Starting from 9000, ten ticks would reach 10000
        // and show the bar full.
        activity.progressValue = activity.progressValue + 100;
        activity.runOnUiThread(() -> {
            if (activity.progressValue < 10000) {
                activity.progressBar.setProgress(activity.progressValue);
                ProgressFormatter.setPercentText(activity.progressValue, 100, activity.progressPercentText);
                activity.loadingMessageText.setText(activity.getResources().getString(R.string.loading_ment_skin_depth4));
            } else {
                activity.progressBar.setProgress(10000);
                activity.progressPercentText.setText(String.valueOf(100));
                activity.loadingMessageText.setText(activity.getResources().getString(R.string.loading_ment_skin_depth4));
            }
        });
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onFinish() {
        activity.runOnUiThread(() -> {
            // progressValue goes back to 0 here while the bar still reads full.
            activity.progressValue = 0;
            activity.progressBar.setProgress(10000);
            activity.progressPercentText.setText(String.valueOf(100));
            activity.loadingMessageText.setText(activity.getResources().getString(R.string.loading_ment_skin_depth4));
        });
    }
}
