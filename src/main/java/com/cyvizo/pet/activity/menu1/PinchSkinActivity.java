/*
 * Pages through the skin photos of up to four body spots and lets the user delete any of them. The
 * incoming isfile array marks which spots have a photo, in the order ear, belly, foot, etc, and
 * each true entry adds its file name to imgNames; the pager shows the files of those names from
 * the external skin directory. Deleting removes the current name and rebuilds the pager, and
 * leaving by close or back rebuilds the flags from the names left and returns them. The result is
 * RESULT_CANCELED when nothing was deleted and RESULT_OK otherwise, or RESULT_OK with all flags
 * false as soon as the last photo goes.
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
import com.squareup.picasso.Picasso;

import base.BaseActivity;
import widget.SkinImageView;

import java.io.File;
import java.util.ArrayList;

public class PinchSkinActivity extends BaseActivity {


    public ViewPager pager;

    public RelativeLayout closeBtn;

    public TextView deleteBtn;

    public TextView countText;

    public ArrayList<String> imgNames = new ArrayList<>();

    /**
     * Four flags in the order ear, belly, foot, etc; the array from the intent is rewritten in
     * place and sent back as the result.
     */
    public boolean[] takenSpots;

    public Handler handler = new Handler();

    public int pageCount = 0;

    /**
     * Photo count on entry, kept fixed; comparing it with the count at exit tells whether anything
     * was deleted.
     */
    public int totalCount = 0;

    /**
     * Index of the page in view, set by the page listener and used by delete; it starts at the
     * position extra.
     */
    public int position = 0;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isLargeScreen()) {
            setContentView(R.layout.activity_skinpinch);
        } else {
            setContentView(R.layout.activity_skinpinch_s);
        }

        closeBtn    = findViewById(R.id.close);
        deleteBtn   = findViewById(R.id.delete);
        countText   = findViewById(R.id.count_text);

        // The caller must pass an isfile array of at least four entries.
        takenSpots  = getIntent().getBooleanArrayExtra("isfile");
        position    = getIntent().getIntExtra("position", 0);


        imgNames = new ArrayList<>();
        // Names are added in spot order, so page order always follows ear, belly, foot, etc, for
        // whichever of them are present.
        if (takenSpots[0]) {
            imgNames.add("ear.png");
        }

        if (takenSpots[1]) {
            imgNames.add("belly.png");
        }

        if (takenSpots[2]) {
            imgNames.add("foot.png");
        }

        if (takenSpots[3]) {
            imgNames.add("etc.png");
        }


        // pageCount drives the adapter and shrinks with each delete; totalCount keeps the starting
        // number.
        pageCount = imgNames.size();
        totalCount = imgNames.size();

        setupPager();


        // Flags are rebuilt from the names left. Entering with ear and foot and deleting foot
        // leaves only ear true, so cnt is 1 against totalCount 2 and RESULT_OK tells the caller a
        // photo went; with no delete the result is RESULT_CANCELED.
        closeBtn.setOnClickListener(view -> {
            takenSpots[0] = false;
            takenSpots[1] = false;
            takenSpots[2] = false;
            takenSpots[3] = false;

            int cnt = 0;
            for (int i = 0; i < imgNames.size(); i++) {
                switch (imgNames.get(i)) {
                    case "ear.png":
                        takenSpots[0] = true;
                        cnt++;
                        break;

                    case "belly.png":
                        takenSpots[1] = true;
                        cnt++;
                        break;

                    case "foot.png":
                        takenSpots[2] = true;
                        cnt++;
                        break;

                    case "etc.png":
                        takenSpots[3] = true;
                        cnt++;
                        break;
                }
            }

            Intent intent = new Intent();
            intent.putExtra("isfile", takenSpots);
            if (totalCount == cnt ) {
                setResult(RESULT_CANCELED, intent);
            } else {
                setResult(RESULT_OK, intent);
            }
            finish();
        });


        /*
        * 사진삭제 처리
        */
        deleteBtn.setOnClickListener(view -> {
            // The removal runs 10 ms after the tap, on this activity's handler.
            handler.postDelayed(() -> {
                // A second quick tap on the last photo finds the list already emptied.
                if (imgNames.isEmpty()) return;
                if (position < 0) position = 0;
                /*
                 * 사진삭제 처리 ( 리스트 삭제 )
                 */
                imgNames.remove(position);

                /*
                 * 삭제 후 처리
                 */
                if (imgNames.size() == 0) {
                    // With no photo left every flag is false and the result is RESULT_OK, ending
                    // the screen.
                    takenSpots[0] = false;
                    takenSpots[1] = false;
                    takenSpots[2] = false;
                    takenSpots[3] = false;

                    Intent intent = new Intent();
                    intent.putExtra("isfile", takenSpots);
                    setResult(RESULT_OK, intent);
                    finish();

                } else {

                    pageCount = imgNames.size();

                    // After a delete the pager shows the previous page: removing index 2 of 3
                    // shows index 1, the new last, while removing index 0 gives -1, which becomes
                    // 0, the new first.
                    position--;
                    if (position < 0) {
                        setupPager();
                        position = 0;
                    } else {
                        setupPager();
                    }
                }
            }, 10);
        });
    }


    /**
     * Sets a fresh adapter whose count is pageCount, so pages are rebuilt from imgNames after a
     * delete, then moves to position and updates the counter.
     */
    public final void setupPager() {
        pager = findViewById(R.id.pager);


        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                position = i;
                // A single photo hides the counter; otherwise the counter is one-based, so page 0
                // of 3 reads 1/3.
                if (imgNames.size() == 1) {
                    countText.setVisibility(View.GONE);
                } else {
                    countText.setVisibility(View.VISIBLE);
                    countText.setText((position + 1) + "/" + imgNames.size());
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageCount;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                return view == o;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                SkinImageView photoView = new SkinImageView(PinchSkinActivity.this);
                // Images are loaded from this package's external files/skin directory, where the
                // camera screen writes them, using names from imgNames.
                File file = new File(getExternalFilesDir("skin"), imgNames.get(position));

                // Invalidating drops Picasso's cached copy of the file, so a photo rewritten under
                // the same name is read afresh.
                Picasso.get().invalidate(file);
                // fit scales the image to the view's measured size and centerCrop fills the view,
                // cropping what overflows.
                Picasso.get().load(file).fit().centerCrop().into(photoView);

                container.addView(photoView);
                return photoView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                SkinImageView photoView = (SkinImageView) object;
                photoView.release();
                container.removeView(photoView);
            }

            @Override
            public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {}
        });

        if (position < 0) {
            position = 0;
        }

        pager.setCurrentItem(position);
        if (imgNames.size() == 1) {
            countText.setVisibility(View.GONE);
        } else {
            countText.setVisibility(View.VISIBLE);
            countText.setText((position + 1) + "/" + imgNames.size());
        }
    }

    @Override
    public final void onBackPressed() {
        // Same rebuild and result rule as the close button.
        takenSpots[0] = false;
        takenSpots[1] = false;
        takenSpots[2] = false;
        takenSpots[3] = false;

        int cnt = 0;
        for (int i = 0; i < imgNames.size(); i++) {
            switch (imgNames.get(i)) {
                case "ear.png":
                    takenSpots[0] = true;
                    cnt++;
                    break;

                case "belly.png":
                    takenSpots[1] = true;
                    cnt++;
                    break;

                case "foot.png":
                    takenSpots[2] = true;
                    cnt++;
                    break;

                case "etc.png":
                    takenSpots[3] = true;
                    cnt++;
                    break;
            }
        }

        Intent intent = new Intent();
        intent.putExtra("isfile", takenSpots);
        if (totalCount == cnt ) {
            setResult(RESULT_CANCELED, intent);
        } else {
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();

    }

}
