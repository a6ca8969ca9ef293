/*
 * Drives the skin-check loading bar of SkinCameraActivity for up to 30 seconds. Every 50 ms it
 * steps the shared progressValue on the UI thread, then updates the bar, the percent text and the
 * loading message.
 */
package app.check;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.SkinCameraActivity;

public final class SkinLoadingTimer extends CountDownTimer {
    public final SkinCameraActivity activity;

    public SkinLoadingTimer(SkinCameraActivity activity) {
        // The run lasts 30000 ms with a 50 ms tick. From 0, 35 ticks of 200 reach 7000 in about
        // 1.75 s, and 10 ticks of 100 reach 8000 half a second later. The next tick jumps to 9000
        // and switches to the second message.
        super(30000, 50);
        this.activity = activity;
    }

    @Override
    public void onTick(final long millisUntilFinished) {
        // Progress advances fast up to 7000, slower up to 8000, then holds at 9000
        activity.runOnUiThread(() -> {
            if (activity.progressValue < 7000) {
                activity.progressValue = activity.progressValue + 200;
                activity.progressBar.setProgress(activity.progressValue);
                ProgressFormatter.setPercentText(activity.progressValue, 100, activity.progressPercentText);
                activity.loadingMessageText.setText(activity.getResources().getString(R.string.loading_ment_skin_depth3));

            } else if (activity.progressValue < 8000) {
                activity.progressValue = activity.progressValue + 100;
                activity.progressBar.setProgress(activity.progressValue);
                ProgressFormatter.setPercentText(activity.progressValue, 100, activity.progressPercentText);
                activity.loadingMessageText.setText(activity.getResources().getString(R.string.loading_ment_skin_depth3));

            } else {
                activity.progressValue = 9000;
                activity.progressBar.setProgress(activity.progressValue);
                ProgressFormatter.setPercentText(activity.progressValue, 100, activity.progressPercentText);
                activity.loadingMessageText.setText(activity.getResources().getString(R.string.loading_ment_skin_depth4));
            }

        });
    }

    /**
     * Nothing happens when the 30 s run out, and the bar stays at 9000 until other code moves it.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void onFinish() {
    }
}
