/*
 * Full-screen pager over the right-eye and left-eye photos chosen by the caller, where the user
 * can swipe between them, delete the current one and return the updated selection. The
 * "ImageCheck" boolean array arrives in the intent, becomes a list of file names in app storage,
 * and is rebuilt from that list before it is sent back as the result. currentPage, imageCount and
 * imageNames are shared by the click handlers, the page listener and setupPager, which rebuilds
 * the adapter whenever the list changes. Close, back and delete act after a handler delay, not at
 * once.
 */
package app.check;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.camera.CameraPermissionActivity;
import com.cyvizo.pet.R;
import com.squareup.picasso.Picasso;
import widget.SkinImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * Detailed image view
 */
public final class PinchPreviewActivity extends CameraPermissionActivity {

    public RelativeLayout closeButton;
    public TextView deleteButton;
    public TextView countText;
    public ViewPager viewPager;

    public ArrayList<String> imageNames;

    public int imageCount = 0;
    public int currentPage = 0;
    public boolean[] checkedImages;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored boolean, false by default, picks between the two layouts; when it is unset the
        // _s layout is used.
        if(PreferenceReader.getBooleanPref(this.activityRef, "CyvizoHos", MODE_PRIVATE, "DeviceWidth", false)) {
            setContentView(R.layout.activity_pinch);
        }
        else {
            setContentView(R.layout.activity_pinch_s);
        }

        // Below API 23 the window draws its own black status bar background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(android.R.color.black));
        }

        closeButton = findViewById(R.id.close);
        deleteButton = findViewById(R.id.delete);
        countText = findViewById(R.id.count_text);
        checkedImages = getIntent().getBooleanArrayExtra("ImageCheck");
        imageNames = new ArrayList<>();
        imageCount = 0;

        // Counts the checked slots and maps slot 0 to eyer.png and slot 1 to eyel.png, so {true,
        // true} gives [eyer.png, eyel.png] and {false, true} gives just [eyel.png].
        for(int i=0; i<checkedImages.length; i++) {
            if(checkedImages[i]) {
                imageCount ++;
            }

            // array structure : 0=Right eye, 1=Left eye
            if(i == 0 && checkedImages[i]) {
                imageNames.add("eyer.png");
            }
            else if(i == 1 && checkedImages[i]) {
                imageNames.add("eyel.png");
            }
        }

        int position = getIntent().getIntExtra("position", 0);

        // The requested position is used only when both photos are shown; with one photo the list
        // has a single entry, so the pager must start at 0.
        if(imageCount == 2) {
            currentPage = position;
        }
        else {
            currentPage = 0;
        }

        viewPager = findViewById(R.id.pager);
        setupPager();

        closeButton.setOnClickListener(v -> {

            // Disabling the button stops repeated taps from queueing more delayed finishes.
            closeButton.setEnabled(false);
            handler.postDelayed(() -> {
                // The result flags are rebuilt from the names still in the list, so a deleted
                // photo comes back as false.
                checkedImages[0] = false;
                checkedImages[1] = false;

                for(int i = 0; i< imageNames.size(); i++) {
                    if(imageNames.get(i).equals("eyer.png")) {
                        checkedImages[0] = true;
                    }
                    else if(imageNames.get(i).equals("eyel.png")) {
                        checkedImages[1] = true;
                    }
                }

                Intent resultIntent = new Intent();
                resultIntent.putExtra("ImageCheck", checkedImages);
                setResult(Activity.RESULT_OK, resultIntent);

                finish();
            }, 1000);
        });

        deleteButton.setOnClickListener(v -> handler.postDelayed(() -> {
            // A second quick tap on the last photo finds the list already emptied.
            if(imageNames.isEmpty()) {
                return;
            }
            if(currentPage<0) {
                currentPage = 0;
            }

            // Removes the photo being shown. For example, with two photos on page 1, that page is
            // removed and currentPage drops to 0; on page 0 it drops to -1 and is clamped back to
            // 0.
            imageNames.remove(currentPage);

            // When no photos are left, both flags are cleared and the activity returns at once
            // with an empty selection.
            if(imageNames.size() == 0) {
                checkedImages[0] = false;
                checkedImages[1] = false;

                Intent resultIntent = new Intent();
                resultIntent.putExtra("ImageCheck", checkedImages);
                setResult(Activity.RESULT_OK, resultIntent);

                finish();
            }
            else {
                // imageCount feeds the adapter's getCount, so it must match the list before the
                // pager is rebuilt.
                imageCount = imageNames.size();
                currentPage--;
                if(currentPage < 0) {
                    currentPage = 0;
                }

                setupPager();
            }
        }, 100));

        // remove image count for single image
        if(imageNames.size() == 1) {
            countText.setVisibility(View.GONE);
        }
        else {
            countText.setVisibility(View.VISIBLE);

            String text = (currentPage + 1) + "/" + imageNames.size();
            countText.setText(text);
        }
    }

    /**
     * Attaches a page listener that keeps currentPage and the "n/total" label in step with swipes,
     * then installs a new adapter over imageNames and moves to currentPage.
     */
    public final void setupPager() {
        ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                currentPage = position;

                String text = (currentPage + 1) + "/" + imageNames.size();
                countText.setText(text);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

        PagerAdapter pagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                // The page count comes from imageCount, not from the list size, so the two must be
                // kept equal.
                return imageCount;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                SkinImageView imageView = new SkinImageView(PinchPreviewActivity.this);
                File file = new File(getFilesDir(), imageNames.get(position));

                // Invalidating removes Picasso's cached copy, so a file rewritten under the same
                // name is loaded again.
                Picasso.get().invalidate(file);
                Picasso.get().load(file).fit().centerCrop().into(imageView);
                container.addView(imageView);

                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                SkinImageView imageView = (SkinImageView)object;
                imageView.release();

                container.removeView(imageView);
            }

            @Override
            public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            }
        };

        viewPager.setAdapter(pagerAdapter);
        // Moves the newly installed adapter to the page that was kept.
        viewPager.setCurrentItem(currentPage);

        // remove image count for single image
        if(imageNames.size() == 1) {
            countText.setVisibility(View.GONE);
        }
        else {
            countText.setVisibility(View.VISIBLE);

            String text = (currentPage + 1) + "/" + imageNames.size();
            countText.setText(text);
        }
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
        // Back works like the close button: after one second the flags are rebuilt from the
        // remaining names and returned. super is not called, so the activity closes only through
        // this delayed finish.
        handler.postDelayed(() -> {
            checkedImages[0] = false;
            checkedImages[1] = false;

            for(int i = 0; i< imageNames.size(); i++) {
                if(imageNames.get(i).equals("eyer.png")) {
                    checkedImages[0] = true;
                }
                else if(imageNames.get(i).equals("eyel.png")) {
                    checkedImages[1] = true;
                }
            }

            Intent resultIntent = new Intent();
            resultIntent.putExtra("ImageCheck", checkedImages);
            setResult(Activity.RESULT_OK, resultIntent);

            finish();
        }, 1000);
    }
}
