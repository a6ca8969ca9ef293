/*
 * Sets up a two-page guide pager whose pages are fragments made on demand by an inline adapter,
 * then hands page changes and taps on the two tab labels to separate callback and listener
 * objects. Each of those objects receives this activity, and the tab listeners also receive the
 * pager. setContentView must run before the lookups, because findViewById searches the inflated
 * layout.
 */
package com.cyvizo.pet.activity.check;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.cyvizo.pet.R;

import java.util.Locale;

import app.check.SkinGuideOneFragment;
import app.check.SkinGuidePageCallback;
import app.check.SkinGuideTabOneListener;
import app.check.SkinGuideTabTwoListener;
import app.check.SkinGuideTwoFragment;

/**
 * The skin shooting guide: two tabs over two example pages, with Korean or English pictures by
 * the device language.
 */
public class SkinGuideActivity extends AppCompatActivity {
    /**
     * Left public; the callback and tab listeners built in onCreate are handed this activity.
     */
    public TextView firstTabText, secondTabText;
    public View firstTabIndicator, secondTabIndicator;
    public ViewPager2 guidePager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_guide);
        firstTabText = findViewById(R.id.guide_tab1_text);
        secondTabText = findViewById(R.id.guide_tab2_text);
        firstTabIndicator = findViewById(R.id.guide_tab1_line);
        secondTabIndicator = findViewById(R.id.guide_tab2_line);
        guidePager = findViewById(R.id.guide_pager);

        // Only the language code is compared, so Korean in any region gives true; the value is
        // read once per onCreate and captured by the adapter.
        final boolean isLocalized = Locale.getDefault().getLanguage().equals("ko");
        guidePager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Any position other than 0 gives the second page; with two items that means
                // position 1 only.
                return position == 0 ? new SkinGuideOneFragment(isLocalized) : new SkinGuideTwoFragment();
            }

            @Override
            public int getItemCount() {
                // Must stay in step with createFragment, which builds only two kinds of page.
                return 2;
            }
        });
        // The pager already has its adapter when the callback and both tab listeners are attached.
        guidePager.registerOnPageChangeCallback(new SkinGuidePageCallback(this));
        firstTabText.setOnClickListener(new SkinGuideTabOneListener(this, guidePager));
        secondTabText.setOnClickListener(new SkinGuideTabTwoListener(this, guidePager));
    }
}
