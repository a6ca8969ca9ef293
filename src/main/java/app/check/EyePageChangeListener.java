/*
 * Reacts to page selection in the eye error pager by briefly fading in that page's two loading
 * images and updating the page indicators. It reads the loading-image arrays that
 * EyeDiagnosisPagerAdapter fills by position, so a page must have been instantiated before it is
 * selected.
 */
package app.check;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.viewpager.widget.ViewPager;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.EyeCameraActivityBackup;

public final class EyePageChangeListener implements ViewPager.OnPageChangeListener {
    public final EyeCameraActivityBackup activity;

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageSelected(int position) {
        // Shows the selected page's loading images with alpha2 after 500 ms and hides them at 3200
        // ms. Each runnable keeps its own position, so quick swipes can leave earlier pages'
        // callbacks pending; both runnables return early once the activity is finishing.
        this.activity.handler.postDelayed(() -> {
            if (this.activity.isFinishing()) {
                return;
            }

            Animation anim = AnimationUtils.loadAnimation(this.activity.getApplicationContext(), R.anim.alpha2);
            this.activity.firstRowLoadingImages[position].startAnimation(anim);
            this.activity.firstRowLoadingImages[position].setVisibility(View.VISIBLE);
            this.activity.secondRowLoadingImages[position].startAnimation(anim);
            this.activity.secondRowLoadingImages[position].setVisibility(View.VISIBLE);
        }, 500);

        this.activity.handler.postDelayed(() -> {
            if (this.activity.isFinishing()) {
                return;
            }

            this.activity.firstRowLoadingImages[position].setVisibility(View.GONE);
            this.activity.firstRowLoadingImages[position].clearAnimation();
            this.activity.secondRowLoadingImages[position].setVisibility(View.GONE);
            this.activity.secondRowLoadingImages[position].clearAnimation();
        }, 3200);

        // Only the selected position shows its selected dot, and every other position shows its
        // unselected dot. For example, with 3 pages and position 1, selected[1], unselected[0] and
        // unselected[2] are visible. unselectedIndicators bounds the loop, so selectedIndicators
        // must be at least as long.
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

    public EyePageChangeListener(EyeCameraActivityBackup activity) {
        this.activity = activity;
    }

}
