/*
 * Handles page selection in the skin-check error pager of SkinCameraActivity. After 500 ms the
 * selected page's front and side loading images show with the alpha2 animation, and at 3200 ms
 * they are hidden again. The dot indicators are switched so that only the selected one shows. The
 * image arrays are filled by SkinPagerAdapter.instantiateItem, so a page must exist before it is
 * selected.
 */
package app.check;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.viewpager.widget.ViewPager;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.SkinCameraActivity;

public final class SkinPageChangeListener implements ViewPager.OnPageChangeListener {
    public final SkinCameraActivity activity;

    public SkinPageChangeListener(SkinCameraActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        activity.handler.postDelayed(() -> {

            if (!activity.isFinishing()) {

                // One Animation object is shared by both images. The isFinishing check skips the
                // view work once the activity is closing.
                Animation anim1 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.alpha2);

                activity.frontLoadingImages[position].startAnimation(anim1);
                activity.frontLoadingImages[position].setVisibility(View.VISIBLE);
                activity.sideLoadingImages[position].startAnimation(anim1);
                activity.sideLoadingImages[position].setVisibility(View.VISIBLE);

            }
        }, 500);

        // These posts are never removed, so each selection queues its own show and hide pair, even
        // when pages change faster than every 3.2 s.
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
