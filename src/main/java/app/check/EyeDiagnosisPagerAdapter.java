/*
 * Builds the pages of the eye error popup ViewPager from activity.errorPages, one JSON array per
 * page. Each page inflates a wide or compact layout and fills in an HTML title, two texts, a
 * remote image loaded with Picasso and a sample picture chosen by body part. It also registers the
 * page's two loading images in the activity's arrays at its position. Those arrays are shared with
 * EyePageChangeListener, which animates them on selection, and this adapter schedules the same
 * animation for page 0 itself. Each page view is its own key, so views are added to and removed
 * from the container directly.
 */
package app.check;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.Html;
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
import com.cyvizo.pet.activity.check.EyeCameraActivityBackup;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

public final class EyeDiagnosisPagerAdapter extends PagerAdapter {
    /**
     * Fixed at construction. errorPages and both loading-image arrays must hold at least this many
     * entries, or instantiateItem fails with an index error.
     */
    public final int pageCount;
    public final LayoutInflater inflater;
    public final EyeCameraActivityBackup activity;

    /**
     * instantiateItem returns the inflated view itself as the page key, so an identity comparison
     * is enough.
     */
    public boolean isViewFromObject(@NotNull View view, @NotNull Object object) {
        return view == object;
    }

    public int getCount() {
        return this.pageCount;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @SuppressLint("InflateParams")
    @NotNull
    public Object instantiateItem(@NotNull ViewGroup container, int position) {
        View view = null;
        // isDeviceWidth() selects the full-size layout; otherwise the compact one is used. Both
        // layouts must contain every id looked up below.
        if (this.activity.isDeviceWidth()) {
            view = this.inflater.inflate(R.layout.row_error_diagpopup, null);
        } else {
            view = this.inflater.inflate(R.layout.row_error_diagpopup_s, null);
        }

        TextView noDiagnosisTitle = view.findViewById(R.id.no_diagnosis_title);
        ImageView imageView1 = view.findViewById(R.id.row_error_imageview1);
        TextView text1 = view.findViewById(R.id.row_error_text1);
        ImageView imageView2 = view.findViewById(R.id.row_error_imageview2);
        TextView text2 = view.findViewById(R.id.row_error_text2);
        MaterialCardView cardView1 = view.findViewById(R.id.card_foot1);
        MaterialCardView cardView2 = view.findViewById(R.id.card_foot2);
        ImageView sampleYesFoot = view.findViewById(R.id.sample_yes_foot);
        ImageView sampleYes = view.findViewById(R.id.sample_yes);
        ImageView frameOKMini = view.findViewById(R.id.frame_ok_mini);
        // Stored by position so the page listener can animate this page's loading images later. A
        // page recreated at the same position replaces the earlier reference.
        this.activity.firstRowLoadingImages[position] = view.findViewById(R.id.image_f_row_loading);
        this.activity.secondRowLoadingImages[position] = view.findViewById(R.id.image_s_row_loading);

        try {
            // Element 2 of the page array is HTML for the title. API 24 and up passes the legacy
            // mode flag; older devices use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                noDiagnosisTitle.setText(Html.fromHtml(activity.errorPages.get(position).getString(2), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            } else {
                noDiagnosisTitle.setText(Html.fromHtml(activity.errorPages.get(position).getString(2)));
            }
            // Array layout read here: 0 is the part type, 2 the title, 3 the first text, 4 the URL
            // of the first image and 5 the second text. Any missing index throws JSONException and
            // leaves the remaining views unfilled.
            text1.setText(activity.errorPages.get(position).getString(3));
            Picasso.get().load(activity.errorPages.get(position).getString(4)).fit().centerCrop().into(imageView1);
            text2.setText(activity.errorPages.get(position).getString(5));
            String partType = activity.errorPages.get(position).getString(0);
            // The part type picks the drawable for the second image, and the eye parts also depend
            // on petType, with anything but "DOG" using the cat picture. FOOT loads no picture; it
            // shows both cards and the foot sample and hides the regular sample and its frame.
            // Unknown types leave the second image as the layout defines it.
            switch (partType) {
                case "BELLY":
                    Picasso.get().load(R.drawable.correctpic_skin_belly).fit().centerCrop().into(imageView2);
                    break;
                case "EYER":
                    if (this.activity.petType.equals("DOG")) {
                        Picasso.get().load(R.drawable.correctpic_eye_right).fit().centerCrop().into(imageView2);
                    } else {
                        Picasso.get().load(R.drawable.correctpic_eye_right_cat).fit().centerCrop().into(imageView2);
                    }
                    break;
                case "EYEL":
                    if (this.activity.petType.equals("DOG")) {
                        Picasso.get().load(R.drawable.correctpic_eye_left).fit().centerCrop().into(imageView2);
                    } else {
                        Picasso.get().load(R.drawable.correctpic_eye_left_cat).fit().centerCrop().into(imageView2);
                    }
                    break;
                case "FOOT":
                    cardView1.setVisibility(View.VISIBLE);
                    cardView2.setVisibility(View.VISIBLE);
                    sampleYesFoot.setVisibility(View.VISIBLE);
                    sampleYes.setVisibility(View.GONE);
                    frameOKMini.setVisibility(View.GONE);
                    break;
                case "ETC":
                    Picasso.get().load(R.drawable.correctpic_skin_armpit).fit().centerCrop().into(imageView2);
                    break;
                case "EAR":
                    Picasso.get().load(R.drawable.correctpic_skin_ear).fit().centerCrop().into(imageView2);
                    break;
            }
        } catch (JSONException e) {
            // The error is logged, and the page is still added below with whatever was filled in
            // before the failure.
            e.printStackTrace();
        }

        // Page 0 is visible without any selection change, so the 500 ms show and 3200 ms hide that
        // EyePageChangeListener runs on selection are also scheduled here.
        if (position == 0) {
            // 첫 번째 페이지일 경우
            this.activity.handler.postDelayed(() -> {
                // Once the activity is finishing, both delayed steps return early and the views
                // are not touched.
                if (this.activity.isFinishing()) {
                    return;
                }

                // One alpha2 Animation instance drives both rows, so they run in step. They are
                // shown at 500 ms and hidden, with the animation cleared, at 3200 ms, which is 2.7
                // s later.
                Animation anim = AnimationUtils.loadAnimation(this.activity.getApplicationContext(), R.anim.alpha2);
                this.activity.firstRowLoadingImages[position].startAnimation(anim);
                this.activity.firstRowLoadingImages[position].setVisibility(View.VISIBLE);
                this.activity.secondRowLoadingImages[position].startAnimation(anim);
                this.activity.secondRowLoadingImages[position].setVisibility(View.VISIBLE);
            }, 500);

            this.activity.handler.postDelayed(() -> {
                if (this.activity.isFinishing()) {
                    return;
                }

                this.activity.firstRowLoadingImages[position].setVisibility(View.GONE);
                this.activity.firstRowLoadingImages[position].clearAnimation();
                this.activity.secondRowLoadingImages[position].setVisibility(View.GONE);
                this.activity.secondRowLoadingImages[position].clearAnimation();
            }, 3200);
        }

        // Adds the page to the container and returns that same view as its key, which matches
        // isViewFromObject and destroyItem.
        container.addView(view);
        return view;
    }

    public void destroyItem(@NotNull ViewGroup container, int position, @NotNull Object object) {
        // Removes the view returned by instantiateItem. The activity arrays keep their references
        // to its loading images.
        container.removeView((View) object);
    }

    public void setPrimaryItem(@NotNull ViewGroup container, int position, @NotNull Object object) {
    }

    public EyeDiagnosisPagerAdapter(EyeCameraActivityBackup activity, int pageCount, LayoutInflater inflater) {
        this.activity = activity;
        this.pageCount = pageCount;
        this.inflater = inflater;
    }

}
