/*
 * Keeps the two guide tabs in step with the pager. Whenever a page is selected, including by
 * swiping, the matching tab gets dark text and a visible underline and the other is dimmed with
 * its underline removed. Page 0 maps to the first tab and any other position to the second. The
 * scroll callbacks only pass through to the base class.
 */
package app.check;

import android.graphics.Color;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.cyvizo.pet.activity.check.EyeGuideActivity;

public final class EyeGuidePageListener extends ViewPager2.OnPageChangeCallback {

    public final EyeGuideActivity activity;

    public EyeGuidePageListener(EyeGuideActivity activity){
        this.activity= activity;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        if (position == 0){
            activity.firstTabText.setTextColor(Color.parseColor("#191919"));
            activity.secondTabText.setTextColor(Color.parseColor("#b4b4b4"));
            activity.firstTabUnderline.setVisibility(View.VISIBLE);
            activity.secondTabUnderline.setVisibility(View.GONE);
        }else{
            activity.firstTabText.setTextColor(Color.parseColor("#b4b4b4"));
            activity.secondTabText.setTextColor(Color.parseColor("#191919"));
            activity.firstTabUnderline.setVisibility(View.GONE);
            activity.secondTabUnderline.setVisibility(View.VISIBLE);
        }
        //viewPager 전환 ->탭 색상과 밑줄 변경
    }

    /**
     * No tab styling changes while a drag is in progress; the tabs switch only once a page is
     * selected.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);

    }
}
