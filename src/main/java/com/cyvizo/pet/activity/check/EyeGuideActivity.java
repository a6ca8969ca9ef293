/*
 * Shows the two-page eye shooting guide in a ViewPager2 with two tabs above it. The pet type from
 * the intent and whether the device language is Korean are passed to each page's fragment. Page
 * changes and tab clicks go to separate listener objects that get this activity, and the tab texts
 * and underlines are public fields, so those listeners can reach them.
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

import app.check.EyeGuideFirstTabListener;
import app.check.EyeGuideOneFragment;
import app.check.EyeGuidePageListener;
import app.check.EyeGuideSecondTabListener;
import app.check.EyeGuideTwoFragment;

/**
 * The eye shooting guide: two tabs over two example pages, for the pet type of the camera
 * screen ("petType") and in Korean or English pictures by the device language.
 */
public class EyeGuideActivity extends AppCompatActivity {
    public TextView firstTabText, secondTabText;
    public View firstTabUnderline, secondTabUnderline;
    public ViewPager2 guidePager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eye_guide);
        firstTabText = findViewById(R.id.guide_tab1_text);
        secondTabText = findViewById(R.id.guide_tab2_text);
        firstTabUnderline = findViewById(R.id.guide_tab1_line);
        secondTabUnderline = findViewById(R.id.guide_tab2_line);
        guidePager = findViewById(R.id.guide_pager);

        final String petType = getIntent().getStringExtra("petType");
        // Only a language code of exactly "ko" selects the Korean pictures; every other language
        // gets false.
        final boolean isLocalized = Locale.getDefault().getLanguage().equals("ko");
        guidePager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Position 0 gets the first page; any other position, which can only be 1 with a
                // count of 2, gets the second.
                return position == 0 ? new EyeGuideOneFragment(petType, isLocalized)
                        : new EyeGuideTwoFragment(petType, isLocalized);
            }

            @Override
            public int getItemCount() {
                // Matches the two tabs; a larger count would repeat the second page for every
                // position past 0.
                return 2;
            }
        });
        // Registered after setAdapter, so the callback hears page changes in the adapter that was
        // just set.
        guidePager.registerOnPageChangeCallback(new EyeGuidePageListener(this));
        firstTabText.setOnClickListener(new EyeGuideFirstTabListener(this, guidePager));
        secondTabText.setOnClickListener(new EyeGuideSecondTabListener(this, guidePager));
    }
}
