/*
 * On click, switches the skin guide tab bar to its second tab and moves the pager to page 1.
 */
package app.check;

import android.graphics.Color;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.cyvizo.pet.activity.check.SkinGuideActivity;

/**
 * 두 번째 탭 클릭 시 탭 표시를 바꾸고 두 번째 페이지로 이동한다.
 */
public final class SkinGuideTabTwoListener implements View.OnClickListener {

    public final SkinGuideActivity activity;
    public final ViewPager2 pager;

    public SkinGuideTabTwoListener(SkinGuideActivity activity, ViewPager2 pager) {
        this.activity = activity;
        this.pager = pager;
    }

    @Override
    public void onClick(View v) {
        // The colors and indicator visibility mirror SkinGuideTabOneListener. As long as only
        // these two listeners change the tab views, one tab at a time looks selected, so change
        // both listeners together.
        activity.firstTabText.setTextColor(Color.parseColor("#b4b4b4"));
        activity.secondTabText.setTextColor(Color.parseColor("#191919"));
        activity.firstTabIndicator.setVisibility(View.GONE);
        activity.secondTabIndicator.setVisibility(View.VISIBLE);
        // ViewPager2's one-argument setCurrentItem scrolls smoothly to the page.
        pager.setCurrentItem(1);
    }
}
