/*
 * Builds the pages of a ViewPager in ToothCameraActivity from the activity's guideRows, one page
 * per position up to count. Each page shows a title and two text/image pairs and hands its two
 * loading-image views to the activity's arrays. The first page also schedules showing and hiding
 * those images through the activity's handler. Pages are added to and removed from the container
 * directly, and each page view is its own key object.
 */
package app.check;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.viewpager.widget.PagerAdapter;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.ToothCameraActivity;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

/**
 * 진단 오류 안내 팝업의 페이저 어댑터.
 * 첫 페이지에서는 로딩 이미지를 잠시 보여 준 뒤 숨긴다.
 */
public final class ResultPagerAdapter extends PagerAdapter {

    /**
     * The activity supplies guideRows, both loading-image arrays, the handler and the text helpers
     * used to fill pages.
     */
    public final ToothCameraActivity activity;
    /**
     * Page count reported to the pager. guideRows and both loading-image arrays must hold at least
     * this many entries, or instantiateItem fails with an index error.
     */
    public final int count;
    public final LayoutInflater inflater;

    public ResultPagerAdapter(ToothCameraActivity activity, int count, LayoutInflater inflater) {
        this.activity = activity;
        this.count = count;
        this.inflater = inflater;
    }

    @Override
    public boolean isViewFromObject(@NotNull View view, @NotNull Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return count;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @SuppressLint("InflateParams")
    @NotNull
    @Override
    public Object instantiateItem(@NotNull ViewGroup viewGroup, int position) {
        View view;
        // Uses the full layout when isDeviceWidth() is true and the _s variant otherwise.
        if (activity.isDeviceWidth()) {
            // Inflated with no parent because the view is added to the container by hand below.
            view = inflater.inflate(R.layout.row_error_diagpopup, null);
        } else {
            view = inflater.inflate(R.layout.row_error_diagpopup_s, null);
        }
        TextView titleView = view.findViewById(R.id.no_diagnosis_title);
        ImageView firstImage = view.findViewById(R.id.row_error_imageview1);
        TextView firstText = view.findViewById(R.id.row_error_text1);
        ImageView secondImage = view.findViewById(R.id.row_error_imageview2);
        TextView secondText = view.findViewById(R.id.row_error_text2);
        MaterialCardView materialCardView = view.findViewById(R.id.card_foot1);
        MaterialCardView materialCardView2 = view.findViewById(R.id.card_foot2);
        ImageView imageView3 = view.findViewById(R.id.sample_yes_foot);
        ImageView imageView4 = view.findViewById(R.id.sample_yes);
        ImageView imageView5 = view.findViewById(R.id.frame_ok_mini);

        // The arrays hold the latest views created for each position; the delayed tasks below read
        // them when they run, not when they are scheduled.
        activity.firstLoadingImages[position] = view.findViewById(R.id.image_f_row_loading);
        activity.secondLoadingImages[position] = view.findViewById(R.id.image_s_row_loading);
        try {
            // Row columns 2 to 6 hold the title (rendered through setHtmlText), the first text,
            // the first image URL, the second text and the second image URL; Picasso fits and
            // center-crops each image into its view.
            activity.setHtmlText(titleView, activity.guideRows.get(position).getString(2));
            firstText.setText(activity.guideRows.get(position).getString(3));
            Picasso.get().load(activity.guideRows.get(position).getString(4)).fit().centerCrop().into(firstImage);
            secondText.setText(activity.guideRows.get(position).getString(5));
            Picasso.get().load(activity.guideRows.get(position).getString(6)).fit().centerCrop().into(secondImage);
        } catch (JSONException e) {
            // A JSON error stops filling at the failing column and leaves the remaining views as
            // inflated; the page is still added.
            e.printStackTrace();
        }

        // Only the first page gets the loading effect.
        if (position == 0) {
            // After 500 ms both loading images fade in using one shared alpha2 animation; this is
            // skipped if the activity is finishing.
            activity.handler.postDelayed(() -> {
                if (activity.isFinishing()) return;
                Animation loadAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.alpha2);
                activity.firstLoadingImages[position].startAnimation(loadAnimation);
                activity.firstLoadingImages[position].setVisibility(View.VISIBLE);
                activity.secondLoadingImages[position].startAnimation(loadAnimation);
                activity.secondLoadingImages[position].setVisibility(View.VISIBLE);
            }, 500);

            // At 3200 ms both images are hidden and their animation cleared, so the effect lasts
            // about 2.7 s.
            activity.handler.postDelayed(() -> {
                if (activity.isFinishing()) return;
                activity.firstLoadingImages[position].setVisibility(View.GONE);
                activity.firstLoadingImages[position].clearAnimation();
                activity.secondLoadingImages[position].setVisibility(View.GONE);
                activity.secondLoadingImages[position].clearAnimation();
            }, 3200);
        }

        // The page is attached here and returned as its own key, matching isViewFromObject.
        viewGroup.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NotNull ViewGroup container, int position, @NotNull Object object) {
        // The key object is the page view, so removing it detaches the page.
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(@NotNull ViewGroup container, int position,
                               @NotNull Object object) {
        // no op
    }
}
