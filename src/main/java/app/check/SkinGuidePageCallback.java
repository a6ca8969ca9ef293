/*
 * Keeps the two tab headers of SkinGuideActivity in step with its ViewPager2. On each selection
 * the active tab's label turns dark and its indicator shows, while the other tab's label turns
 * grey and its indicator hides. The scroll callbacks only pass through to the base class.
 */
package app.check;

import android.graphics.Color;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.cyvizo.pet.activity.check.SkinGuideActivity;

public final class SkinGuidePageCallback extends ViewPager2.OnPageChangeCallback {
    public final SkinGuideActivity activity;

    public SkinGuidePageCallback(SkinGuideActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Only page 0 maps to the first tab. Every other position, not just 1, marks the second
        // tab.
        if (position == 0) {
            activity.firstTabText.setTextColor(Color.parseColor("#191919")); // 검정
            activity.secondTabText.setTextColor(Color.parseColor("#b4b4b4"));
            activity.firstTabIndicator.setVisibility(View.VISIBLE);  //보이기
            activity.secondTabIndicator.setVisibility(View.GONE); //숨김
        } else {
            activity.firstTabText.setTextColor(Color.parseColor("#b4b4b4"));
            activity.secondTabText.setTextColor(Color.parseColor("#191919")); //검정
            activity.firstTabIndicator.setVisibility(View.GONE); //숨김
            activity.secondTabIndicator.setVisibility(View.VISIBLE);  //보이기
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);
    }
}
