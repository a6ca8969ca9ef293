/*
 * Animates the eye-check loading bar for up to 30 seconds in 50 ms ticks, in three phases chosen
 * by the activity's shared progressValue. Each tick writes the bar, the percent label and the
 * loading message on the UI thread.
 */
package app.check;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.EyeCameraActivity;

public final class EyeProgressTimer extends CountDownTimer {

    public final EyeCameraActivity activity;

    public EyeProgressTimer(EyeCameraActivity activity) {
        super(30000, 50);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        activity.runOnUiThread(() -> {
            // Fast phase adds 200 per tick, so from 0 the bar reaches 7000 (70%) in 35 ticks,
            // about 1.75 s.
            if (activity.progressValue < 7000) {
                activity.progressValue += 200;
                activity.progressBar.setProgress(activity.progressValue);
                ProgressFormatter.setPercentText(activity.progressValue, 100, activity.percentText);
                activity.loadingMessageText.setText(activity.getResources().getString(R.string.loading_ment_eye_depth3));
            } else if (activity.progressValue >= 8000) {
                activity.progressValue = 9000;
                activity.progressBar.setProgress(9000);
                ProgressFormatter.setPercentText(activity.progressValue, 100, activity.percentText);
                activity.loadingMessageText.setText(activity.getResources().getString(R.string.loading_ment_eye_depth4));
            } else {
                // Slow phase from 7000 to 7999 adds 100 per tick, so 7000 becomes 8000 after 10
                // ticks and the next tick jumps to 9000.
                activity.progressValue += 100;
                activity.progressBar.setProgress(activity.progressValue);
                ProgressFormatter.setPercentText(activity.progressValue, 100, activity.percentText);
                activity.loadingMessageText.setText(activity.getResources().getString(R.string.loading_ment_eye_depth3));
            }
        });
    }

    /**
     * Nothing happens when the 30 s end, so the bar keeps whatever value the last tick left.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void onFinish() {
    }
}
