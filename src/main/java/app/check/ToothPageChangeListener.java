/*
 * Reacts to page selection in the tooth camera's pager by fading in the selected page's two
 * loading images for a few seconds and marking its indicator. It relies on the activity's
 * firstLoadingImages and secondLoadingImages arrays already holding views for the selected
 * position.
 */
package app.check;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.viewpager.widget.ViewPager;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.ToothCameraActivity;

public final class ToothPageChangeListener implements ViewPager.OnPageChangeListener {
    public final ToothCameraActivity activity;

    public void onPageScrolled(int position, float offset, int positionOffsetPixels) {
    }

    public void onPageSelected(int position) {
        // After 500 ms, one alpha2 animation starts on both images and shows them; at 3200 ms they
        // are hidden and the animation is cleared. Each runnable captures its own position and
        // does nothing once the activity is finishing.
        this.activity.handler.postDelayed(() -> {
            if (this.activity.isFinishing()) {
                return;
            }

            Animation anim = AnimationUtils.loadAnimation(this.activity.getApplicationContext(), R.anim.alpha2);
            this.activity.firstLoadingImages[position].startAnimation(anim);
            this.activity.firstLoadingImages[position].setVisibility(View.VISIBLE);
            this.activity.secondLoadingImages[position].startAnimation(anim);
            this.activity.secondLoadingImages[position].setVisibility(View.VISIBLE);
        }, 500);

        this.activity.handler.postDelayed(() -> {
            if (this.activity.isFinishing()) {
                return;
            }

            this.activity.firstLoadingImages[position].setVisibility(View.GONE);
            this.activity.firstLoadingImages[position].clearAnimation();
            this.activity.secondLoadingImages[position].setVisibility(View.GONE);
            this.activity.secondLoadingImages[position].clearAnimation();
        }, 3200);

        // Walks all indicators: the selected dot is shown only at position, and the unselected dot
        // everywhere else. For example, position 0 of 2 shows selected[0] and unselected[1].
        // unselectedIndicators bounds the loop, so selectedIndicators must be at least as long.
        if (this.activity.unselectedIndicators.length > 0) {
            for (int i = 0; i <= this.activity.unselectedIndicators.length - 1; ++i) {
                if (i == position) {
                    this.activity.selectedIndicators[i].setVisibility(View.VISIBLE);
                    this.activity.unselectedIndicators[i].setVisibility(View.GONE);
                    continue;
                }
                this.activity.selectedIndicators[i].setVisibility(View.GONE);
                this.activity.unselectedIndicators[i].setVisibility(View.VISIBLE);
            }
        }

    }

    public void onPageScrollStateChanged(int state) {
    }

    public ToothPageChangeListener(ToothCameraActivity activity) {
        this.activity = activity;
    }


}
