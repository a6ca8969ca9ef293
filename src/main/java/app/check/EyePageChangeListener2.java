/*
 * Handles page selection in the eye-check error pager of EyeCameraActivity. After 500 ms the
 * selected page's front and side loading images show with the alpha2 animation, and at 3200 ms
 * they are hidden again. The dot indicators are switched so that only the selected page's dot
 * shows. The loading-image arrays are filled by EyePagerAdapter.instantiateItem, so a page must be
 * built before its selection callbacks run.
 */
package app.check;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.viewpager.widget.ViewPager;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.EyeCameraActivity;

public final class EyePageChangeListener2 implements ViewPager.OnPageChangeListener {
    public final EyeCameraActivity activity;

    public EyePageChangeListener2(EyeCameraActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Both images share one Animation instance. The isFinishing check leaves the views alone
        // once the activity is closing.
        activity.handler.postDelayed(() -> {
            if (!activity.isFinishing()) {
                Animation anim1 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.alpha2);
                activity.frontLoadingImages[position].startAnimation(anim1);
                activity.frontLoadingImages[position].setVisibility(View.VISIBLE);
                activity.sideLoadingImages[position].startAnimation(anim1);
                activity.sideLoadingImages[position].setVisibility(View.VISIBLE);
            }
        }, 500);

        // The hide step runs 2700 ms after the show step. Neither post is removed, so fast swiping
        // queues one show-and-hide pair per selection, each acting on its own position.
        activity.handler.postDelayed(() -> {
            if (!activity.isFinishing()) {
                activity.frontLoadingImages[position].setVisibility(View.GONE);
                activity.frontLoadingImages[position].clearAnimation();
                activity.sideLoadingImages[position].setVisibility(View.GONE);
                activity.sideLoadingImages[position].clearAnimation();
            }
        }, 3200);


        if (activity.unselectedIndicators.length > 0) {
            // selectedIndicators must be at least as long as unselectedIndicators.
            for (int i = 0; i < activity.unselectedIndicators.length; i++) {
                if (i == position) {
                    activity.selectedIndicators[i].setVisibility(View.VISIBLE);
                    activity.unselectedIndicators[i].setVisibility(View.GONE);
                } else {
                    activity.selectedIndicators[i].setVisibility(View.GONE);
                    activity.unselectedIndicators[i].setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
