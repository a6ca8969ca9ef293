/*
 * On click, switches the skin guide tab bar to its first tab and moves the pager to page 0.
 */
package app.check;

import android.graphics.Color;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.cyvizo.pet.activity.check.SkinGuideActivity;

/**
 * 첫 번째 탭 클릭 시 탭 표시를 바꾸고 첫 페이지로 이동한다.
 */
public final class SkinGuideTabOneListener implements View.OnClickListener {

    public final SkinGuideActivity activity;
    public final ViewPager2 pager;

    public SkinGuideTabOneListener(SkinGuideActivity activity, ViewPager2 pager) {
        this.activity = activity;
        this.pager = pager;
    }

    @Override
    public void onClick(View v) {
        // The colors and indicator visibility mirror SkinGuideTabTwoListener. As long as only
        // these two listeners change the tab views, one tab at a time looks selected, so change
        // both listeners together.
        activity.firstTabText.setTextColor(Color.parseColor("#191919"));
        activity.secondTabText.setTextColor(Color.parseColor("#b4b4b4"));
        activity.firstTabIndicator.setVisibility(View.VISIBLE);
        activity.secondTabIndicator.setVisibility(View.GONE);
        // ViewPager2's one-argument setCurrentItem scrolls smoothly to the page.
        pager.setCurrentItem(0);
    }
}
