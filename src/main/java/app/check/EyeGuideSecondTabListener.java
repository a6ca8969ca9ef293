/*
 * Handles a tap on the second guide tab by darkening its text, greying the first tab, showing only
 * the second underline and moving the pager to page 1.
 */
package app.check;

import android.graphics.Color;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.cyvizo.pet.activity.check.EyeGuideActivity;

public final class EyeGuideSecondTabListener implements View.OnClickListener {

    public final EyeGuideActivity activity;
    public final ViewPager2 pager;
    public EyeGuideSecondTabListener(EyeGuideActivity activity, ViewPager2 pager){
        this.activity = activity;
        this.pager = pager;
    }
    @Override
    public void onClick(View v) {
        activity.firstTabText.setTextColor(Color.parseColor("#b4b4b4"));
        activity.secondTabText.setTextColor(Color.parseColor("#191919"));
        activity.firstTabUnderline.setVisibility(View.GONE);
        activity.secondTabUnderline.setVisibility(View.VISIBLE);
        // Page index 1 matches the page callback, which styles the second tab for any position
        // other than 0.
        pager.setCurrentItem(1);
    }
}
