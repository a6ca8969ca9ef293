/*
 * Runs a one-second finishing phase of the activity's loading bar. Each tick adds 100 to the
 * shared loadingProgress counter and redraws the bar, percent text and final-stage message,
 * capping the display at 10000 and 100. When the timer ends, the bar and text are forced to full
 * and the counter is reset to 0.
 */
package app.check;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.EyeCameraActivityBackup;

public final class EyeLoadingTimer extends CountDownTimer {
    public final EyeCameraActivityBackup activity;
    public EyeLoadingTimer(EyeCameraActivityBackup activity){
        // One second in total with a tick about every 100 ms.
        super(1000,100);
        this.activity =activity;
    }
    @SuppressLint("RestrictedApi")
    @Override
    public void onFinish(){
        activity.runOnUiThread(()->{
            // Only the stored counter is reset; the views still show a full bar and 100.
            activity.loadingProgress =0;
            activity.progressBar.setProgress(10000);
            activity.percentText.setText(String.valueOf(100));
            activity.loadingText.setText(activity.getResources().getString(R.string.loading_ment_eye_depth4));
        });

    }

    @Override
    public void onTick(long millisUntilFinished) {
        // The counter is bumped before posting, so the runnable reads whatever value it holds when
        // it runs; from 9000, roughly ten ticks of 100 reach 10000.
        activity.loadingProgress += 100;
        activity.runOnUiThread(()-> {
            if( activity.loadingProgress >=10000) {  //로딩바 10000
                activity.progressBar.setProgress(10000);
                activity.percentText.setText(String.valueOf(100));
                activity.loadingText.setText(activity.getResources().getString(R.string.loading_ment_eye_depth4));
            }else{

                activity.progressBar.setProgress(activity.loadingProgress);
                ProgressFormatter.setPercentText(activity.loadingProgress,100,activity.percentText);
                activity.loadingText.setText(activity.getResources().getString(R.string.loading_ment_eye_depth4));

            }

        });
    }
}
