/*
 * Builds the pages of the eye-check error pager, one per row of EyeCameraActivity.errorRows. Each
 * page shows an HTML title, two captions, an image loaded from a URL and a bundled sample picture
 * chosen by body part. instantiateItem also stores each page's two loading images in the
 * activity's arrays, and EyePageChangeListener2 animates them when the page is selected. Page 0
 * schedules that animation itself. Each page is keyed by its own root view, which is added to the
 * container when built and removed when destroyed.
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
import com.cyvizo.pet.activity.check.EyeCameraActivity;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

public final class EyePagerAdapter extends PagerAdapter {

    public final EyeCameraActivity activity;
    /**
     * This is the page count. errorRows and the activity's loading-image arrays need at least this
     * many entries, or instantiateItem fails with an index error.
     */
    public final int count;

    public final LayoutInflater inflater;


    public EyePagerAdapter(EyeCameraActivity activity, int count, LayoutInflater inflater) {
        this.activity = activity;
        this.count = count;
        this.inflater = inflater;
    }


    @Override
    public boolean isViewFromObject(@NotNull View view, @NotNull Object object) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public int getCount() {
        return count;
    }


    @RequiresApi(api = Build.VERSION_CODES.N)
    @NotNull
    @SuppressLint("InflateParams")
    @Override
    public Object instantiateItem(@NotNull ViewGroup container, final int position) {
        View view;
        // isDeviceWidth picks the regular or the small row layout. The view is inflated without a
        // parent and is attached by container.addView at the end.
        if (activity.isDeviceWidth()) {
            view = inflater.inflate(R.layout.row_error_diagpopup, null);
        } else {
            view = inflater.inflate(R.layout.row_error_diagpopup_s, null);
        }

        TextView titleView;

        TextView text1, text2;
        ImageView imageView1, imageView2;

        MaterialCardView card_foot1, card_foot2;

        ImageView sampleYesFoot;
        ImageView sample_yes, frame_ok_mini;

        titleView = view.findViewById(R.id.no_diagnosis_title);

        imageView1 = view.findViewById(R.id.row_error_imageview1);
        text1 = view.findViewById(R.id.row_error_text1);

        imageView2 = view.findViewById(R.id.row_error_imageview2);
        text2 = view.findViewById(R.id.row_error_text2);

        card_foot1 = view.findViewById(R.id.card_foot1);
        card_foot2 = view.findViewById(R.id.card_foot2);

        sampleYesFoot = view.findViewById(R.id.sample_yes_foot);
        sample_yes = view.findViewById(R.id.sample_yes);
        frame_ok_mini = view.findViewById(R.id.frame_ok_mini);

        // Stored by position so the page-change listener can animate this page's images. A page
        // that is built again overwrites its slot.
        activity.frontLoadingImages[position] = view.findViewById(R.id.image_f_row_loading);
        activity.sideLoadingImages[position] = view.findViewById(R.id.image_s_row_loading);

        try {
            // Row fields by index are: 2 is the HTML title, 3 and 5 are captions, 4 is the URL for
            // imageView1, and 0 is the body-part code. API 24 and later pass FROM_HTML_MODE_LEGACY
            // with a spannable buffer, and older versions use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                titleView.setText(Html.fromHtml(activity.errorRows.get(position).getString(2), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            }else{
                titleView.setText(Html.fromHtml(activity.errorRows.get(position).getString(2)));
            }
            text1.setText(activity.errorRows.get(position).getString(3));
            Picasso.get().load(activity.errorRows.get(position).getString(4)).fit().centerCrop().into(imageView1);
            text2.setText(activity.errorRows.get(position).getString(5));

            // FOOT reveals the foot cards and swaps which sample image is visible. The other
            // listed codes only load a bundled sample into imageView2, and any unlisted code
            // leaves the inflated defaults.
            switch (activity.errorRows.get(position).getString(0)) {
                case "FOOT":
                    card_foot1.setVisibility(View.VISIBLE);
                    card_foot2.setVisibility(View.VISIBLE);
                    sampleYesFoot.setVisibility(View.VISIBLE);
                    sample_yes.setVisibility(View.GONE);
                    frame_ok_mini.setVisibility(View.GONE);
                    break;
                case "EAR":
                    Picasso.get().load(R.drawable.correctpic_skin_ear).fit().centerCrop().into(imageView2);
                    break;
                case "EYER":
                    // Any petType other than "DOG" gets the cat picture.
                    if (activity.petType.equals("DOG")) {
                        Picasso.get().load(R.drawable.correctpic_eye_right).fit().centerCrop().into(imageView2);
                    } else {
                        Picasso.get().load(R.drawable.correctpic_eye_right_cat).fit().centerCrop().into(imageView2);
                    }
                    break;
                case "EYEL":
                    if (activity.petType.equals("DOG")) {
                        Picasso.get().load(R.drawable.correctpic_eye_left).fit().centerCrop().into(imageView2);
                    } else {
                        Picasso.get().load(R.drawable.correctpic_eye_left_cat).fit().centerCrop().into(imageView2);
                    }
                    break;
                case "BELLY":
                    Picasso.get().load(R.drawable.correctpic_skin_belly).fit().centerCrop().into(imageView2);
                    break;
                case "ETC":
                    Picasso.get().load(R.drawable.correctpic_skin_armpit).fit().centerCrop().into(imageView2);
                    break;
            }

        } catch (JSONException e) {
            // A missing field stops filling at that point. Fields already set stay as they are,
            // and the page is still added and returned.
            e.printStackTrace();
        }

        // Page 0 schedules the same 500 ms show and 3200 ms hide pair that EyePageChangeListener2
        // runs on selection, so the first page animates without a selection change.
        if (position == 0) {
            activity.handler.postDelayed(() -> {
                if (!activity.isFinishing()) {
                    Animation anim1 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.alpha2);

                    activity.frontLoadingImages[position].startAnimation(anim1);
                    activity.frontLoadingImages[position].setVisibility(View.VISIBLE);
                    activity.sideLoadingImages[position].startAnimation(anim1);
                    activity.sideLoadingImages[position].setVisibility(View.VISIBLE);
                }
            }, 500);

            activity.handler.postDelayed(() -> {
                if (!activity.isFinishing()) {
                    activity.frontLoadingImages[position].setVisibility(View.GONE);
                    activity.frontLoadingImages[position].clearAnimation();
                    activity.sideLoadingImages[position].setVisibility(View.GONE);
                    activity.sideLoadingImages[position].clearAnimation();
                }
            }, 3200);
        }

        container.addView(view);
        return view;
    }

    @Override
    public void setPrimaryItem(@NotNull ViewGroup container, int position, @NotNull Object object) {

    }

    @Override
    public void destroyItem(@NotNull ViewGroup container, int position, @NotNull Object object) {
        // Removes the view returned by instantiateItem. The activity's image slots for this
        // position still refer to it.
        container.removeView((View) object);
    }

}
