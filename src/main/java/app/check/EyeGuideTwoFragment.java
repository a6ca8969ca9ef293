/*
 * Fragment for the second page of the eye photo guide: it fills two text views from HTML string
 * resources and chooses two example images from the pet type and the localized flag. Both values
 * are kept in the arguments bundle and read back in onViewCreated, so they survive the system
 * recreating the fragment through the empty constructor.
 */
package app.check;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cyvizo.pet.R;

/**
 * 눈촬영 예시사진 슬라이더2 (촬영방법 설명에서 사용)
 */
public final class EyeGuideTwoFragment extends Fragment {

    public String petType;
    public boolean isLocalized;

    public EyeGuideTwoFragment(String petType, boolean isLocalized) {
        this.isLocalized = isLocalized;
        this.petType = petType;
        Bundle args = new Bundle();
        args.putString("petType", petType);
        args.putBoolean("isLocalized", isLocalized);
        setArguments(args);
    }

    /** Used when the system recreates the fragment; the values come back from its arguments. */
    public EyeGuideTwoFragment() {
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_eye2, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // The arguments are the source of truth here, because the no-argument constructor leaves
        // the fields at null and false.
        petType = requireArguments().getString("petType");
        isLocalized = requireArguments().getBoolean("isLocalized");

        TextView t2_1 = view.findViewById(R.id.t2_1);
        TextView t2_2 = view.findViewById(R.id.t2_2);
        ImageView eye_img1 = view.findViewById(R.id.eye2_img1);
        ImageView eye_img2 = view.findViewById(R.id.eye2_img2);

        // On API 24 and up both texts go through the flagged fromHtml overload; below that, the
        // first uses the plain overload and the second is handed to HtmlTextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            t2_1.setText(Html.fromHtml(this.getResources().getString(R.string.guide_eye_12), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            t2_2.setText(Html.fromHtml(this.getResources().getString(R.string.guide_eye_14), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        }
        else {
            t2_1.setText(Html.fromHtml(this.getResources().getString(R.string.guide_eye_12)));
            HtmlTextCompat.setHtmlText(this.getResources(), R.string.guide_eye_14, t2_2);
        }

        // With localization on, only a null or "CAT" pet type replaces the images; other types
        // keep what the layout defines.
        if(isLocalized) {
            if (petType == null || petType.equals("CAT")) {
                eye_img1.setImageResource(R.drawable.eye_guide7);
                eye_img2.setImageResource(R.drawable.eye_guide8);
            }
        }
        else {
            // With localization off, a null pet type counts as a cat and gets guide7 and guide8
            // _en; every other type gets guide3 and guide4 _en.
            if (petType == null || petType.equals("CAT")) {
                eye_img1.setImageResource(R.drawable.eye_guide7_en);
                eye_img2.setImageResource(R.drawable.eye_guide8_en);
            }
            else {
                eye_img1.setImageResource(R.drawable.eye_guide3_en);
                eye_img2.setImageResource(R.drawable.eye_guide4_en);
            }
        }
    }
}
