/*
 * Handles a tap on the first guide tab by darkening its text, greying the second tab, showing only
 * the first underline and moving the pager to page 0.
 */
package app.check;

import android.graphics.Color;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.cyvizo.pet.activity.check.EyeGuideActivity;

public final class EyeGuideFirstTabListener implements View.OnClickListener {
    public final EyeGuideActivity activity;
    public final ViewPager2 pager;
    public EyeGuideFirstTabListener(EyeGuideActivity activity, ViewPager2 pager){
        this.activity = activity;
        this.pager = pager;
    }
    @Override
    public void onClick(View v) {
        // The page callback uses the same two colours, #191919 for the active tab and #b4b4b4 for
        // the other, so tapping and swiping give one look.
        activity.firstTabText.setTextColor(Color.parseColor("#191919"));
        activity.secondTabText.setTextColor(Color.parseColor("#b4b4b4"));
        activity.firstTabUnderline.setVisibility(View.VISIBLE);
        activity.secondTabUnderline.setVisibility(View.GONE);
        pager.setCurrentItem(0);
    }
}
