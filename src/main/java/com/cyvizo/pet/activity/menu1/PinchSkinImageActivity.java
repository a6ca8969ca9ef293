/*
 * Pages through the images named in the imageList extra, opening at now_position, with a one-based
 * counter and a label made of a string resource followed by the detailTime extra. Each page loads
 * its image with Picasso while skipping both caches, and destroyItem calls release on the page
 * view before removing it. Close returns RESULT_CANCELED at once and back does the same after a
 * one-second delay, both with an empty intent.
 */
package com.cyvizo.pet.activity.menu1;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvizo.pet.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import base.BaseActivity;
import widget.SkinImageView;

import java.util.ArrayList;

public class PinchSkinImageActivity extends BaseActivity {


    public RelativeLayout closeBtn;

    /**
     * Strings handed straight to Picasso.load, one per page.
     */
    public ArrayList<String> imgs;

    public int imgCount = 0;

    /**
     * Page in view: starts from the intent and follows page changes to drive the counter.
     */
    public int now_position = 0;

    public TextView countText;

    public String detailTime;

    public Handler handler = new Handler();


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isLargeScreen()) {
            setContentView(R.layout.activity_pinch_detail);
        } else {
            setContentView(R.layout.activity_pinch_detail_s);
        }

        // The caller must pass imageList; now_position defaults to 0.
        imgs = getIntent().getStringArrayListExtra("imageList");
        now_position = getIntent().getIntExtra("now_position", 0);
        detailTime = getIntent().getStringExtra("detailTime");

        closeBtn = findViewById(R.id.close);

        imgCount = imgs.size();
        countText = findViewById(R.id.count_text);
        // One-based: position 0 of 4 reads 1/4.
        countText.setText((now_position+1) + "/" + imgs.size());

        TextView timeText = findViewById(R.id.detail_time);
        // The label is the analyze_44 string, a space, then the detailTime extra.
        timeText.setText(getResources().getString(R.string.analyze_44)+" "+detailTime);


        ViewPager pager = findViewById(R.id.pager);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                now_position = i;
                countText.setText((now_position+1) + "/" + imgCount);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imgCount;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                return view == o;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                SkinImageView photoView = new SkinImageView(PinchSkinImageActivity.this);

                // Each page loads the image at its own position.
                if (position == 0) {
                    // MemoryPolicy.NO_CACHE skips Picasso's memory lookup and
                    // NetworkPolicy.NO_CACHE skips the disk cache, so each page load reads the
                    // image again from its source; every branch loads the same way for its own
                    // position.
                    Picasso.get().load(imgs.get(0)).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(photoView);
                } else if(position==1){
                    Picasso.get().load(imgs.get(1)).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(photoView);
                }else if(position==2){
                    Picasso.get().load(imgs.get(2)).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(photoView);
                }else if(position==3){
                    Picasso.get().load(imgs.get(3)).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(photoView);
                }else{
                    Picasso.get().load(imgs.get(position)).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).into(photoView);
                }

                container.addView(photoView);
                return photoView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                SkinImageView photoView = (SkinImageView) object;
                photoView.release();
                container.removeView(photoView);
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
            }
        });

        pager.setCurrentItem(now_position);


        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button keeps a second tap from running finish again.
                closeBtn.setEnabled(false);
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });


    }


    @Override
    public final void onResume() {
        super.onResume();
    }


    @Override
    public final void onPause() {
        super.onPause();

    }


    @Override
    public final void onBackPressed() {
        // Back does not call super, so the screen stays for one second until the delayed close
        // sets RESULT_CANCELED and finishes; each press posts its own delayed close.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        }, 1000);
    }

}
