/*
 * Builds the pages of the skin-check error pager, one per row of SkinCameraActivity.errorRows.
 * Each page shows an HTML title, two captions, an image loaded from a URL and a bundled sample
 * picture picked by body part. Each page's loading images are stored in the activity's arrays for
 * SkinPageChangeListener, and page 0 schedules its own loading animation. Each page is keyed by
 * its root view.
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

import androidx.viewpager.widget.PagerAdapter;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.SkinCameraActivity;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

public final class SkinPagerAdapter extends PagerAdapter {

    public final SkinCameraActivity activity;
    /**
     * This is the number of pages. errorRows and both loading-image arrays must cover every index
     * below it.
     */
    public final int count;

    public final LayoutInflater inflater;


    public SkinPagerAdapter(SkinCameraActivity activity, int count, LayoutInflater inflater) {
        this.activity = activity;
        this.count = count;
        this.inflater = inflater;
    }


    @Override
    public boolean isViewFromObject(@NotNull View view, @NotNull Object object) {
        // This works because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @Override
    public int getCount() {
        return count;
    }


    @NotNull
    @SuppressLint("InflateParams")
    @Override
    public Object instantiateItem(@NotNull ViewGroup container, final int position) {
        View view;

        // The width check picks the wide or the small row layout.
        if (activity.isDeviceWidth()) {
            // Inflated without a parent. The view is attached by container.addView once it is
            // filled.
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

        // Building the same position again replaces the stored views, so the listener animates the
        // latest page view.
        activity.frontLoadingImages[position] = view.findViewById(R.id.image_f_row_loading);
        activity.sideLoadingImages[position] = view.findViewById(R.id.image_s_row_loading);


        try {

            // Row indexes are: 2 is the HTML title, 3 and 5 are captions, 4 is the image URL, and
            // 0 is the body-part code. From API 24, fromHtml gets FROM_HTML_MODE_LEGACY and a
            // spannable buffer, and earlier versions use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                titleView.setText(Html.fromHtml(activity.errorRows.get(position).getString(2), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            }else{
                titleView.setText(Html.fromHtml(activity.errorRows.get(position).getString(2)));
            }

            text1.setText(activity.errorRows.get(position).getString(3));

            Picasso.get().load(activity.errorRows.get(position).getString(4)).fit().centerCrop().into(imageView1);

            text2.setText(activity.errorRows.get(position).getString(5));

            // FOOT only toggles visibility, revealing the foot cards and the foot sample. EAR,
            // BELLY and ETC load a bundled picture into imageView2. Other codes, including eye
            // codes, change nothing here.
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
                case "BELLY":
                    Picasso.get().load(R.drawable.correctpic_skin_belly).fit().centerCrop().into(imageView2);
                    break;
                case "ETC":
                    Picasso.get().load(R.drawable.correctpic_skin_armpit).fit().centerCrop().into(imageView2);
                    break;
            }


        } catch (JSONException e) {
            // On a missing field the remaining fields stay unset, but the page is still added and
            // returned.
            e.printStackTrace();
        }

        // Gives the first page the same 500 ms show and 3200 ms hide cycle that
        // SkinPageChangeListener runs on selection, so it animates without a page change.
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
        // Removes the view produced by instantiateItem from the pager.
        container.removeView((View) object);
    }

}
